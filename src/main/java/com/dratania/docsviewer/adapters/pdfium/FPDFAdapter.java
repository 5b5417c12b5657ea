/*
 * Adapts a PDF opened through FPDF to the DocumentAdapter interface. load() opens the document
 * once on the serial executor, records the page count and builds per-page ratios. getBitmap and
 * getText run on that same executor and yield null while no document is open. Parcelling keeps
 * uri, password, page, page count and error but drops document, load task and listener, so a
 * restored adapter needs load() again before rendering or text.
 */
package com.dratania.docsviewer.adapters.pdfium;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.dratania.docsviewer.FileInfo;
import com.dratania.docsviewer.docs.DocumentAdapter;
import com.dratania.docsviewer.docs.DocumentRatios;
import com.dratania.utils.Executors;
import com.dratania.utils.Tasks;
import com.dratania.utils.Utils;

import java.io.IOException;

public final class FPDFAdapter extends DocumentAdapter {

    public static final Parcelable.Creator<FPDFAdapter> CREATOR = new Parcelable.Creator<FPDFAdapter>() {
        @Override
        public FPDFAdapter createFromParcel(Parcel src) {
            return new FPDFAdapter(src);
        }

        @Override
        public FPDFAdapter[] newArray(int size) {
            return new FPDFAdapter[size];
        }
    };

    public final Uri uri;
    public final String password;
    public int page;
    public int pageCount;
    public Uri error;

    public DocumentRatios ratios = DocumentRatios.EMPTY;

    public FPDF.Document document; // transient
    public Task<Void> load; // transient
    public Runnable onPageChangedListener; // transient

    public FPDFAdapter(FileInfo fi) {
        this.uri = getPdfUri(fi);
        this.password = fi.password;
    }

    private FPDFAdapter(Parcel src) {
        this.uri = Uri.CREATOR.createFromParcel(src);
        this.password = src.readString();
        this.page = src.readInt();
        this.pageCount = src.readInt();
        this.error = Utils.readTypedObject(src, Uri.CREATOR);

        // Sized from the restored page count, which is 0 if the adapter was parcelled before
        // loading.
        this.ratios = new DocumentRatios(this.pageCount);
    }

    public static Uri getPdfUri(final FileInfo fi) {
        final String s = fi.getScheme();
        final String t = fi.type;
        // Content and file URIs already typed as PDF are used as they are; any other source takes
        // its location from fi.getSave for the PDF type.
        if (("content".equals(s) || "file".equals(s)) && "application/pdf".equals(t))
            return fi.data; else return fi.getSave("application/pdf");
    }

    @Override
    public void close() {
        try {
            final FPDF.Document doc = document;
            // Fields are cleared before the document is closed in the finally block, so the
            // adapter drops its references even if close throws; that IOException is then ignored.
            try {
                load = null;
                document = null;
                onPageChangedListener = null;
            } finally {
                if (doc != null) doc.close();
            }
        } catch (IOException e) {}
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public Task<Bitmap> getBitmap(final int index, final int width, final CancellationToken ct) {
        return Tasks.call(Executors.SERIAL, ct, () -> {
            if (document == null) return null;
            // Height follows from width and the page ratio: width 1000 with ratio 0.75 gives
            // round(1333.33) = 1333.
            return document.renderBitmap(index, width, Math.round(width / ratios.getRatio(index)));
        });
    }

    @Override
    public Uri getError() {
        return error;
    }

    @Override
    public int getPage() {
        return page;
    }

    @Override
    public int getPageCount() {
        return pageCount;
    }

    @Override
    public Uri getPdf() {
        // A password-protected document exposes no PDF Uri.
        return Utils.isNullOrEmpty(password) ? uri : null;
    }

    @Override
    public float getRatio() {
        return ratios.getRatio();
    }

    @Override
    public float getRatio(int index) {
        return ratios.getRatio(index);
    }

    @Override
    public Task<CharSequence> getText(int index) {
        return Tasks.call(Executors.SERIAL, () -> {
            if (document == null) return null;
            return document.requestPage(index).text();
        });
    }

    @Override
    public String getType() {
        return "application/pdf";
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public boolean hasText() {
        return document != null;
    }

    @Override
    public Task<Void> load() {
        // The task is created once and reused, so repeated calls share one open, and a failed task
        // stays failed until close() clears it.
        if (load == null) load = Tasks.call(Executors.SERIAL, () -> {
            document = FPDF.openDocument(uri, password);
            pageCount = document.getPageCount();
            // A document with zero pages fails the load task.
            if (!(pageCount > 0)) throw new IOException();
            ratios = new DocumentRatios(pageCount);
            return null;
        });
        return load;
    }

    @Override
    public void setOnPageChangedListener(Runnable onPageChangedListener) {
        this.onPageChangedListener = onPageChangedListener;
    }

    @Override
    public void setPage(int page) {
        // Clamps into range: with 10 pages, 12 becomes 9 and -3 becomes 0; with 0 pages the result
        // is 0. The listener runs only when the page actually changes.
        if (page >= pageCount) page = pageCount - 1;
        if (page < 0) page = 0;
        if (this.page != page) {
            this.page = page;

            if (onPageChangedListener != null) onPageChangedListener.run();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in the Parcel constructor.
        uri.writeToParcel(dest, flags);
        dest.writeString(password);
        dest.writeInt(page);
        dest.writeInt(pageCount);
        Utils.writeTypedObject(error, dest, flags);
    }
}
