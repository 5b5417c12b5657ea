/*
 * Fetches JSON, per-page text and page bitmaps from a configurable viewer URL, answering from a
 * shared 64 MiB disk cache while an entry is fresh and from the network otherwise. Each entry
 * point builds a relative path and a parser lambda and passes them to getHttp, which tries
 * getCached first and falls back to getNetwork on any failure. getNetwork retries failed
 * connections and tees each response body into a new cache entry through CachingInputStream while
 * the parser reads it. Every cache entry holds two values: the write time in milliseconds and the
 * raw response bytes.
 */
package com.dratania.docsviewer.drive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Xml;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.jakewharton.disklrucache.DiskLruCache;
import com.dratania.docsviewer.DocsViewer;
import com.dratania.docsviewer.docs.DocumentRatios;
import com.dratania.utils.BitmapFactoryOptionsBuilder;
import com.dratania.utils.CancellationTokenInterrupter;
import com.dratania.utils.Executors;
import com.dratania.utils.ExitException;
import com.dratania.utils.HSTSURLConnectionFactory;
import com.dratania.utils.Tasks;
import com.dratania.utils.Utils;
import com.dratania.utils.http.HttpException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PushbackReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import lombok.SneakyThrows;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class DriveApi {
    /**
     * Turns a response body into a result; an IOException thrown here fails a cache read, which
     * makes getHttp go to the network, or counts as a failed network attempt.
     */
    interface StreamParser<T> {
        T parse(InputStream stream) throws IOException;
    }

    /**
     * Set only by getCache, under the class lock, on first use.
     */
    private static DiskLruCache cache;

    static Task<JSONObject> getJson(String file, boolean authuser, CancellationToken token) {
        // Passing true keeps a cached response valid for 600000 ms (ten minutes); false gives
        // timeout 0, which getCached turns into an immediate miss, so the request always goes to
        // the network.
        return getHttp(file, authuser ? 600000L : 0L, token, realIn -> {
            // The pushback layer lets the scan below put the first '{' or '"' back, so JsonReader,
            // which has not read anything yet, starts exactly there.
            PushbackReader reader =
                    new PushbackReader(new BufferedReader(new InputStreamReader(realIn)));
            JsonReader in = new JsonReader(reader);
            in.setLenient(true);
            // Skip any leading garbage up to the start of an object or a string
            for (; ; ) {
                int c = reader.read();
                // A body with no '{' or '"' at all ends as an EOFException, handled like any other
                // IOException.
                if (c < 0) throw new EOFException();
                if (c == '{' || c == '"') {
                    reader.unread(c);
                    break;
                }
            }
            // A top-level string is taken as an error message, so a body like `xx "denied"` fails
            // with IOException("denied").
            if (in.peek() == JsonToken.STRING) throw new IOException(in.nextString());
            return Utils.nextObject(in);
        });
    }

    static Task<String[]> getText(String id, DocumentRatios ratios, CancellationToken token) {
        return getHttp("press?id=" + Uri.encode(id), 3600000L, token, in -> {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(Xml.FEATURE_RELAXED, true);
                parser.setInput(new InputStreamReader(in));

                // The page count comes from the ratios array, and parsing stops once that many
                // pages have closed, ignoring any later pages.
                final int pages = ratios.ratios.length;
                String[] texts = new String[pages];
                StringBuilder sb = new StringBuilder();
                int i = 0;
                for (int event; i < pages && (event = parser.next()) != XmlPullParser.END_DOCUMENT;) {
                    if (event == XmlPullParser.START_TAG && "page".equals(parser.getName())) {
                        try {
                            // For example w=850 and h=1100 give a ratio of about 0.773. A missing
                            // attribute makes parseInt throw NumberFormatException, which is
                            // swallowed, leaving that page's ratio unchanged.
                            ratios.setRatio(
                                    i,
                                    (float)Integer.parseInt(parser.getAttributeValue(null, "w")) /
                                            Integer.parseInt(parser.getAttributeValue(null, "h"))
                            );
                        } catch (NumberFormatException e) {}
                    }
                    if (event == XmlPullParser.START_TAG && "text".equals(parser.getName())) {
                        // Each text element adds its content plus a newline to the current page's
                        // buffer.
                        sb.append(parser.nextText()).append('\n');
                    }
                    if (event == XmlPullParser.END_TAG && "page".equals(parser.getName())) {
                            texts[i] = sb.toString();
                            sb.setLength(0);
                            i ++;
                    }
                }
                // If the document ends early, the first unfilled page gets any text still buffered
                // and the rest get empty strings. For example, with 3 pages and only one closed
                // page, texts[1] holds the leftover text and texts[2] is "".
                for (; i < pages; i ++) {
                    texts[i] = sb.toString();
                    sb.setLength(0);
                }

                return texts;
            } catch (XmlPullParserException e) {
                // Wrapped so that XML errors follow the same retry and cache-fallback path as I/O
                // errors.
                throw new IOException(e);
            }
        });
    }

    static Task<Bitmap> getBitmap(
            String id, int page, int width, DocumentRatios ratios, CancellationToken token) {
        // Page and width are part of the URL, so each rendered width is cached under its own key.
        String file = "img?id=" + Uri.encode(id) + "&page=" + page + "&w=" + width;
        // The WebP flag changes the URL and therefore the cache key, so metered and unmetered
        // images are cached apart.
        if (DocsViewer.isActiveNetworkMetered()) file += "&webp=true";
        return getHttp(file, 3600000L, token, in -> {
            // The same stream goes first to justDecodeBounds and then to decodeStream; a
            // BufferedInputStream is substituted when the source lacks mark support.
            InputStream bufIn = (in.markSupported()) ? in : new BufferedInputStream(in);
            BitmapFactoryOptionsBuilder options = new BitmapFactoryOptionsBuilder()
                    .justDecodeBounds(bufIn).forWidth(width).limitDims().defaultSettings();
            // The ratio comes from the decoded bounds before the full decode, for example 800x1035
            // gives about 0.773.
            ratios.setRatio(page, options.options.outWidth / (float)options.options.outHeight);
            Bitmap bmp = BitmapFactory.decodeStream(bufIn, null, options.options);
            // decodeStream returns null for undecodable data; turning that into an IOException
            // lets getNetwork retry it.
            if (bmp == null) throw new IOException("BitmapFactory decode failed");
            // DENSITY_NONE turns off density scaling when the bitmap is drawn.
            bmp.setDensity(Bitmap.DENSITY_NONE);
            bmp.prepareToDraw();
            return bmp;
        });
    }

    private static <T> Task<T> getHttp(String file, long timeoutMillis, CancellationToken token,
                                       StreamParser<T> parser) {
        URI uri = getViewerURI(file);
        String key = getKey(uri);
        // A successful cache task is returned as is; any failure, including the EXIT miss signal,
        // triggers a network fetch with the same key.
        return getCached(key, timeoutMillis, token, parser)
            .continueWithTask(Executors.DIRECT, task -> (task.isSuccessful()) ? task :
                                                        getNetwork(uri, key, token, parser));
    }

    private static <T> Task<T> getNetwork(URI uri, String key, CancellationToken token,
                                          StreamParser<T> parser) {
        return Tasks.call(Executors.NETWORK, token, () -> {
            // The loop throws once attempt reaches 3, so at most four connections are made
            // (attempts 0 to 3).
            final int MAX_ATTEMPTS = 3;
            try (CancellationTokenInterrupter tokenInterrupter = new CancellationTokenInterrupter()) {
                // The interrupter is registered with the token and closed by try-with-resources
                // when the loop ends.
                token.onCanceledRequested(tokenInterrupter);
                for (int attempt = 0; ; attempt ++) {
                    HttpURLConnection conn = HSTSURLConnectionFactory.openHSTSConnection(uri.toURL());
                    IOException error;
                    try {
                        conn.setConnectTimeout(5000);
                        conn.setReadTimeout(5000);
                        // Closing the wrapper drains the rest of the body into the cache entry and
                        // commits it.
                        try (InputStream in = cache(key, conn.getInputStream())) {
                            return parser.parse(in);
                        }
                    } catch (InterruptedIOException e) {
                        // Checked first so an interruption caused by cancellation ends the task
                        // instead of being retried.
                        Utils.throwIfCancellationRequested(token);
                        HttpException.throwIfNotRetriable(conn);
                        error = e;
                    } catch (IOException e) {
                        HttpException.throwIfNotRetriable(conn);
                        error = e;
                    } finally {
                        // Runs on every attempt, including after a successful parse.
                        conn.disconnect();
                    }
                    // Retrying stops with the last error once attempts are used up, when
                    // Utils.expBackoff returns false, or when the device reports no connection.
                    if (attempt >= MAX_ATTEMPTS || !Utils.expBackoff(attempt + 1) ||
                            !DocsViewer.isConnectedOrConnecting()) {
                        throw error;
                    }
                    Utils.throwIfCancellationRequested(token);
                }
            }
        });
    }

    private static <T> Task<T> getCached(
            String key, long timeoutMillis, CancellationToken token, StreamParser<T> parser) {
        // A timeout of zero or less skips the disk entirely; ExitException.EXIT only signals a
        // miss to getHttp.
        if (timeoutMillis <= 0) return Tasks.forException(ExitException.EXIT);
        return Tasks.call(Executors.PARALLEL, token, () -> {
            try (DiskLruCache.Snapshot snapshot = getCache().get(key)) {
                if (snapshot != null
                        && Long.parseLong(snapshot.getString(0)) + timeoutMillis >
                                                                System.currentTimeMillis()) {
                    // The parser reads value 1 while the snapshot is still open;
                    // try-with-resources closes it afterwards.
                    return parser.parse(snapshot.getInputStream(1));
                }
            }
            throw ExitException.EXIT;
        });
    }

    private static URI getViewerURI(String file) {
        return URI.create(DocsViewer.getSetting("viewer_url", "https://drive.google.com/viewerng/")).resolve(file);
    }

    @SneakyThrows(NoSuchAlgorithmException.class)
    private static String getKey(URI uri) {
        // The MD5 of the whole URI serves as the key, so any query difference (page, width, webp)
        // gives a separate entry.
        return Utils.toHex(MessageDigest.getInstance("MD5").digest(
                uri.toASCIIString().getBytes()));
    }

    /**
     * Copies every byte handed to the reader into the entry's output, so the cached body matches
     * what was parsed.
     */
    static final class CachingInputStream extends InputStream {
        final InputStream in;
        final OutputStream out;
        final DiskLruCache.Editor editor;

        CachingInputStream(InputStream in, OutputStream out, DiskLruCache.Editor editor) {
            this.in = in;
            this.out = out;
            this.editor = editor;
        }

        @Override
        public final void close() throws IOException {
            try {
                try (InputStream in = this.in; OutputStream out = this.out) {
                    // Drain the rest of the response so the cache entry is complete
                    if (read() >= 0) Utils.copy(in, out);
                }
                // Commit runs only after both streams closed without error.
                editor.commit();
            } finally {
                // Discards the partial entry if copying, closing or committing threw; after a
                // successful commit it does nothing.
                editor.abortUnlessCommitted();
            }
        }

        @Override
        public final int read() throws IOException {
            int b = in.read();
            if (b >= 0) out.write(b);
            return b;
        }

        @Override
        public final int read(byte[] buf, int offset, int len) throws IOException {
            len = in.read(buf, offset, len);
            // End of stream (-1) and zero-length reads write nothing.
            if (len > 0) out.write(buf, offset, len);
            return len;
        }

        @Override
        public final int available() throws IOException {
            // skip is not overridden; InputStream's default skip reads through read(byte[], int,
            // int), so skipped bytes are still cached.
            return in.available();
        }
    }

    private static InputStream cache(String key, InputStream in) {
        try {
            // DiskLruCache returns null while another edit of the same key is open; then, or on
            // IOException, the plain stream is returned and this response is not cached.
            DiskLruCache.Editor editor = getCache().edit(key);
            if (editor != null) {
                // The time stamp is taken when the connection's stream arrives and is what
                // getCached compares against its timeout.
                editor.set(0, Long.toString(System.currentTimeMillis()));
                OutputStream out = new BufferedOutputStream(editor.newOutputStream(1));
                return new CachingInputStream(in, out, editor);
            }
        } catch (IOException e) {}
        return in;
    }

    /**
     * Synchronized so concurrent first calls open a single instance; a failed open leaves the
     * field null and the next call tries again. The arguments are app version 1, two values per
     * entry and a 64 MiB size limit.
     */
    private static synchronized DiskLruCache getCache() throws IOException {
        if (cache == null) {
            Context context = DocsViewer.getContext();
            cache = DiskLruCache.open(
                    new File(context.getCacheDir(), "drive"), 1, 2, 64 * 1024 * 1024);
        }
        return cache;
    }
}
