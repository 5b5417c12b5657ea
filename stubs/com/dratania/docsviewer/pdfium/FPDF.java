/*
 * Stand-in for the PDFium binding (a native library that is not served): the same calls, handed
 * on to Apache PDFBox. A document is read whole from its descriptor; pages are rendered into an
 * android.graphics.Bitmap pixel by pixel.
 */
package com.dratania.docsviewer.pdfium;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FPDF {
    public static boolean isAvailable() {
        return true;
    }

    public static int GetPageCount(PDDocument document) {
        return document.getNumberOfPages();
    }

    /**
     * Width over height, as the page is shown (its rotation applied).
     */
    public static float GetPageRatio(PDPage page) {
        PDRectangle box = page.getCropBox();
        boolean sideways = page.getRotation() % 180 != 0;
        return sideways ? box.getHeight() / box.getWidth() : box.getWidth() / box.getHeight();
    }

    public static final class Document implements AutoCloseable {
        public final PDDocument pointer;

        public Document(AssetFileDescriptor fd, String password) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (AssetFileDescriptor descriptor = fd; InputStream in = descriptor.createInputStream()) {
                in.transferTo(bytes);
            }
            pointer = Loader.loadPDF(bytes.toByteArray(), password);
        }

        public synchronized Page loadPage(int index) {
            return new Page(this, index);
        }

        @Override
        public synchronized void close() {
            try {
                pointer.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static final class Page implements AutoCloseable {
        public final PDPage pointer;
        private final Document document;
        private final int index;

        Page(Document document, int index) {
            this.document = document;
            this.index = index;
            this.pointer = document.pointer.getPage(index);
        }

        public String getText() throws IOException {
            synchronized (document) {
                PDFTextStripper stripper = new PDFTextStripper();
                stripper.setStartPage(index + 1);
                stripper.setEndPage(index + 1);
                return stripper.getText(document.pointer);
            }
        }

        /**
         * Renders the page to fill the bitmap, on white.
         */
        public void renderBitmap(Bitmap bitmap) throws IOException {
            BufferedImage image;
            synchronized (document) {
                PDRectangle box = pointer.getCropBox();
                float scale = bitmap.getWidth() / (pointer.getRotation() % 180 != 0 ? box.getHeight() : box.getWidth());
                image = new PDFRenderer(document.pointer).renderImage(index, scale, ImageType.RGB);
            }
            int width = Math.min(bitmap.getWidth(), image.getWidth());
            int height = Math.min(bitmap.getHeight(), image.getHeight());
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            bitmap.eraseColor(0xFFFFFFFF);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        }

        @Override
        public void close() {
            // a PDFBox page holds nothing of its own to free
        }
    }

    private FPDF() {
    }
}
