/*
 * Wraps two native image decoders behind MIME-type checks. The static initializer tries once to
 * load the native libraries and remembers the result in available, so hasHandler answers false for
 * every type when loading failed. load reads the whole descriptor into a ByteBuffer, sends it to
 * the stbi or raw decoder by MIME type, and turns a null result into an IOException. Both native
 * methods are static synchronized, so they share the class lock and at most one native decode runs
 * at a time.
 */
package com.dratania.docsviewer.image;

import android.content.res.AssetFileDescriptor;

import androidx.annotation.NonNull;

import com.dratania.docsviewer.DocsViewer;
import com.dratania.utils.Utils;

import java.io.IOException;
import java.nio.ByteBuffer;

final class BitmapLib {
    private static final boolean available;

    static {
        // Throwable is caught rather than Exception because a failed native load raises an Error
        // such as UnsatisfiedLinkError.
        boolean loaded;
        try {
            DocsViewer.loadLibrary("native", "c++_shared", "libraw");
            loaded = true;
        } catch (Throwable ignored) {
            loaded = false;
        }
        available = loaded;
    }

    /**
     * Decided by MIME type, by exact and case-sensitive match, while the library is loaded.
     */
    static boolean hasHandler(@NonNull String mime) {
        return available && (isStbi(mime) ||
                isRaw(mime));
    }

    /**
     * Any type that is not an stbi type goes to the raw decoder, so callers must first check
     * hasHandler to avoid sending an unsupported type there.
     */
    static byte[] load(@NonNull AssetFileDescriptor fd, @NonNull String mime)
            throws IOException {
        ByteBuffer buffer = Utils.toByteBuffer(fd);

        byte[] decoded;
        if (isStbi(mime)) {
            decoded = loadStbi(buffer);
        } else {
            decoded = loadRaw(buffer);
        }

        // The native decoders signal failure by returning null, which reaches BitmapAdapter.load
        // as an IOException and becomes E_ERROR.
        if (decoded == null) {
            throw new IOException();
        }

        return decoded;
    }

    private static native synchronized byte[] loadStbi(ByteBuffer buffer);

    /**
     * Each comparison is exact, so a type in different case or with parameters does not match.
     */
    private static boolean isStbi(@NonNull String mime) {
        return mime.equals("image/vnd.adobe.photoshop") ||
                mime.equals("image/vnd.radiance") ||
                mime.equals("image/x-photoshop") ||
                mime.equals("image/x-targa") ||
                mime.equals("image/x-tga") ||
                mime.equals("image/x-pic");
    }

    private static native synchronized byte[] loadRaw(ByteBuffer buffer);

    private static boolean isRaw(@NonNull String mime) {
        return mime.equals("image/x-adobe-dng") ||
                mime.equals("image/x-canon-cr2") ||
                mime.equals("image/x-canon-crw") ||
                mime.equals("image/x-epson-erf") ||
                mime.equals("image/x-hasselblad-3fr") ||
                mime.equals("image/x-kodak-dcr") ||
                mime.equals("image/x-leaf-mos") ||
                mime.equals("image/x-minolta-mrw") ||
                mime.equals("image/x-fuji-raf") ||
                mime.equals("image/x-leica-rwl") ||
                mime.equals("image/x-nikon-nef") ||
                mime.equals("image/x-nikon-nrw") ||
                mime.equals("image/x-olympus-orf") ||
                mime.equals("image/x-panasonic-rw2") ||
                mime.equals("image/x-pentax-pef") ||
                mime.equals("image/x-samsung-srw") ||
                mime.equals("image/x-sigma-x3f") ||
                mime.equals("image/x-sony-arw");
    }
}
