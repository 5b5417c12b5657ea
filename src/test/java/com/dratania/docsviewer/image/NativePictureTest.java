/*
 * Checks that pictures in Targa, Photoshop and camera raw formats open as bitmap documents. Each
 * test builds or reads the file's bytes, then open writes them to a temporary file, opens it
 * through Screens, waits for the loaded fragment, requires a BitmapAdapter and renders page 0 at a
 * given width. The hand-built files carry the 3x2 PIXELS grid in row order, which assertPixels
 * compares pixel by pixel. The raw file is checked only by the size and colours of its preview.
 */
package com.dratania.docsviewer.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.dratania.docsviewer.Screens;
import com.dratania.docsviewer.docs.DocumentFragment;
import com.dratania.utils.Tasks;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NativePictureTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    // a 3x2 picture: red, green, blue over white, black, grey
    static final int[] PIXELS = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK, Color.GRAY};

    /**
     * The name is written as given, so its extension, or its lack of one, is part of what is
     * tested. width is the pixel width asked of the rendered page.
     */
    private Bitmap open(String name, byte[] content, int width) throws Exception {
        File file = new File(dir.getRoot(), name);
        Files.write(file.toPath(), content);
        DocumentFragment f = Screens.loaded(Screens.open(Uri.fromFile(file), null).get());
        assertTrue(f.adapter instanceof BitmapAdapter);
        return Screens.await(f.adapter.getBitmap(0, width, Tasks.NON_CANCELLABLE));
    }

    private static void assertPixels(Bitmap bitmap) {
        assertEquals(3, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());
        // Entry i sits at column i % 3 and row i / 3, so i = 4 is checked at (1, 1) and must be
        // black.
        for (int i = 0; i < PIXELS.length; i++) assertEquals(PIXELS[i], bitmap.getPixel(i % 3, i / 3));
    }

    @Test
    public void targaOpens() throws Exception {
        ByteArrayOutputStream tga = new ByteArrayOutputStream();
        // no id, no colour map, uncompressed true colour, 3x2, 24 bits, top-left origin
        tga.write(new byte[]{0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 2, 0, 24, 0x20});
        // Targa keeps each pixel as blue, green, red, so Color.RED is written as 0, 0, 255, and no
        // alpha byte follows at 24 bits.
        for (int pixel : PIXELS) tga.write(new byte[]{(byte) Color.blue(pixel), (byte) Color.green(pixel), (byte) Color.red(pixel)});
        assertPixels(open("picture.tga", tga.toByteArray(), 3));
    }

    @Test
    public void photoshopOpens() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream psd = new DataOutputStream(bytes);
        psd.writeBytes("8BPS");
        psd.writeShort(1);
        psd.write(new byte[6]);
        psd.writeShort(3);    // channels
        psd.writeInt(2);      // height
        psd.writeInt(3);      // width
        psd.writeShort(8);    // bits per channel
        psd.writeShort(3);    // RGB
        psd.writeInt(0);      // colour mode data
        psd.writeInt(0);      // image resources
        psd.writeInt(0);      // layers and masks
        psd.writeShort(0);    // raw image data, one plane a channel
        // Planes go red, green, blue. Shifting by 16, 8 and 0 bits moves that channel to the low
        // byte, the only byte writeByte keeps, so Color.RED gives 255, 0 and 0 across the three
        // planes.
        for (int channel = 2; channel >= 0; channel--)
            for (int pixel : PIXELS) psd.writeByte(pixel >> (channel * 8));
        // The name has no extension, so the picture can open only from what its content shows.
        assertPixels(open("picture", bytes.toByteArray(), 3));
    }

    @Test
    public void cameraRawShowsItsEmbeddedPreview() throws Exception {
        // a DNG with a 24x24 raw picture and a 64x48 JPEG preview, red on the left, blue on the right
        byte[] dng = Files.readAllBytes(new File(getClass().getResource("/preview.dng").toURI()).toPath());
        Bitmap preview = open("camera.dng", dng, 64);
        // The size is the preview's, not that of the 24x24 raw picture.
        assertEquals(64, preview.getWidth());
        assertEquals(48, preview.getHeight());
        // The points lie well inside each half, and the limits are loose so that JPEG compression
        // error does not fail them.
        assertTrue(Color.red(preview.getPixel(5, 5)) > 200 && Color.blue(preview.getPixel(5, 5)) < 50);
        assertTrue(Color.blue(preview.getPixel(50, 20)) > 200 && Color.red(preview.getPixel(50, 20)) < 50);
    }
}
