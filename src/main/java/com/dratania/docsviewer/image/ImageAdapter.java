/*
 * Base for single-page image documents: it holds the uri, MIME type, error state, and the aspect
 * ratio and orientation that subclasses fill in. getMetadata gathers these in two steps. First it
 * reads width, height and orientation columns from a content provider, then EXIF from the loaded
 * bytes or from the reopened uri. EXIF values override provider values whenever they are present.
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.dratania.docsviewer.image;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.exifinterface.media.ExifInterface;

import com.crashlytics.android.Crashlytics;
import com.dratania.docsviewer.DocsViewer;
import com.dratania.docsviewer.docs.DocumentAdapter;
import com.dratania.utils.Utils;

import io.github.ncruces.utils.ByteBufferInputStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import static android.content.ContentResolver.SCHEME_CONTENT;
import static android.content.ContentResolver.SCHEME_FILE;

abstract class ImageAdapter extends DocumentAdapter {
    /**
     * Width divided by height; it stays 1.0 until metadata or a decode supplies both dimensions.
     */
    protected float ratio = 1.0f;
    /**
     * Quarter turns from 0 to 3, taken from the provider's degrees divided by 90 or from the EXIF
     * tag.
     */
    protected int orientation = 0;

    protected final Uri uri;
    protected final String type;
    /**
     * Non-null once loading has failed; subclasses check it before loading.
     */
    protected Uri error;

    @Override
    public final float getRatio(int pageNo) {
        // Image documents have exactly one page, so only index 0 is valid.
        if (pageNo != 0) {
            throw new IndexOutOfBoundsException();
        }

        return ratio;
    }

    @Override
    public final int getPageCount() {
        return 1;
    }

    @Override
    public float getRatio() {
        return ratio;
    }

    @Override
    public int getOrientation() {
        return orientation;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public Uri getError() {
        return error;
    }

    ImageAdapter(@NonNull Uri uri, @NonNull String type) {
        this.uri = uri;
        this.type = type;
    }

    /**
     * Every failure here is swallowed, so a file without metadata still loads with ratio 1.0 and
     * orientation 0. Unexpected exceptions are also logged to Crashlytics.
     */
    final void getMetadata(ByteBuffer buffer) {
        ContentResolver resolver = DocsViewer.getContext().getContentResolver();
        try {
            if (SCHEME_CONTENT.equals(uri.getScheme())) {
                try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int width = Utils.optInt(cursor, "width", 0);
                        int height = Utils.optInt(cursor, "height", 0);
                        // Both dimensions must be positive, which avoids dividing by zero and
                        // ignores a missing column read as 0.
                        if (width > 0 && height > 0) {
                            ratio = (float) width / height;
                        }

                        // Provider degrees become quarter turns, for example 270 / 90 = 3.
                        orientation = Utils.optInt(cursor, "orientation", 0) / 90;
                    }
                } catch (IllegalArgumentException ignored) {
                    // Metadata from the provider is optional.
                }
            }

            try (InputStream stream = getStream(buffer)) {
                // With no buffer and a scheme other than content or file, there is nothing to
                // read, and this exception is swallowed by the IOException catch below.
                if (stream == null) {
                    throw new FileNotFoundException();
                }

                ExifInterface exif = new ExifInterface(stream);
                // Flipped orientations are reduced to their rotation and the mirroring is dropped.
                // A missing tag reads as 0, matches no case, and keeps the provider's value.
                switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
                    case ExifInterface.ORIENTATION_NORMAL:
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        orientation = 0;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        orientation = 1;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        orientation = 2;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        orientation = 3;
                        break;
                }
                int width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
                int height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
                if (width > 0 && height > 0) {
                    ratio = (float) width / height;
                }
            }
        } catch (IOException | SecurityException ignored) {
        } catch (Exception x) {
            Crashlytics.log(Log.ERROR, "ImageAdapter", "Metadata extraction failed");
            Crashlytics.logException(x);
        }
    }

    private InputStream getStream(ByteBuffer buffer) throws FileNotFoundException {
        if (buffer != null) {
            // A read-only view has its own position, so reading EXIF does not move the caller's
            // buffer.
            return new ByteBufferInputStream(buffer.asReadOnlyBuffer());
        }

        String scheme = uri.getScheme();
        ContentResolver resolver = DocsViewer.getContext().getContentResolver();
        if (SCHEME_CONTENT.equals(scheme) || SCHEME_FILE.equals(scheme)) {
            return resolver.openInputStream(uri);
        }
        return null;
    }

    //region Parcelable
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The read order in the Parcel constructor must match this write order: uri, error, type,
        // ratio, orientation.
        uri.writeToParcel(parcel, flags);
        Utils.writeTypedObject(error, parcel, flags);
        parcel.writeString(type);
        parcel.writeFloat(ratio);
        parcel.writeInt(orientation);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    ImageAdapter(Parcel parcel) {
        uri = Uri.CREATOR.createFromParcel(parcel);
        error = Utils.readTypedObject(parcel, Uri.CREATOR);
        type = parcel.readString();
        ratio = parcel.readFloat();
        orientation = parcel.readInt();
    }
    //endregion
}
