/*
 * Runs the app once on a document given by system properties and prints what the screen shows.
 * -Ddoc is turned into a Uri and opened through Screens, and the run waits until the fragment has
 * its holder or the error view shows. On an error only the title and the error text are printed.
 * Otherwise it prints the title, adapter, holder, page count, counter and turn. When there are
 * pages, the first is rendered at the given width and saved as a PNG. -Ddoc must be set.
 */
package com.dratania.docsviewer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.dratania.DocsViewer.R;
import com.dratania.docsviewer.docs.DocumentFragment;
import com.dratania.utils.Tasks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * The app's start under Robolectric, which stands in for the Android host (see README):
 * opens -Ddoc (a file path or a link) as a person opens it, prints what the screen shows, and
 * writes the first page as rendered to -Dpng. It is run by name, never with the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        String doc = System.getProperty("doc");
        // Only strings starting with http, https, content or file, in any case, are parsed as
        // links. Anything else is a path, made absolute so that a relative one such as docs/a.pdf
        // resolves from the working directory.
        Uri uri = doc.matches("(?i)(https?|content|file):.*") ? Uri.parse(doc) : Uri.fromFile(new File(doc).getAbsoluteFile());
        if (System.getProperty("services") != null) Screens.services(System.getProperty("services"));
        // -Dtype may be absent, which leaves the intent's type null.
        MainActivity activity = Screens.open(uri, System.getProperty("type")).get();
        DocumentFragment f = Screens.loaded(activity);

        System.out.println("title:        " + activity.getTitle());
        // loaded returns null only when the error view is shown, so its text is all there is to
        // report.
        if (f == null) {
            System.out.println("error:        " + ((TextView) activity.findViewById(R.id.error)).getText());
            return;
        }
        System.out.println("adapter:      " + f.adapter.getClass().getSimpleName());
        System.out.println("holder:       " + f.holder.getClass().getSimpleName());
        // A holder may show the document in a WebView; for those, the last URL it loaded tells
        // where the content came from.
        if (f.holder.getView() instanceof WebView) {
            System.out.println("loads:        " + shadowOf((WebView) f.holder.getView()).getLastLoadedUrl());
        }
        System.out.println("page count:   " + f.adapter.getPageCount());
        System.out.println("page counter: " + f.toast.getText());
        System.out.println("orientation:  " + f.adapter.getOrientation() + " quarter turns");
        if (f.adapter.getPageCount() > 0) {
            int width = Integer.parseInt(System.getProperty("width", "800"));
            // Rendering is a task; await idles the main looper until it completes, and fails after
            // 20 seconds. The width defaults to 800 pixels.
            Bitmap page = Screens.await(f.adapter.getBitmap(0, width, Tasks.NON_CANCELLABLE));
            // Android packs pixels as ARGB ints, the same layout as TYPE_INT_ARGB. The copy below,
            // with the stride equal to the width, moves them unchanged.
            BufferedImage image = new BufferedImage(page.getWidth(), page.getHeight(), BufferedImage.TYPE_INT_ARGB);
            int[] pixels = new int[page.getWidth() * page.getHeight()];
            page.getPixels(pixels, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
            image.setRGB(0, 0, page.getWidth(), page.getHeight(), pixels, 0, page.getWidth());
            File png = new File(System.getProperty("png", "page1.png")).getAbsoluteFile();
            ImageIO.write(image, "png", png);
            System.out.println("page 1:       " + page.getWidth() + "x" + page.getHeight() + " written to " + png);
        }
    }
}
