/*
 * Checks that a PPM picture is uploaded, converted to PNG and shown, using the services server
 * from Screens, which is started before each test and stopped after it. That server counts
 * requests by name in its requests map. The tests read those counts to tell which upload method
 * ran, that a cached upload was reused, and that a file that is too large sent nothing.
 */
package com.dratania.docsviewer.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dratania.DocsViewer.R;
import com.dratania.docsviewer.MainActivity;
import com.dratania.docsviewer.Screens;
import com.dratania.docsviewer.convert.ConvertAdapter;
import com.dratania.docsviewer.docs.DocumentFragment;
import com.dratania.docsviewer.docs.DocumentImageHolder;
import com.dratania.utils.Tasks;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * A new server comes from Screens.services() for each test, and stop runs after each test
     * whether it passes or fails.
     */
    StandInServer services;

    @Before
    public void start() throws Exception {
        services = Screens.services();
    }

    @After
    public void stop() {
        services.stop();
    }

    /** A PPM picture, which only the conversion service can show. */
    private File ppm(String name, int width, int height) throws Exception {
        File file = new File(dir.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("P6\n" + width + " " + height + "\n255\n").getBytes());
            // Each pixel is three bytes: red 200, green i % 256 and blue 40. A 40x30 file
            // therefore holds 3600 pixel bytes after its header.
            for (int i = 0; i < width * height; i++) out.write(new byte[]{(byte) 200, (byte) (i % 256), 40});
        }
        return file;
    }

    /**
     * Asked for the original width, the converted PNG must come back at the original height too,
     * so the conversion kept the size.
     */
    private DocumentFragment showsConverted(MainActivity activity, int width, int height) {
        DocumentFragment f = Screens.loaded(activity);
        assertTrue(f.adapter instanceof ConvertAdapter);
        assertTrue(f.holder instanceof DocumentImageHolder);
        assertEquals("image/png", f.adapter.getType());
        Bitmap picture = Screens.await(f.adapter.getBitmap(0, width, Tasks.NON_CANCELLABLE));
        assertEquals(width, picture.getWidth());
        assertEquals(height, picture.getHeight());
        return f;
    }

    @Test
    public void pictureIsUploadedConvertedAndShown() throws Exception {
        File file = ppm("scan.ppm", 40, 30);
        MainActivity activity = Screens.open(Uri.fromFile(file), null).get();
        showsConverted(activity, 40, 30);
        ProgressBar progress = activity.findViewById(R.id.progress);
        // The progress bar shows a measured upload rather than a spinner, and it has moved.
        assertFalse(progress.isIndeterminate());
        assertTrue(progress.getProgress() > 0);

        // the same file again: its upload is taken from the cache
        showsConverted(Screens.open(Uri.fromFile(file), null).get(), 40, 30);
        // Only one json request across both opens: the second open took the cached upload.
        assertEquals(1, services.requests.get("json").get());
    }

    @Test
    public void eachUploadMethodCarriesTheWholeFile() throws Exception {
        // The three files carry 1200, 67500 and 480000 pixel bytes. The counts show that each size
        // went by a different method, form, put and resumable, once each.
        showsConverted(Screens.open(Uri.fromFile(ppm("small.ppm", 20, 20)), null).get(), 20, 20);
        showsConverted(Screens.open(Uri.fromFile(ppm("middle.ppm", 150, 150)), null).get(), 150, 150);
        showsConverted(Screens.open(Uri.fromFile(ppm("large.ppm", 400, 400)), null).get(), 400, 400);
        assertEquals(1, services.requests.get("form").get());
        assertEquals(1, services.requests.get("put").get());
        assertEquals(1, services.requests.get("resumable").get());
    }

    @Test
    public void fileOver20MiBIsTooLargeWithoutARequest() throws Exception {
        File file = ppm("huge.ppm", 2, 2);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // 20 * 1024 * 1024 + 1 = 20971521 bytes, one byte over 20 MiB. The PPM header stays at
            // the start of the grown file.
            raf.setLength(20 * 1024 * 1024 + 1);
        }
        MainActivity activity = Screens.open(Uri.fromFile(file), null).get();
        // No fragment loads, and the error view shows error_large; the empty requests map shows
        // that nothing was sent.
        assertNull(Screens.loaded(activity));
        assertEquals(activity.getString(R.string.error_large), ((TextView) activity.findViewById(R.id.error)).getText().toString());
        assertTrue(services.requests.isEmpty());
    }
}
