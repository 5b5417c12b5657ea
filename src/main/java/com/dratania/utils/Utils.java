/*
 * Static helpers shared by the app: task listeners that send unexpected failures to Crashlytics,
 * exponential backoff for retries, reads of optional cursor columns, a JsonReader-to-org.json
 * converter, null-marked Parcel objects, and stream and buffer copying. Both failure listeners go
 * through report, which drops cancellations and ExitException, so throwIfCancellationRequested and
 * ExitException.EXIT end a task without a report.
 */
package com.dratania.utils;

import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.dratania.docsviewer.docs.DocumentImageHolder;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import io.github.ncruces.utils.ByteBufferOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.CancellationException;

public final class Utils {

    /**
     * A failure listener that reports what is neither a cancellation, an exit whose reason is kept
     * elsewhere, nor of the expected class.
     */
    public static OnFailureListener Task_onFailure(@NonNull Class<? extends Exception> expected) {
        // isInstance also skips subclasses of the expected class.
        return e -> {
            if (!expected.isInstance(e)) report(e);
        };
    }

    /**
     * A failure listener for a page's render: the page may ask again, and an unexpected failure
     * is reported.
     */
    public static OnFailureListener Task_onFailure(@NonNull DocumentImageHolder holder) {
        return e -> {
            // The width is reset before the class check, so every failure, expected or not, clears
            // it.
            holder.nextWidth = 0;
            if (!(e instanceof IOException)) report(e);
        };
    }

    private static void report(Exception e) {
        // These mean the task was stopped on purpose or its reason is kept elsewhere, so nothing
        // is logged.
        if (e instanceof CancellationException || e instanceof ExitException) return;
        Crashlytics.log(Log.WARN, "Task", "Task failed");
        Crashlytics.logException(e);
    }

    /**
     * A success listener that passes on only a result that is there.
     */
    public static <T> OnSuccessListener<T> Task_onSuccess(@NonNull OnSuccessListener<T> listener) {
        return result -> {
            // A task that completes with null never reaches the listener.
            if (result != null) listener.onSuccess(result);
        };
    }

    public static <T> T assertNonNull(@Nullable T value) {
        if (value == null) throw new NullPointerException();
        return value;
    }

    public static void copy(@NonNull InputStream in, @NonNull OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Reads 8192-byte chunks until read returns -1; neither stream is closed here.
        for (int n; (n = in.read(buffer)) >= 0; ) out.write(buffer, 0, n);
    }

    /**
     * Waits before retry number attempt; false when the wait was interrupted.
     */
    public static boolean expBackoff(int attempt) {
        try {
            Thread.sleep(expBackoffDelay(attempt));
            return true;
        } catch (InterruptedException e) {
            // Sleep clears the interrupt flag, so it is set again for callers that check it, such
            // as work stopped through CancellationTokenInterrupter.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * The wait before retry number attempt, doubling each time: 500 ms, 1 s, 2 s, …
     */
    public static long expBackoffDelay(int attempt) {
        // The attempt is clamped to 0..10 before shifting: attempt 1 gives 250 << 1 = 500 ms,
        // attempt 0 or below gives 250 ms, and attempt 10 or above gives 256,000 ms.
        return 250L << Math.max(0, Math.min(attempt, 10));
    }

    /**
     * Whether the descriptor is a whole regular file, which decoders can read directly.
     */
    public static boolean isFile(@NonNull AssetFileDescriptor afd) {
        // Offset 0 with no declared length means the descriptor spans the whole file; getStatSize
        // returns -1 for a descriptor that is not a file, such as a pipe.
        return afd.getStartOffset() == 0
                && afd.getDeclaredLength() == AssetFileDescriptor.UNKNOWN_LENGTH
                && afd.getParcelFileDescriptor().getStatSize() >= 0;
    }

    public static boolean isNullOrEmpty(@Nullable CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static void requireNonNullOrEmpty(@Nullable CharSequence str) {
        if (isNullOrEmpty(str)) throw new IllegalArgumentException("null or empty");
    }

    /**
     * Reads the next JSON object of the reader, nested values included.
     */
    public static @NonNull JSONObject nextObject(@NonNull JsonReader reader) throws IOException {
        try {
            // A top-level value that is not an object fails the cast. That failure, like any
            // JSONException, becomes an IOException, the reader's own failure type.
            return (JSONObject) nextValue(reader);
        } catch (JSONException | ClassCastException e) {
            throw new IOException(e);
        }
    }

    private static Object nextValue(JsonReader reader) throws IOException, JSONException {
        switch (reader.peek()) {
            case BEGIN_OBJECT:
                JSONObject object = new JSONObject();
                reader.beginObject();
                while (reader.hasNext()) object.put(reader.nextName(), nextValue(reader));
                reader.endObject();
                return object;
            case BEGIN_ARRAY:
                JSONArray array = new JSONArray();
                reader.beginArray();
                while (reader.hasNext()) array.put(nextValue(reader));
                reader.endArray();
                return array;
            case BOOLEAN:
                return reader.nextBoolean();
            case NULL:
                reader.nextNull();
                // JSONObject.NULL is used rather than null because put with a null value would
                // remove the key.
                return JSONObject.NULL;
            case NUMBER:
                // The number is read as text so that its form decides its type: 42 becomes Long
                // 42, while 1.5, 1e3 and integers beyond long range fall back to Double.
                String number = reader.nextString();
                try {
                    return Long.parseLong(number);
                } catch (NumberFormatException e) {
                    return Double.parseDouble(number);
                }
            default:
                return reader.nextString();
        }
    }

    public static int optInt(@NonNull Cursor cursor, @NonNull String column, int value) {
        int index = cursor.getColumnIndex(column);
        // A missing column (index -1) or an SQL NULL gives the default, which getInt alone could
        // not tell apart from a stored 0.
        return index < 0 || cursor.isNull(index) ? value : cursor.getInt(index);
    }

    public static long optLong(@NonNull Cursor cursor, @NonNull String column, long value) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? value : cursor.getLong(index);
    }

    public static @Nullable String optString(@NonNull Cursor cursor, @NonNull String column) {
        return optString(cursor, column, null);
    }

    public static String optString(@NonNull Cursor cursor, @NonNull String column, String value) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? value : cursor.getString(index);
    }

    /**
     * Fills the buffer as far as the stream goes, and returns the bytes read.
     */
    public static int read(@NonNull InputStream in, @NonNull byte[] buffer) throws IOException {
        int total = 0;
        // Keeps reading after short reads and stops when the buffer is full or the stream ends: a
        // 10-byte buffer over a stream that yields 4 bytes, then 3, then ends returns 7.
        for (int n; total < buffer.length && (n = in.read(buffer, total, buffer.length - total)) >= 0; ) {
            total += n;
        }
        return total;
    }

    public static @Nullable <T> T readTypedObject(@NonNull Parcel in, @NonNull Parcelable.Creator<T> creator) {
        // The leading int is the presence flag that writeTypedObject writes, so both sides must
        // use these helpers in the same order.
        return in.readInt() != 0 ? creator.createFromParcel(in) : null;
    }

    public static <T extends Parcelable> void writeTypedObject(@Nullable T value, @NonNull Parcel out, int flags) {
        if (value != null) {
            out.writeInt(1);
            value.writeToParcel(out, flags);
        } else {
            out.writeInt(0);
        }
    }

    public static void throwIfCancellationRequested(@NonNull CancellationToken token) {
        // CancellationException is the type that report skips, so a cancelled task is not logged.
        if (token.isCancellationRequested()) throw new CancellationException();
    }

    /**
     * Reads the whole of the descriptor's content into a buffer.
     */
    public static @NonNull ByteBuffer toByteBuffer(@NonNull AssetFileDescriptor afd) throws IOException {
        // A known length presizes the buffer. When getLength returns UNKNOWN_LENGTH (-1), the
        // constructor without a size is used instead.
        long length = afd.getLength();
        try (InputStream in = afd.createInputStream();
             ByteBufferOutputStream out = length >= 0
                     ? new ByteBufferOutputStream((int) length) : new ByteBufferOutputStream()) {
            copy(in, out);
            return out.toByteBuffer();
        }
    }

    public static @NonNull String toHex(@NonNull byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // Gives two lowercase digits per byte, high nibble first; masking with 0xF drops sign
        // extension, so byte -1 gives ff and byte 10 gives 0a.
        for (byte b : bytes) sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        return sb.toString();
    }

    private Utils() {
    }
}
