/*
 * Checks how a zip archive named .cbz is shown. The app is opened on the file, with no type,
 * through Screens. Only the png and jpg entries become pages, ordered by their full names, folders
 * included. An archive with no pictures shows the generic error. Each picture is a red bitmap
 * encoded as PNG or JPEG, so its size is known to the test.
 */
package com.dratania.docsviewer.comic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;

import com.dratania.DocsViewer.R;
import com.dratania.docsviewer.MainActivity;
import com.dratania.docsviewer.Screens;
import com.dratania.docsviewer.docs.DocumentFragment;
import com.dratania.docsviewer.docs.DocumentPagerHolder;
import com.dratania.utils.Tasks;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ComicTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Fills a bitmap of the given size with red and returns its encoded bytes. Quality 90 matters
     * only for JPEG, since PNG is lossless; the width and height are what the tests check later.
     */
    private static byte[] picture(int width, int height, Bitmap.CompressFormat format) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }

    /**
     * Entries come as pairs of a name followed by its bytes, so an odd count fails when reading
     * entries[i + 1].
     */
    private File zip(String name, Object... entries) throws Exception {
        File file = new File(dir.getRoot(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                ZipEntry entry = new ZipEntry((String) entries[i]);
                byte[] data = (byte[]) entries[i + 1];
                if (entry.getName().endsWith(".jpg")) {
                    // one picture stored as it is, the others deflated
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    // ZipOutputStream rejects a STORED entry whose size and CRC are not set before
                    // putNextEntry, so both are computed from the data first.
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(data.length);
                    entry.setCrc(crc.getValue());
                }
                zip.putNextEntry(entry);
                zip.write(data);
                zip.closeEntry();
            }
        }
        return file;
    }

    @Test
    public void picturesArePagesInNameOrder() throws Exception {
        // The entries are out of order and mixed with a text file and a folder entry, so only
        // three of the five may count as pages.
        File cbz = zip("comic.cbz",
                "c.png", picture(30, 60, Bitmap.CompressFormat.PNG),
                "notes.txt", "not a page".getBytes(),
                "pics/", new byte[0],
                "a.png", picture(60, 30, Bitmap.CompressFormat.PNG),
                "pics/b.jpg", picture(40, 40, Bitmap.CompressFormat.JPEG));

        DocumentFragment f = Screens.loaded(Screens.open(Uri.fromFile(cbz), null).get());
        assertTrue(f.holder instanceof DocumentPagerHolder);
        assertEquals(3, f.adapter.getPageCount());
        assertEquals(3, f.list.getAdapter().getCount());
        // Expected width and height for each page in name order: a.png is 60x30, c.png is 30x60
        // and pics/b.jpg is 40x40.
        int[][] sizes = {{60, 30}, {30, 60}, {40, 40}};
        for (int page = 0; page < 3; page++) {
            // Asked for width 1000, each bitmap still comes back at its picture's own size, so
            // small pictures are not scaled up.
            Bitmap bitmap = Screens.await(f.adapter.getBitmap(page, 1000, Tasks.NON_CANCELLABLE));
            assertEquals(sizes[page][0], bitmap.getWidth());
            assertEquals(sizes[page][1], bitmap.getHeight());
            // The ratio is width over height; for a.png that is 60 / 30 = 2.0.
            assertEquals((float) sizes[page][0] / sizes[page][1], f.adapter.getRatio(page), 0.01f);
        }
    }

    @Test
    public void archiveWithoutPicturesIsAnError() throws Exception {
        File cbz = zip("empty.cbz", "readme.txt", "no pictures here".getBytes());
        MainActivity activity = Screens.open(Uri.fromFile(cbz), null).get();
        // With only a text entry there are no pages, so loaded returns null and the screen shows
        // the generic error string.
        assertNull(Screens.loaded(activity));
        assertEquals(activity.getString(R.string.error_error), ((TextView) activity.findViewById(R.id.error)).getText().toString());
    }
}
