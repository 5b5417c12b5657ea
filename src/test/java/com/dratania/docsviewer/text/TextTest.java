/*
 * Checks that plain text and HTML are shown in a web view, both for a local file and for a link
 * served over local HTTP, and which menu items each one shows. shows gets the loaded fragment of
 * an activity and casts its holder to DocumentWebViewHolder. It then checks that the view last
 * loaded the document's own URI and that the window resizes for the soft keyboard.
 */
package com.dratania.docsviewer.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.Menu;
import android.view.WindowManager;

import com.dratania.DocsViewer.R;
import com.dratania.docsviewer.MainActivity;
import com.dratania.docsviewer.Screens;
import com.dratania.docsviewer.docs.DocumentFragment;
import com.dratania.docsviewer.docs.DocumentWebViewHolder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TextTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private static DocumentWebViewHolder shows(MainActivity activity, Uri uri) {
        DocumentFragment f = Screens.loaded(activity);
        DocumentWebViewHolder holder = (DocumentWebViewHolder) f.holder;
        // The web view is given the URI itself, file or http, and not a copy of its content.
        assertEquals(uri.toString(), shadowOf(holder.view).getLastLoadedUrl());
        // Masking with SOFT_INPUT_MASK_ADJUST drops the state bits of softInputMode, so only the
        // adjust mode is compared.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        return holder;
    }

    @Test
    public void localTextAndHtmlLinkShowInTheWebView() throws Exception {
        File txt = new File(dir.getRoot(), "notes.txt");
        Files.write(txt.toPath(), "plain words".getBytes());
        MainActivity activity = Screens.open(Uri.fromFile(txt), null).get();
        shows(activity, Uri.fromFile(txt));
        // A local text file offers sending, but not saving, paging, turning or printing.
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertFalse(menu.findItem(R.id.save).isVisible());
        assertFalse(menu.findItem(R.id.go_page).isVisible());
        assertFalse(menu.findItem(R.id.rotate).isVisible());
        assertFalse(menu.findItem(R.id.print).isVisible());
        assertTrue(menu.findItem(R.id.send).isVisible());

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves a small HTML page with a charset in its content type.
        server.createContext("/page", exchange -> {
            byte[] body = "<html><body>hello</body></html>".getBytes();
            exchange.getResponseHeaders().add("content-type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            Uri link = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/page");
            MainActivity linked = Screens.open(link, null).get();
            shows(linked, link);
            Menu linkMenu = shadowOf(linked).getOptionsMenu();
            // For a link, saving and downloading are offered.
            assertTrue(linkMenu.findItem(R.id.save).isVisible());
            assertTrue(linkMenu.findItem(R.id.download).isVisible());
        } finally {
            server.stop(0);
        }
    }
}
