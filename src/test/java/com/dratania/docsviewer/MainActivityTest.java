/*
 * Robolectric tests that open a PDF built in a temporary folder through MainActivity and check the
 * loaded DocumentFragment: its page count, its side list, the size and ink of a rendered page, and
 * the page text. The second test checks that closing the adapter while a text task is blocked on
 * the document's monitor still lets that task return the page text.
 */
package com.dratania.docsviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.dratania.docsviewer.docs.DocumentFragment;
import com.dratania.docsviewer.docs.DocumentPagerHolder;
import com.dratania.docsviewer.pdfium.FPDFAdapter;
import com.dratania.utils.Tasks;
import com.google.android.gms.tasks.Task;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * TemporaryFolder makes a fresh folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void opensLocalPdf() throws Exception {
        File pdf = Screens.pdf(dir.getRoot(), "First page", "Second page");
        MainActivity activity = Screens.open(Uri.fromFile(pdf), null).get();

        DocumentFragment f = Screens.loaded(activity);
        assertTrue(f.holder instanceof DocumentPagerHolder);
        assertEquals(2, f.adapter.getPageCount());
        assertEquals(2, f.list.getAdapter().getCount());

        Bitmap page = Screens.await(f.adapter.getBitmap(0, 300, Tasks.NON_CANCELLABLE));
        assertEquals(300, page.getWidth());
        // The page's height-to-width ratio is 297 to 210, so a width of 300 px expects a height of
        // 424 px, with 1 px of slack for rounding.
        assertEquals(Math.round(300 * 297 / 210f), page.getHeight(), 1);
        // Pixels with red below 128 count as dark; finding at least one shows that the page's text
        // was drawn rather than left blank.
        int dark = 0;
        for (int y = 0; y < page.getHeight(); y++)
            for (int x = 0; x < page.getWidth(); x++)
                if (Color.red(page.getPixel(x, y)) < 128) dark++;
        assertNotEquals(0, dark);

        assertTrue(Screens.await(f.adapter.getText(0)).toString().contains("First page"));
    }

    @Test
    public void closeLetsTheRunningTaskFinishWithTheDocument() throws Exception {
        File pdf = Screens.pdf(dir.getRoot(), "First page");
        DocumentFragment f = Screens.loaded(Screens.open(Uri.fromFile(pdf), null).get());
        Field field = FPDFAdapter.class.getDeclaredField("document");
        field.setAccessible(true);
        Object document = field.get(f.adapter);
        // ThreadInfo.getLockName names a monitor by its class name, an @ and its hex identity
        // hash, so the same string marks a thread blocked on this document.
        String lock = document.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(document));
        Task<CharSequence> text;
        // Holding the document's monitor keeps the text task blocked, so close runs while the task
        // still needs the document.
        synchronized (document) {
            text = f.adapter.getText(0);
            // the task has taken the document and waits for it
            Screens.until(() -> Arrays.stream(ManagementFactory.getThreadMXBean().dumpAllThreads(false, false))
                    .anyMatch(thread -> lock.equals(thread.getLockName())));
            f.adapter.close();
        }
        // Once the monitor is released the task goes on, and it must still read the first page's
        // text after close.
        assertTrue(Screens.await(text).toString().contains("First page"));
    }
}
