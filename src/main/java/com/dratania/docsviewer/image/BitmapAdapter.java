/*
 * Opens local images whose MIME type the native BitmapLib handles, and renders them through
 * BitmapFactory. load() runs once on the SERIAL executor and does the work in order: it opens the
 * uri, has BitmapLib.load turn the file into a byte array, then lets getMetadata fill ratio and
 * orientation from those bytes. Failures are stored in error and end the task with EXIT. getBitmap
 * decodes the stored bytes on the PARALLEL executor, so load must finish first. close drops the
 * bytes and the cached task, so the next load starts over.
 */
package com.dratania.docsviewer.image;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.NonNull;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.dratania.docsviewer.DocsViewer;
import com.dratania.docsviewer.info.FileInfo;
import com.dratania.utils.BitmapFactoryOptionsBuilder;
import com.dratania.utils.Tasks;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CancellationException;

import static android.content.ContentResolver.SCHEME_CONTENT;
import static android.content.ContentResolver.SCHEME_FILE;
import static android.graphics.Bitmap.DENSITY_NONE;
import static com.dratania.docsviewer.DocsViewer.E_ERROR;
import static com.dratania.docsviewer.DocsViewer.E_FOUND;
import static com.dratania.utils.Executors.PARALLEL;
import static com.dratania.utils.Executors.SERIAL;
import static com.dratania.utils.ExitException.EXIT;
import static java.nio.ByteBuffer.wrap;

public final class BitmapAdapter extends ImageAdapter {
    /**
     * Only content: and file: uris qualify, because load opens them through the ContentResolver;
     * the MIME type must also be one BitmapLib handles.
     */
    public static boolean canOpen(@NonNull FileInfo fileInfo) {
        String scheme = fileInfo.data.getScheme();
        boolean local = SCHEME_CONTENT.equals(scheme) ||
                SCHEME_FILE.equals(scheme);

        return local && BitmapLib.hasHandler(fileInfo.type);
    }

    public BitmapAdapter(@NonNull FileInfo fileInfo) {
        super(fileInfo.data, fileInfo.type);
    }

    /**
     * The cached load task, shared by every caller until close clears it.
     */
    private Task<Void> load;
    /**
     * Output of the native decoder, read by getBitmap; it is null before load succeeds and after
     * close.
     */
    private byte[] buffer;

    @Override
    public Task<Void> load() {
        // Repeat calls return the same task instead of reading the file again.
        if (load != null) {
            return load;
        }

        load = Tasks.call(SERIAL, () -> {
            // An error already set, for example one restored from a parcel, fails the task at once
            // without reopening the uri.
            if (error != null) {
                throw EXIT;
            }

            try {
                AssetFileDescriptor fd = DocsViewer.getContext()
                        .getContentResolver()
                        .openAssetFileDescriptor(uri, "r");
                if (fd == null) {
                    throw new FileNotFoundException();
                }

                // The native result is later passed to BitmapFactory.decodeStream, and getMetadata
                // reads EXIF from the same bytes through a read-only view.
                buffer = BitmapLib.load(fd, type);
                getMetadata(wrap(buffer));

                error = null;
                return null;
            } catch (IOException | SecurityException x) {
                // A missing file maps to E_FOUND; other I/O and permission failures map to
                // E_ERROR.
                error = x instanceof FileNotFoundException ? E_FOUND : E_ERROR;
            } catch (Exception x) {
                Crashlytics.log(Log.ERROR, "BitmapAdapter", "Load failed");
                Crashlytics.logException(x);
                error = E_ERROR;
            }

            // Only the catch branches reach here, so every failure path completes the task through
            // EXIT with error already set.
            throw EXIT;
        });
        return load;
    }

    @Override
    public void close() {
        // Clearing load lets a later load() rebuild the buffer; a getBitmap already running keeps
        // its own reference.
        buffer = null;
        load = null;
    }

    @Override
    public Task<Bitmap> getBitmap(int pageNo, int targetWidth,
                                  CancellationToken cancellationToken) {
        return Tasks.call(PARALLEL, cancellationToken, () -> {
            // The field is copied once so a concurrent close cannot null it during the decode; a
            // null buffer means the adapter is not loaded or was closed.
            byte[] buffer = this.buffer;
            if (buffer == null) {
                throw new CancellationException();
            }

            InputStream stream = new ByteArrayInputStream(buffer);

            BitmapFactoryOptionsBuilder options = new BitmapFactoryOptionsBuilder()
                    .justDecodeBounds(stream)
                    .forWidth(targetWidth)
                    .limitDims()
                    .defaultSettings();

            // The ratio is taken from the out dimensions in the builder's options before the full
            // decode; for example, 4000 by 3000 gives about 1.33.
            ratio = (float) options.options.outWidth / options.options.outHeight;

            Bitmap bitmap = BitmapFactory.decodeStream(stream,
                    null, options.options);
            if (bitmap == null) {
                throw new IOException("BitmapFactory decode failed");
            }

            // DENSITY_NONE stops the platform from rescaling the bitmap by screen density when it
            // is drawn.
            bitmap.setDensity(DENSITY_NONE);
            bitmap.prepareToDraw();
            return bitmap;
        });
    }

    //region Parcelable
    public static final Parcelable.Creator<BitmapAdapter> CREATOR = new Parcelable.Creator<BitmapAdapter>() {
        @Override
        public BitmapAdapter createFromParcel(Parcel parcel) {
            return new BitmapAdapter(parcel);
        }

        @Override
        public BitmapAdapter[] newArray(int size) {
            return new BitmapAdapter[size];
        }
    };

    /**
     * Only the fields ImageAdapter writes are restored; the buffer and task are not, so a restored
     * adapter must call load again.
     */
    private BitmapAdapter(Parcel parcel) {
        super(parcel);
    }
    //endregion
}
