/*
 * Checks pictures the platform decodes: a JPEG turned by its EXIF tag, a PNG fetched from a local
 * HTTP server that fails once, and the save id that FileInfo keeps for a file. The pictures are
 * solid blue bitmaps from picture, so only their sizes and ratios carry the checks. Each test
 * opens through Screens and waits for the loaded fragment, or for FileInfo.load to complete,
 * before asserting.
 */
package com.dratania.docsviewer.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;

import androidx.exifinterface.media.ExifInterface;

import com.dratania.DocsViewer.R;
import com.dratania.docsviewer.MainActivity;
import com.dratania.docsviewer.Screens;
import com.dratania.docsviewer.docs.DocumentFragment;
import com.dratania.docsviewer.docs.DocumentImageHolder;
import com.dratania.docsviewer.info.FileInfo;
import com.dratania.utils.Tasks;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PictureTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Only the size matters to the tests; 200x100 and 120x60 both give a ratio of 2.
     */
    static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        return bitmap;
    }

    @Test
    public void localJpegShowsTurnedByItsExifOrientation() throws Exception {
        File jpeg = new File(dir.getRoot(), "photo.jpg");
        try (OutputStream out = new FileOutputStream(jpeg)) {
            picture(200, 100).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The orientation tag is added to the already written JPEG, so the pixels stay 200x100 and
        // only the tag asks for a turn.
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        DocumentFragment f = Screens.loaded(Screens.open(Uri.fromFile(jpeg), null).get());
        assertTrue(f.holder instanceof DocumentImageHolder);
        assertEquals(1, f.adapter.getPageCount());
        // The ratio stays that of the stored 200x100 pixels, 2.0, while the 90-degree turn is
        // reported as orientation 1, both by the adapter and by the holder's view.
        assertEquals(1, f.adapter.getOrientation());
        assertEquals(2.0f, f.adapter.getRatio(0), 0.01f);
        assertEquals(1, ((DocumentImageHolder) f.holder).view.getOrientation());

        // Asked for 50 pixels wide, the page comes back 50 by 25, following the unturned ratio of
        // 2.
        Bitmap page = Screens.await(f.adapter.getBitmap(0, 50, Tasks.NON_CANCELLABLE));
        assertEquals(50, page.getWidth());
        assertEquals(25, page.getHeight());
    }

    @Test
    public void linkIsRetriedAfterAServerErrorAndCanBeSaved() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture(120, 60).compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] body = png.toByteArray();
        AtomicInteger downloads = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Requests with a range header get only the first 16 bytes, as a 206 with the full length
        // in content-range, and are not counted. Of the full downloads, the first gets an empty
        // 503 and later ones get the whole PNG.
        server.createContext("/pic.png", exchange -> {
            byte[] bytes = body;
            int code = 200;
            if (exchange.getRequestHeaders().containsKey("range")) {
                bytes = Arrays.copyOf(body, 16);
                code = 206;
                exchange.getResponseHeaders().add("content-range", "bytes 0-15/" + body.length);
            } else if (downloads.getAndIncrement() == 0) {
                bytes = new byte[0];
                code = 503;
            }
            exchange.getResponseHeaders().add("content-type", "image/png");
            // A length of -1 tells HttpServer to send no body, which the empty 503 needs; writing
            // zero bytes afterwards adds nothing.
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        try {
            Uri link = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/pic.png");
            MainActivity activity = Screens.open(link, null).get();
            DocumentFragment f = Screens.loaded(activity);
            assertTrue(f.holder instanceof DocumentImageHolder);
            // Two full downloads: the failed one and the retry. Range requests are left out of
            // this count.
            assertEquals(2, downloads.get());
            // 120 / 60 = 2.
            assertEquals(2.0f, f.adapter.getRatio(0), 0.01f);
            assertEquals(40, Screens.await(f.adapter.getBitmap(0, 40, Tasks.NON_CANCELLABLE)).getWidth());

            // Saving a link hands it to DownloadManager, titled with the last segment of its path.
            shadowOf(activity).clickMenuItem(R.id.save);
            ShadowDownloadManager downloadManager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
            assertEquals(1, downloadManager.getRequestCount());
            DownloadManager.Request request = downloadManager.getRequest(0);
            assertEquals(link, shadowOf(request).getUri());
            assertEquals("pic.png", shadowOf(request).getTitle());
        } finally {
            // Stopped with no delay, whether or not the asserts passed.
            server.stop(0);
        }
    }

    @Test
    public void saveIdIsFoundAgainWhenTheSameFileIsOpened() throws Exception {
        File file = new File(dir.getRoot(), "doc.png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture(10, 10).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The first FileInfo records save id 42 for the file once its load has completed.
        FileInfo first = new FileInfo(Uri.fromFile(file), null);
        Screens.until(first.load()::isComplete);
        first.setSave(42);

        // A second FileInfo for the same file, loaded afresh, must find 42 again.
        FileInfo again = new FileInfo(Uri.fromFile(file), null);
        Screens.until(again.load()::isComplete);
        Parcel parcel = Parcel.obtain();
        again.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The reads follow the order that writeToParcel uses: a Uri, two strings and a long come
        // before the save id, so any change to that order must be matched here.
        Uri.CREATOR.createFromParcel(parcel);
        parcel.readString();
        parcel.readString();
        parcel.readLong();
        assertEquals(42, parcel.readLong());
    }
}
