/*
 * Uploads the file described by a FileInfo on a loader's background thread and yields a Uri,
 * either where the upload landed or one of the DocsViewer error Uris. It first fetches a JSON
 * descriptor from the configured upload endpoint, then picks a strategy by the key it finds: a
 * resumable session (a POST to open it, then PUTs that recover the server's offset), a single PUT
 * that may be gzip-compressed, or a multipart form POST. Every strategy streams the content
 * through copy, which checks for cancellation between reads and feeds percentages to the volatile
 * listener. Transient failures are retried with exponential backoff, and doLoadInBackground turns
 * what is left into error Uris.
 */
package com.dratania.docsviewer.upload;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.OperationCanceledException;
import android.os.RecoverySystem;
import android.util.JsonReader;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.dratania.docsviewer.DocsViewer;
import com.dratania.docsviewer.info.FileInfo;
import com.dratania.utils.HSTSURLConnectionFactory;
import com.dratania.utils.Utils;
import com.dratania.utils.http.HttpException;
import com.dratania.utils.http.HttpHeaderParser;
import com.dratania.utils.http.HttpStatus;

import io.github.ncruces.utils.InterruptibleAsyncTaskLoader;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loader whose result is never null on a normal return: success and every handled failure both
 * come back as a Uri, and cancellation is the only exceptional exit.
 */
public final class UploadLoader extends InterruptibleAsyncTaskLoader<Uri>
{
    /**
     * Source file: its data Uri is opened through the ContentResolver, and its name, type and size
     * go both to the descriptor request and to the upload itself.
     */
    private final FileInfo info;

    /**
     * Volatile because it can be set from another thread while the background thread reads it in
     * reportProgress.
     */
    public volatile RecoverySystem.ProgressListener listener;

    public UploadLoader(Context context, FileInfo info)
    {
        super(context);
        this.info = info;
    }

    /**
     * A finished upload stored on the FileInfo is delivered at once with no network work;
     * otherwise a load starts, unless one is already running.
     */
    @Override
    protected void onStartLoading()
    {
        if (info.getUpload() != null)
        {
            deliverResult(info.getUpload());
        }
        else if (!isLoadInBackgroundRunning())
        {
            forceLoad();
        }
    }

    /**
     * Resetting only cancels the running load; the loader keeps no cached result of its own to
     * clear.
     */
    @Override
    protected void onReset()
    {
        cancelLoad();
    }

    /**
     * Maps failures to error Uris: a missing file gives E_FOUND, other I/O gives E_ERROR or
     * E_INTERNET depending on connectivity, and a malformed descriptor is logged and gives
     * E_ERROR.
     */
    @Override
    public Uri doLoadInBackground() throws InterruptedException
    {
        try
        {
            return uploadFile();
        }
        catch (IOException | SecurityException e)
        {
            // A cancelled load often surfaces as an I/O error from the interrupted connection, so
            // cancellation is checked first and rethrown rather than reported as a network
            // failure.
            if (isLoadInBackgroundCanceled())
                throw new OperationCanceledException();
            else if (e instanceof FileNotFoundException)
                return DocsViewer.E_FOUND;
            else
                return DocsViewer.isConnectedOrConnecting() ? DocsViewer.E_ERROR : DocsViewer.E_INTERNET;
        }
        catch (JSONException e)
        {
            Crashlytics.log(Log.ERROR, "UploadLoader", "Upload failed");
            Crashlytics.logException(e);
            return DocsViewer.E_ERROR;
        }
    }

    private Uri uploadFile() throws IOException, JSONException, InterruptedException
    {
        if (!DocsViewer.isConnectedOrConnecting())
            return DocsViewer.E_INTERNET;

        // A negative size (unknown length) is rejected, as is anything above 20 MiB, that is
        // 20,971,520 bytes; later code casts sizes to int and relies on this bound.
        if (info.size < 0 || info.size > (20 * 1024 * 1024))
            return DocsViewer.E_LARGE;

        // The descriptor is checked in a fixed order, so when it holds more than one key,
        // resumable wins over put, and put wins over form.
        JSONObject json = getJSON();
        if (json.has("resumable"))
            return putResumable(json.getJSONObject("resumable"));
        if (json.has("put"))
            return putFile(json.getJSONObject("put"));
        if (json.has("form"))
            return postForm(json.getJSONObject("form"));

        return DocsViewer.E_ERROR;
    }

    /**
     * The first request is an empty POST that opens a session; the Location header of its response
     * becomes the URL for every later PUT.
     */
    private Uri putResumable(JSONObject json) throws IOException, JSONException, InterruptedException
    {
        final ContentResolver resolver = getContext().getContentResolver();
        URL url = new URL(json.getString("url"));

        HttpURLConnection conn = HSTSURLConnectionFactory.openHSTSConnection(url);
        try
        {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoInput(false);
            conn.setDoOutput(false);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(false);
            // A zero-length fixed body makes the POST carry no payload.
            conn.setFixedLengthStreamingMode(0);

            JSONObject headers = json.optJSONObject("headers");
            if (headers != null)
            {
                Iterator<String> it = headers.keys();
                while (it.hasNext())
                {
                    String key = it.next();
                    conn.setRequestProperty(key, headers.getString(key));
                }
            }

            int code = conn.getResponseCode();
            String location = conn.getHeaderField("location");
            // Without a Location there is no session URL to send to, so the upload ends here with
            // E_ERROR.
            if (HttpStatus.isError(code) || location == null)
                return DocsViewer.E_ERROR;

            url = new URL(location);
        }
        finally
        {
            conn.disconnect();
        }

        // bytes is how much of the file the server is known to hold; failures counts only failed
        // PUTs, not failed status queries.
        for (long bytes = 0, failures = 0; ; )
        {
            if (isLoadInBackgroundCanceled())
                throw new OperationCanceledException();

            conn = HSTSURLConnectionFactory.openHSTSConnection(url);
            try
            {
                conn.setRequestMethod("PUT");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(60000);
                conn.setDoInput(false);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setInstanceFollowRedirects(false);
                // Only the part the server still lacks is sent, and the int cast holds because of
                // the 20 MiB limit in uploadFile.
                conn.setFixedLengthStreamingMode((int) (info.size - bytes));

                // On a resumed attempt the range names the tail being sent, e.g. size 1000 with
                // 400 already stored gives "bytes 400-999/1000".
                if (bytes > 0)
                    conn.setRequestProperty("content-range", "bytes " + bytes + "-" + (info.size - 1) + "/" + info.size);

                try (InputStream inputStream = resolver.openInputStream(info.data))
                {
                    try (OutputStream outputStream = conn.getOutputStream())
                    {
                        if (inputStream == null)
                            throw new FileNotFoundException();

                        copy(inputStream, outputStream, bytes, info.size);
                    }
                }

                int code = conn.getResponseCode();
                // A retryable status is thrown as an HttpException so that it does not reach
                // getLocation as a result.
                if (HttpStatus.isRetryable(code))
                    throw new HttpException(code, conn.getResponseMessage());

                return getLocation(conn, json.optString("location", null));
            }
            catch (final InterruptedIOException e)
            {
                // A timeout caused by cancellation is rethrown at once; otherwise it counts as a
                // failure like any other I/O error.
                if (isLoadInBackgroundCanceled())
                    throw e;
                else if (failures++ >= 3 || !Utils.expBackoff((int) failures) || !DocsViewer.isConnectedOrConnecting())
                    throw e;
            }
            catch (IOException e)
            {
                // A failed attempt is retried only while fewer than three have failed before it,
                // the backoff wait succeeds and the device is still connected, so there are at
                // most four PUTs; on a retry, control falls through to the status query below.
                if (failures++ >= 3 || !Utils.expBackoff((int) failures) || !DocsViewer.isConnectedOrConnecting())
                    throw e;
            }
            finally
            {
                conn.disconnect();
            }

            // ask the server how much of the file it already has
            conn = HSTSURLConnectionFactory.openHSTSConnection(url);
            try
            {
                conn.setRequestMethod("PUT");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setDoInput(false);
                conn.setDoOutput(false);
                conn.setUseCaches(false);
                conn.setInstanceFollowRedirects(false);
                conn.setFixedLengthStreamingMode(0);
                conn.setRequestProperty("content-range", "bytes */" + info.size);

                // 308 means the upload is still incomplete and the server reports the range it
                // holds; any other status ends the session and is mapped by getLocation.
                if (conn.getResponseCode() == 308)
                    bytes = getBytesUploaded(conn);
                else
                    return getLocation(conn, json.optString("location", null));
            }
            catch (InterruptedIOException e)
            {
                // A timeout or I/O error on the query is swallowed, and the next PUT resends from
                // the last known offset.
                if (isLoadInBackgroundCanceled())
                    throw e;
            }
            catch (IOException e)
            {
                // retry the upload
            }
            finally
            {
                conn.disconnect();
            }
        }
    }

    /**
     * Sends the whole file in one PUT, retrying the full upload from the start each time, with the
     * same limits as the resumable PUT.
     */
    private Uri putFile(JSONObject json) throws IOException, JSONException, InterruptedException
    {
        final ContentResolver resolver = getContext().getContentResolver();
        URL url = new URL(json.getString("url"));

        for (int failures = 0; ; )
        {
            if (isLoadInBackgroundCanceled())
                throw new OperationCanceledException();

            HttpURLConnection conn = HSTSURLConnectionFactory.openHSTSConnection(url);
            try
            {
                conn.setRequestMethod("PUT");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(60000);
                conn.setDoInput(false);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setInstanceFollowRedirects(false);

                // Compression is on only when the descriptor's headers declare a gzip
                // content-encoding, and those headers are sent unchanged.
                boolean compress = false;
                JSONObject headers = json.optJSONObject("headers");
                if (headers != null)
                {
                    compress = "gzip".equals(headers.optString("content-encoding", null));
                    Iterator<String> it = headers.keys();
                    while (it.hasNext())
                    {
                        String key = it.next();
                        conn.setRequestProperty(key, headers.getString(key));
                    }
                }

                // Compressed length is not known in advance, so chunked streaming replaces the
                // fixed length used for raw bytes.
                if (compress)
                    conn.setChunkedStreamingMode(0);
                else
                    conn.setFixedLengthStreamingMode((int) info.size);

                try (InputStream inputStream = resolver.openInputStream(info.data))
                {
                    // Resources close in reverse order, so the gzip stream writes its trailer
                    // before the connection stream is closed.
                    try (OutputStream connStream = conn.getOutputStream();
                         OutputStream outputStream = compress(connStream, compress))
                    {
                        if (inputStream == null)
                            throw new FileNotFoundException();

                        copy(inputStream, outputStream, 0, info.size);
                    }
                }

                int code = conn.getResponseCode();
                if (HttpStatus.isRetryable(code))
                    throw new HttpException(code, conn.getResponseMessage());

                return getLocation(conn, json.optString("location", null));
            }
            catch (final InterruptedIOException e)
            {
                if (isLoadInBackgroundCanceled())
                    throw e;
                else if (failures++ >= 3 || !Utils.expBackoff(failures) || !DocsViewer.isConnectedOrConnecting())
                    throw e;
            }
            catch (IOException e)
            {
                if (failures++ >= 3 || !Utils.expBackoff(failures) || !DocsViewer.isConnectedOrConnecting())
                    throw e;
            }
            finally
            {
                conn.disconnect();
            }
        }
    }

    /**
     * Builds a multipart/form-data body by hand: one part per descriptor field, then the file
     * part. It is sent once, with no retries.
     */
    private Uri postForm(JSONObject json) throws IOException, JSONException
    {
        final ContentResolver resolver = getContext().getContentResolver();
        URL url = new URL(json.getString("action"));
        String boundary = "j5mXrwMW4b0nJ6XbW3VE1KakljhiyWvJppe9QxFrnzA";
        String name = json.getString("file");

        HttpURLConnection conn = HSTSURLConnectionFactory.openHSTSConnection(url);
        try
        {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(60000);
            conn.setDoInput(false);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Chunked mode is needed because the multipart overhead and any compression make the
            // body length unknown in advance.
            conn.setChunkedStreamingMode(0);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("content-type", "multipart/form-data; boundary=" + boundary);

            boolean compress = false;
            JSONObject headers = json.optJSONObject("headers");
            if (headers != null)
            {
                compress = "gzip".equals(headers.optString("content-encoding", null));
                Iterator<String> it = headers.keys();
                while (it.hasNext())
                {
                    String key = it.next();
                    conn.setRequestProperty(key, headers.getString(key));
                }
            }

            try (InputStream inputStream = resolver.openInputStream(info.data))
            {
                try (OutputStream connStream = conn.getOutputStream();
                     OutputStream outputStream = compress(connStream, compress))
                {
                    try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream)))
                    {
                        if (inputStream == null)
                            throw new FileNotFoundException();

                        // Each field becomes a part with a boundary line, a Content-Disposition
                        // header, a blank line and its value.
                        JSONObject fields = json.optJSONObject("fields");
                        if (fields != null)
                        {
                            Iterator<String> it = fields.keys();
                            while (it.hasNext())
                            {
                                String key = it.next();
                                writer.append("--").append(boundary).append('\n');
                                writer.append("Content-Disposition: form-data; name=\"").append(key).append("\"\n\n");
                                writer.append(fields.getString(key)).append('\n');
                            }
                        }

                        writer.append("--").append(boundary).append('\n');
                        // The descriptor's "file" entry names the form field, and the FileInfo
                        // supplies the filename and content type.
                        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"; filename=\"").append(info.name).append("\"\n");
                        writer.append("Content-Type: ").append(info.type).append('\n');
                        writer.append("Content-Transfer-Encoding: binary\n\n");
                        // The writer is flushed before the raw file bytes go directly to
                        // outputStream; otherwise buffered header text would come after the file
                        // data.
                        writer.flush();

                        copy(inputStream, outputStream, 0, info.size);

                        // The closing boundary has a trailing "--"; closing the writer then
                        // flushes it through the gzip stream, if any, to the connection.
                        writer.append("\n--").append(boundary).append("--\n");
                    }
                }
            }

            // The response status is read only after the body has been fully written and closed.
            return getLocation(conn, json.optString("location", null));
        }
        finally
        {
            conn.disconnect();
        }
    }

    /**
     * Copies bytes from offset written up to size, first skipping the bytes the server already
     * has. A source shorter than size ends in EOFException instead of a short upload.
     */
    private void copy(InputStream in, OutputStream out, long written, long size) throws IOException
    {
        // skip may return fewer bytes than asked, so it loops; a return of zero or less is taken
        // as end of stream so the loop cannot spin forever.
        for (long skip = written, n; skip > 0; skip -= n)
        {
            n = in.skip(skip);
            if (isLoadInBackgroundCanceled())
                throw new OperationCanceledException();
            else if (n <= 0)
                throw new EOFException();
        }

        byte[] buffer = new byte[8192];
        for (long remaining = size - written, n; remaining > 0; remaining -= n, written += n)
        {
            // Progress is the share sent before this read, e.g. 5 MiB of 20 MiB gives 25; with
            // size 0 the loop never runs, so there is no division by zero.
            reportProgress((int) (written * 100 / size));

            // Each read is capped at what remains, so no bytes past size are sent even if the
            // source is longer.
            n = in.read(buffer, 0, (int) Math.min(remaining, buffer.length));
            if (isLoadInBackgroundCanceled())
                throw new OperationCanceledException();
            else if (n < 0)
                throw new EOFException();
            else
                out.write(buffer, 0, (int) n);
        }
    }

    /**
     * Asks the upload endpoint for a descriptor, passing name, type and size as query parameters,
     * and parses the response as a JSON object.
     */
    private JSONObject getJSON() throws IOException, InterruptedException
    {
        Uri uri = Uri.parse(DocsViewer.getSetting("upload_url", "https://upload.example/")).buildUpon()
                .appendPath("json")
                .appendQueryParameter("name", info.name)
                .appendQueryParameter("type", info.type)
                .appendQueryParameter("size", Long.toString(info.size))
                .build();

        for (int failures = 0; ; )
        {
            if (isLoadInBackgroundCanceled())
                throw new OperationCanceledException();

            HttpURLConnection conn = HSTSURLConnectionFactory.openHSTSConnection(new URL(uri.toString()));

            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setUseCaches(false);
            try
            {
                try (InputStream inputStream = conn.getInputStream())
                {
                    try (JsonReader reader = new JsonReader(new InputStreamReader(inputStream)))
                    {
                        return Utils.nextObject(reader);
                    }
                }
            }
            catch (final InterruptedIOException e)
            {
                if (isLoadInBackgroundCanceled())
                    throw e;
                // Before counting a failure, HttpException.throwIfNotRetriable may end the retries
                // based on the connection's state.
                HttpException.throwIfNotRetriable(conn);
                // At most four attempts, with the backoff wait and connectivity checked before
                // each retry, as in the upload loops.
                if (failures++ >= 3 || !Utils.expBackoff(failures) || !DocsViewer.isConnectedOrConnecting())
                    throw e;
            }
            catch (IOException e)
            {
                HttpException.throwIfNotRetriable(conn);
                if (failures++ >= 3 || !Utils.expBackoff(failures) || !DocsViewer.isConnectedOrConnecting())
                    throw e;
            }
            finally
            {
                conn.disconnect();
            }
        }
    }

    /**
     * A location given in the descriptor overrides the response header; either way, an error
     * status gives E_ERROR.
     */
    private static Uri getLocation(HttpURLConnection conn, String fallback) throws IOException
    {
        int code = conn.getResponseCode();
        String location = fallback;
        if (location == null)
            location = conn.getHeaderField("location");

        if (HttpStatus.isError(code) || location == null)
            return DocsViewer.E_ERROR;

        return Uri.parse(location);
    }

    /**
     * Only a range that starts at 0 counts, giving its end plus one, e.g. 0-399 gives 400;
     * anything else restarts the upload from the beginning.
     */
    private static long getBytesUploaded(HttpURLConnection conn)
    {
        long[] range = HttpHeaderParser.parseRange(conn);
        if (range[0] != 0 || range[1] < 0)
            return 0;

        return range[1] + 1;
    }

    /**
     * With compression off the caller's stream is returned unwrapped, so closing the result also
     * closes the connection stream.
     */
    private static OutputStream compress(OutputStream stream, boolean compress) throws IOException
    {
        if (compress)
            return new GZIPOutputStream(stream);

        return stream;
    }

    /**
     * Zero and negative values are dropped, and the value is capped at 99, so this method never
     * reports 100. The field is read into a local once so that the null check and the call see the
     * same listener.
     */
    private void reportProgress(int value)
    {
        if (value <= 0)
            return;

        RecoverySystem.ProgressListener listener = this.listener;
        if (listener != null)
            listener.onProgress(value >= 100 ? 99 : value);
    }
}
