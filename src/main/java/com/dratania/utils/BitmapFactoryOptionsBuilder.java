package com.dratania.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

/**
 * Builds the options of a decode: the bounds are read first, then the sample size is chosen for
 * the width asked and raised until the bitmap fits the GL limits.
 */
public final class BitmapFactoryOptionsBuilder {
    public final BitmapFactory.Options options = new BitmapFactory.Options();

    /**
     * Reads the bounds and rewinds the stream, which must support mark.
     */
    public BitmapFactoryOptionsBuilder justDecodeBounds(InputStream stream) throws IOException {
        options.inJustDecodeBounds = true;
        stream.mark(Integer.MAX_VALUE);
        BitmapFactory.decodeStream(stream, null, options);
        stream.reset();
        options.inJustDecodeBounds = false;
        return checkBounds();
    }

    /**
     * Reads the bounds; the descriptor's position is left as it was.
     */
    public BitmapFactoryOptionsBuilder justDecodeBounds(FileDescriptor fd) throws IOException {
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, options);
        options.inJustDecodeBounds = false;
        return checkBounds();
    }

    private BitmapFactoryOptionsBuilder checkBounds() throws IOException {
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("BitmapFactory bounds decode failed");
        }
        return this;
    }

    /**
     * Decodes to the width asked (never wider than the picture): the largest power-of-two sample
     * that keeps at least that width, then a density scale down to it.
     */
    public BitmapFactoryOptionsBuilder forWidth(int width) {
        return scaleTo(Math.min(width, options.outWidth));
    }

    /**
     * Shrinks the decoded size, keeping its ratio, until it fits the GL limits.
     */
    public BitmapFactoryOptionsBuilder limitDims() {
        int width = options.inScaled && options.inDensity > 0
                ? Math.round((float) options.outWidth / options.inSampleSize * options.inTargetDensity / options.inDensity)
                : options.outWidth / Math.max(1, options.inSampleSize);
        int height = Math.round((float) width * options.outHeight / options.outWidth);
        return scaleTo(limitDims(width, height).x);
    }

    private BitmapFactoryOptionsBuilder scaleTo(int width) {
        int sampleSize = 1;
        while (width > 0 && options.outWidth / (sampleSize * 2) >= width) sampleSize *= 2;
        options.inSampleSize = sampleSize;
        int sampled = options.outWidth / sampleSize;
        options.inScaled = width > 0 && sampled > width;
        options.inDensity = options.inScaled ? sampled : 0;
        options.inTargetDensity = options.inScaled ? width : 0;
        return this;
    }

    public BitmapFactoryOptionsBuilder defaultSettings() {
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return this;
    }

    /**
     * Scales width and height down, keeping their ratio, until both fit the GL limits.
     */
    public static Point limitDims(int width, int height) {
        double scale = Math.min(1.0, Math.min((double) maxWidth() / width, (double) maxHeight() / height));
        return new Point(Math.max(1, (int) Math.round(width * scale)), Math.max(1, (int) Math.round(height * scale)));
    }

    private static int maxWidth() {
        return Math.min(GLConstants.MAX_TEXTURE_SIZE, GLConstants.MAX_VIEWPORT_DIMS.x);
    }

    private static int maxHeight() {
        return Math.min(GLConstants.MAX_TEXTURE_SIZE, GLConstants.MAX_VIEWPORT_DIMS.y);
    }
}
