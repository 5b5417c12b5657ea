/*
 * Opens a three-page PDF before each test and drives the document's menu, search, page field,
 * thumbnails and long press. Checks go through the fragment and Robolectric shadows: the page
 * shown, the counter text, the turn and colour filters, the intents started and the print jobs.
 * Printing replaces PrintManager.print so that each job's adapter lands in a static list, which
 * open clears. A few tests open their own picture or link instead of the shared PDF.
 */
package com.dratania.docsviewer.docs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.inputmethod.EditorInfo;

import com.dratania.DocsViewer.R;
import com.dratania.docsviewer.MainActivity;
import com.dratania.docsviewer.Screens;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The document's actions on a PDF of three pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ActionsTest.Printing.class)
public class ActionsTest {
    /** The print framework: keeps the jobs that the app hands it. */
    @Implements(PrintManager.class)
    public static class Printing {
        /**
         * Static, so the tests can read it without the shadow instance. It is cleared in open, so
         * every test starts with no jobs.
         */
        static final List<PrintDocumentAdapter> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(adapter);
            // No PrintJob is made; the adapter is all the tests need.
            return null;
        }
    }

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    File pdf;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    DocumentFragment f;

    @Before
    public void open() throws Exception {
        Printing.jobs.clear();
        // Page 0 reads alpha, page 1 beta gamma, page 2 gamma delta. So "gamma" is on pages 1 and
        // 2, and "delta" only on page 2.
        pdf = Screens.pdf(dir.getRoot(), "alpha", "beta gamma", "gamma delta");
        controller = Screens.open(Uri.fromFile(pdf), null);
        activity = controller.get();
        f = Screens.loaded(activity);
        // The tests click menu items, so the options menu must exist by now.
        assertNotNull(shadowOf(activity).getOptionsMenu());
    }

    private DocumentPagerHolder pager() {
        return (DocumentPagerHolder) f.holder;
    }

    private void search(String query) {
        // Submits the query as the search view would on enter, without typing into the view.
        f.menuHandler.onQueryTextSubmit(query);
    }

    @Test
    public void searchMovesToTheNextMatchThenSaysNotFound() {
        // From page 0 the first "delta" is on page 2. The second search finds no further match,
        // and the counter shows the not-found text.
        search("delta");
        Screens.until(() -> f.adapter.getPage() == 2);
        search("delta");
        Screens.until(() -> activity.getString(R.string.not_found).contentEquals(f.toast.getText()));

        pager().gotoPage(0, false);
        // "Gamma" with a capital still lands on page 1, so matching ignores case; the next search
        // moves on to page 2.
        search("Gamma");
        Screens.until(() -> f.adapter.getPage() == 1);
        search("gamma");
        Screens.until(() -> f.adapter.getPage() == 2);
    }

    @Test
    public void goToPageShowsItAndTheCounter() {
        // The field takes 1-based numbers: "2" is index 1, and the counter then reads "2 / 3".
        f.menuHandler.pageView.setText("2");
        f.menuHandler.onEditorAction(f.menuHandler.pageView, EditorInfo.IME_ACTION_GO, null);
        Screens.until(() -> f.adapter.getPage() == 1);
        assertEquals(1, pager().view.getCurrentItem());
        assertEquals("2 / 3", f.toast.getText().toString());
    }

    @Test
    public void rotateStepsBackwardsAndInvertFiltersPagesAndThumbnails() {
        // Each rotate is one quarter turn backwards, 0 to 3, 2, 1 and back to 0. The pager and the
        // thumbnails must agree after every step.
        int[] steps = {3, 2, 1, 0};
        for (int step : steps) {
            shadowOf(activity).clickMenuItem(R.id.rotate);
            assertEquals(step, pager().pagerAdapter.orientation);
            assertEquals(step, ((DocumentListAdapter) f.list.getAdapter()).orientation);
        }
        // Invert sets a colour filter on both adapters; a second press clears the pager's filter.
        shadowOf(activity).clickMenuItem(R.id.invert);
        assertTrue(f.inverted);
        assertNotNull(pager().pagerAdapter.colorFilter);
        assertNotNull(((DocumentListAdapter) f.list.getAdapter()).colorFilter);
        shadowOf(activity).clickMenuItem(R.id.invert);
        assertNull(pager().pagerAdapter.colorFilter);
    }

    @Test
    public void sidewaysThumbnailFillsItsFrame() {
        shadowOf(activity).clickMenuItem(R.id.rotate);
        DocumentListAdapter list = (DocumentListAdapter) f.list.getAdapter();
        // Waits until the first thumbnail's bitmap is as wide as the holder's bitmapWidth, so the
        // check below runs on the bitmap the holder sized.
        Screens.until(() -> list.pages.get(0) != null && list.pages.get(0).view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) list.pages.get(0).view.getDrawable()).getBitmap().getWidth() == list.pages.get(0).bitmapWidth);
        DocumentListAdapter.ViewHolder thumb = list.pages.get(0);
        Bitmap bitmap = ((BitmapDrawable) thumb.view.getDrawable()).getBitmap();
        // The bitmap's bounds, mapped through the thumbnail's matrix, give where it is drawn.
        // After one turn it must be thumbWidth wide, centred across the list and at the top,
        // within one pixel. For example, a list 200 wide and a thumb 120 wide give a left edge of
        // 40.
        RectF shown = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        thumb.matrix.mapRect(shown);
        assertEquals(0.5f * (f.list.getWidth() - thumb.thumbWidth), shown.left, 1);
        assertEquals(thumb.thumbWidth, shown.width(), 1);
        assertEquals(0, shown.top, 1);
    }

    @Test
    public void longPressSharesThePagesText() {
        // Page views appear only once made, so the test waits for the first one before pressing
        // it.
        Screens.until(() -> pager().pagerAdapter.pages.get(0) != null);
        assertTrue(pager().pagerAdapter.pages.get(0).view.performLongClick());
        Screens.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The app starts a chooser whose EXTRA_INTENT is the share. Its text comes from page 0,
        // which holds "alpha".
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("alpha"));
    }

    @Test
    public void pdfIsPrintedAsItIs() throws Exception {
        // For a PDF, the print item hands one job to the print framework at once, with no question
        // asked.
        shadowOf(activity).clickMenuItem(R.id.print);
        assertEquals(1, Printing.jobs.size());
        File printed = new File(dir.getRoot(), "printed.pdf");
        AtomicBoolean written = new AtomicBoolean();
        try (ParcelFileDescriptor out = ParcelFileDescriptor.open(printed,
                ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE)) {
            // Calls onWrite as the framework would, for all pages. The descriptor stays open until
            // the callback says the write finished, and the output must match the original bytes
            // exactly.
            Printing.jobs.get(0).onWrite(new PageRange[]{PageRange.ALL_PAGES}, out, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] pages) {
                            written.set(true);
                        }
                    });
            Screens.until(written::get);
        }
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(printed.toPath()));
    }

    @Test
    public void pictureIsPrintedFilledOrFitted() throws Exception {
        // A 30x20 PNG, so print runs for a picture rather than a PDF. It first asks a question
        // titled with R.string.scale, and only its positive button leads to one job.
        File png = new File(dir.getRoot(), "page.png");
        Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity pictures = Screens.open(Uri.fromFile(png), null).get();
        Screens.loaded(pictures);
        shadowOf(pictures).clickMenuItem(R.id.print);
        Screens.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(pictures.getString(R.string.scale), shadowOf(question).getTitle().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.until(() -> Printing.jobs.size() == 1);
    }

    @Test
    public void sendHandsOnTheFileAndItsType() {
        // Send wraps ACTION_SEND in a chooser carrying the file's Uri as the stream and its PDF
        // type.
        shadowOf(activity).clickMenuItem(R.id.send);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertEquals(Uri.fromFile(pdf), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void removeAdsOpensItsLink() {
        shadowOf(activity).clickMenuItem(R.id.remove_ads);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Only the scheme is checked, so the link's address can change without breaking the test.
        assertEquals("https", view.getData().getScheme());
    }

    @Test
    public void recreatedFromItsStateShowsTheSamePageTurnAndColours() {
        // Leaves the screen on page 2, turned once (orientation 3) and inverted. Then it saves the
        // state and tears the activity down.
        pager().gotoPage(2, false);
        shadowOf(activity).clickMenuItem(R.id.rotate);
        shadowOf(activity).clickMenuItem(R.id.invert);
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        // as when the process was ended: the state is read back from a parcel
        Parcel parcel = Parcel.obtain();
        // Writing the bundle to a parcel and reading it back keeps only what can be parcelled. The
        // class loader is set so the app's own classes inside can be read again.
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        restored.setClassLoader(getClass().getClassLoader());

        // Same intent, restored state: the new fragment g must not be f, yet show page 2,
        // orientation 3 and a colour filter.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, activity.getIntent()).setup(restored).get();
        DocumentFragment g = Screens.loaded(again);
        assertFalse(g == f);
        assertEquals(3, g.adapter.getPageCount());
        assertEquals(2, g.adapter.getPage());
        assertEquals(2, ((DocumentPagerHolder) g.holder).view.getCurrentItem());
        assertEquals(3, ((DocumentPagerHolder) g.holder).pagerAdapter.orientation);
        assertNotNull(((DocumentPagerHolder) g.holder).pagerAdapter.colorFilter);
    }

    @Test
    public void downloadOfALinkGoesToTheDownloadManager() throws Exception {
        // A local server on a free port answers /notes.txt with a text/plain body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/notes.txt", exchange -> {
            exchange.getResponseHeaders().add("content-type", "text/plain");
            // 5 is the length of "notes".
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("notes".getBytes());
            exchange.close();
        });
        server.start();
        try {
            Uri link = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/notes.txt");
            MainActivity linked = Screens.open(link, null).get();
            Screens.loaded(linked);
            shadowOf(linked).clickMenuItem(R.id.download);
            // The shadow keeps each request the app queued; index 0 is the first. It must carry
            // the link itself and notify while running and on completion.
            DownloadManager.Request request = shadowOf((DownloadManager) linked.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
            assertEquals(link, shadowOf(request).getUri());
            assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, shadowOf(request).getNotificationVisibility());
        } finally {
            // Stopped in finally so the server is shut down even when an assertion fails.
            server.stop(0);
        }
    }
}
