/*
 * Opens images that Android's BitmapFactory decodes directly; for other types it uses the uri from
 * FileInfo.getSave for a PNG or JPEG. load() runs once on the SERIAL executor. Content and file
 * uris are opened as a descriptor, while http and https uris are downloaded into a buffer with
 * retries. Then getMetadata fills ratio and orientation, and failures become an error code ending
 * in EXIT. getBitmap decodes from the buffer when one exists, otherwise from the open descriptor.
 * close releases both, and load must run again before the next decode.
 */
package com.dratania.docsviewer.image;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.dratania.docsviewer.DocsViewer;
import com.dratania.docsviewer.info.FileInfo;
import com.dratania.utils.BitmapFactoryOptionsBuilder;
import com.dratania.utils.HSTSURLConnectionFactory;
import com.dratania.utils.Tasks;

import io.github.ncruces.utils.ByteBufferInputStream;
import io.github.ncruces.utils.ByteBufferOutputStream;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.concurrent.CancellationException;

import static android.content.ContentResolver.SCHEME_CONTENT;
import static android.content.ContentResolver.SCHEME_FILE;
import static android.graphics.Bitmap.DENSITY_NONE;
import static com.dratania.docsviewer.DocsViewer.E_ERROR;
import static com.dratania.docsviewer.DocsViewer.E_FOUND;
import static com.dratania.docsviewer.DocsViewer.E_INTERNET;
import static com.dratania.utils.Executors.SERIAL;
import static com.dratania.utils.ExitException.EXIT;
import static com.dratania.utils.Utils.copy;
import static com.dratania.utils.Utils.expBackoff;
import static com.dratania.utils.Utils.isFile;
import static com.dratania.utils.Utils.toByteBuffer;
import static com.dratania.utils.http.HttpException.throwIfNotRetriable;

public final class SkiaAdapter extends ImageAdapter {
    public static boolean canOpen(@NonNull FileInfo fileInfo) {
        // True exactly when getImageUri yields a uri, either the data itself or a saved PNG or
        // JPEG.
        return getImageUri(fileInfo) != null;
    }

    @Nullable
    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    private static Uri getImageUri(@NonNull FileInfo fileInfo) {
        switch (fileInfo.type) {
            case "image/bmp":
            case "image/gif":
            case "image/ico":
            case "image/jpeg":
            case "image/png":
            case "image/webp":
            case "image/x-icon":
            case "image/x-ms-bmp":
            case "image/vnd.wap.wbmp":
                return fileInfo.data;
            // Below Android O, HEIC falls out of the switch and is handled like any other type
            // through getSave.
            case "image/heic":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    return fileInfo.data;
                }
        }

        // Types without a case, and HEIC on older versions, use getSave, which returns null when
        // there is no PNG or JPEG to use.
        return fileInfo.getSave("image/png", "image/jpeg");
    }

    /**
     * getImageUri can return null here, so callers should check canOpen first to keep uri
     * non-null.
     */
    public SkiaAdapter(@NonNull FileInfo fileInfo) {
        super(getImageUri(fileInfo), fileInfo.type);
    }

    public SkiaAdapter(@NonNull Uri uri, @NonNull String type) {
        super(uri, type);
    }

    private Task<Void> load;
    /**
     * Kept open from load until close so decodes can read a plain file without copying it.
     */
    private AssetFileDescriptor descriptor;
    /**
     * Holds a downloaded body or copied non-file content; when it is null, decodes use the
     * descriptor.
     */
    private ByteBuffer buffer;

    @Override
    public Task<Void> load() {
        if (load != null) {
            return load;
        }

        load = Tasks.call(SERIAL, () -> {
            if (error != null) {
                throw EXIT;
            }

            try {
                String scheme = uri.getScheme();
                // A scheme that is neither local nor http(s) runs neither branch; load then
                // succeeds with no data, and getBitmap throws CancellationException.
                if (SCHEME_CONTENT.equals(scheme) ||
                        SCHEME_FILE.equals(scheme)) {
                    withResolver();
                }
                if ("http".equals(scheme) ||
                        "https".equals(scheme)) {
                    withUrlConnection();
                }

                getMetadata(buffer);

                error = null;
                return null;
            } catch (IOException | SecurityException x) {
                // A missing file maps to E_FOUND. Other failures map to E_ERROR while the device
                // is online, or to E_INTERNET when it is offline.
                if (!(x instanceof FileNotFoundException)) {
                    error = DocsViewer.isConnectedOrConnecting() ? E_ERROR : E_INTERNET;
                } else {
                    error = E_FOUND;
                }
            } catch (Exception x) {
                Crashlytics.log(Log.ERROR, "SkiaAdapter", "Load failed");
                Crashlytics.logException(x);
                error = E_ERROR;
            }

            throw EXIT;
        });
        return load;
    }

    private void withResolver() throws IOException {
        descriptor = DocsViewer.getContext()
                .getContentResolver()
                .openAssetFileDescriptor(uri, "r");
        if (descriptor == null) {
            throw new FileNotFoundException();
        }

        // When isFile rejects the descriptor, its contents are copied into buffer; otherwise
        // getBitmap decodes straight from the descriptor.
        if (!isFile(descriptor)) {
            buffer = toByteBuffer(descriptor);
        }
    }

    private void withUrlConnection() throws IOException {
        // With tries running from 0 to 3, at most four attempts are made; the loop only ends by
        // returning or by throwing.
        for (int tries = 0; ; tries++) {
            HttpURLConnection connection =
                    HSTSURLConnectionFactory.openHSTSConnection(new URL(uri.toString()));

            IOException exception;
            try {
                // Connect and read timeouts are each 5000 ms per attempt.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.getResponseCode();

                // getContentLength gives -1 when the length is unknown, so only a known length
                // pre-sizes the output buffer.
                int size = connection.getContentLength();
                try (InputStream netStream = connection.getInputStream();
                     ByteBufferOutputStream buffer = size >= 0 ?
                             new ByteBufferOutputStream(size) : new ByteBufferOutputStream()) {
                    copy(netStream, buffer);

                    this.buffer = buffer.toByteBuffer();
                }

                return;
            } catch (IOException x) {
                exception = x;
                // Called before retrying, so a response that throwIfNotRetriable rejects can end
                // the loop with its own exception.
                throwIfNotRetriable(connection);
            } finally {
                // Every attempt disconnects, whether it succeeds or fails.
                connection.disconnect();
            }

            // Up to three retries with backoff, while the network is available.
            if (tries >= 3 || !expBackoff(tries + 1) ||
                    !DocsViewer.isConnectedOrConnecting()) {
                throw exception;
            }
        }
    }

    @Override
    public void close() {
        // Try-with-resources closes the old descriptor after the fields are cleared, and a null
        // descriptor is skipped. A close failure is ignored.
        try (AssetFileDescriptor ignored = descriptor) {
            load = null;
            buffer = null;
            descriptor = null;
        } catch (IOException ignored) {
        }
    }

    @Nullable
    @Override
    public Uri getSave() {
        // Only remote uris are returned; local images give null.
        String scheme = uri.getScheme();
        if ("http".equals(scheme) ||
                "https".equals(scheme)) {
            return uri;
        }
        return null;
    }

    @Override
    public Task<Bitmap> getBitmap(int pageNo, int targetWidth,
                                  CancellationToken cancellationToken) {
        return Tasks.call(SERIAL, cancellationToken, () -> {
            // Neither source means the adapter is unloaded or closed, which is reported as
            // cancellation rather than a decode error.
            if (this.buffer == null &&
                    descriptor == null) {
                throw new CancellationException();
            }

            // The field is read once so the branch and the decode use the same buffer even if
            // close runs meanwhile.
            ByteBuffer buffer = this.buffer;
            BitmapFactoryOptionsBuilder options;
            Bitmap bitmap;
            if (buffer != null) {
                InputStream stream = new ByteBufferInputStream(buffer.asReadOnlyBuffer());

                options = new BitmapFactoryOptionsBuilder()
                        .justDecodeBounds(stream)
                        .forWidth(targetWidth)
                        .limitDims()
                        .defaultSettings();

                bitmap = BitmapFactory.decodeStream(stream,
                        null, options.options);
            } else {
                FileDescriptor fd = descriptor.getFileDescriptor();

                options = new BitmapFactoryOptionsBuilder()
                        .justDecodeBounds(fd)
                        .forWidth(targetWidth)
                        .limitDims()
                        .defaultSettings();

                bitmap = BitmapFactory.decodeFileDescriptor(fd,
                        null, options.options);
            }

            // The ratio is updated before the null check, so it changes even when the full decode
            // fails; for example, 1920 by 1080 gives about 1.78.
            ratio = (float) options.options.outWidth / options.options.outHeight;
            if (bitmap == null) {
                throw new IOException("BitmapFactory decode failed");
            }

            bitmap.setDensity(DENSITY_NONE);
            bitmap.prepareToDraw();
            return bitmap;
        });
    }

    //region Parcelable
    public static final Parcelable.Creator<SkiaAdapter> CREATOR = new Parcelable.Creator<SkiaAdapter>() {
        @Override
        public SkiaAdapter createFromParcel(Parcel parcel) {
            return new SkiaAdapter(parcel);
        }

        @Override
        public SkiaAdapter[] newArray(int size) {
            return new SkiaAdapter[size];
        }
    };

    /**
     * Only the fields ImageAdapter writes are restored; the descriptor, buffer and task start
     * empty until load runs again.
     */
    private SkiaAdapter(Parcel parcel) {
        super(parcel);
    }
    //endregion
}
