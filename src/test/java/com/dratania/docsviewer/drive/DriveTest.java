package com.dratania.docsviewer.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import com.dratania.DocsViewer.R;
import com.dratania.docsviewer.MainActivity;
import com.dratania.docsviewer.Screens;
import com.dratania.docsviewer.docs.DocumentFragment;
import com.dratania.docsviewer.docs.DocumentPagerHolder;
import com.dratania.utils.Tasks;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    StandInServer services;
    HttpServer site;
    String siteBase;

    @Before
    public void start() throws Exception {
        services = Screens.services();
        // Two A4 pages reading "First page" and "Second page"; the bytes are served as they are.
        byte[] pdf = Files.readAllBytes(Screens.pdf(dir.getRoot(), "First page", "Second page").toPath());
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/report.pdf");
            exchange.getResponseHeaders().add("content-type", "application/pdf");
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? pdf.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(pdf);
            }
        });
        site.start();
        siteBase = "http://127.0.0.1:" + site.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        site.stop(0);
        services.stop();
    }

    @Test
    public void pdfLinkShowsThroughTheViewer() {
        DocumentFragment f = Screens.loaded(Screens.open(Uri.parse(siteBase + "report.pdf"), null).get());
        assertTrue(f.adapter instanceof DriveAdapter);
        assertTrue(f.holder instanceof DocumentPagerHolder);
        assertEquals(2, f.adapter.getPageCount());

        // Page 2 at width 400. A4 is 210 by 297, so the height is 400 × 297 / 210 ≈ 565.7, about
        // 566, within one pixel.
        Bitmap page2 = Screens.await(f.adapter.getBitmap(1, 400, Tasks.NON_CANCELLABLE));
        assertEquals(400, page2.getWidth());
        assertEquals(Math.round(400 * 297 / 210f), page2.getHeight(), 1);
        assertTrue(Screens.await(f.adapter.getText(1)).toString().contains("Second page"));
        assertTrue(f.adapter.getSave().toString().startsWith(services.base()));
    }

    @Test
    public void missingLinkIsNotFound() {
        // The site answers gone.pdf with 404, so loaded returns null and the screen shows the
        // not-found string.
        MainActivity activity = Screens.open(Uri.parse(siteBase + "gone.pdf"), "application/pdf").get();
        assertNull(Screens.loaded(activity));
        assertEquals(activity.getString(R.string.error_found), ((TextView) activity.findViewById(R.id.error)).getText().toString());
    }

    @Test
    public void viewersAnswerIsReusedFromTheCache() {
        Uri link = Uri.parse(siteBase + "report.pdf");
        Screens.loaded(Screens.open(link, null).get());
        DocumentFragment again = Screens.loaded(Screens.open(link, null).get());
        assertEquals(2, again.adapter.getPageCount());
        assertEquals(1, services.requests.get("viewer").get());
    }
}
