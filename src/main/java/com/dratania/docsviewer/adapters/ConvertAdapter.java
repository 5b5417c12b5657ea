/*
 * Stands in for a document the device cannot display directly. getConversion picks a target MIME
 * type, load() runs the conversion branch of AdapterLoadCallable on the network executor, and the
 * result is continued on the main thread. Until an inner adapter is set, the viewer methods fall
 * back to this object's own uri, type and error, zero pages, a ratio of 1, or the superclass;
 * after that, the calls are passed on to the inner adapter. Listeners are also kept here so the
 * conversion poll can report progress, and close() cancels the shared cancellation so a running
 * poll stops.
 */
package com.dratania.docsviewer.adapters;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RecoverySystem;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.zza;
import com.google.android.gms.tasks.zzb;
import com.google.android.gms.tasks.zzf;
import com.google.android.gms.tasks.zzw;
import com.dratania.docsviewer.DocsViewer;
import com.dratania.docsviewer.FileInfo;
import com.dratania.docsviewer.docs.DocumentAdapter;
import com.dratania.utils.Executors;
import com.dratania.utils.Tasks;
import com.dratania.utils.Utils$$ExternalSyntheticLambda0;

import java.util.concurrent.Executor;

import lombok.NonNull;

public final class ConvertAdapter extends DocumentAdapter {
    public static final Parcelable.Creator<ConvertAdapter> CREATOR = new Parcelable.Creator<ConvertAdapter>() {
        @Override
        public ConvertAdapter createFromParcel(Parcel source) {
            return new ConvertAdapter(source);
        }

        @Override
        public ConvertAdapter[] newArray(int size) {
            return new ConvertAdapter[size];
        }
    };

    /**
     * Its token is passed to Tasks.call in load() and checked before each conversion request;
     * close() cancels it.
     */
    public final zza cancellation = new zza(3);
    @NonNull
    public final FileInfo file;
    @NonNull
    public final Uri uri;
    /**
     * Target MIME type from getConversion, or null for a file with no listed conversion.
     */
    public final String type;

    /**
     * Set by the conversion branch when it fails; once set, later load attempts throw immediately.
     */
    public Uri error;

    /**
     * Inner adapter for the converted document; while it is null, the delegating methods use their
     * fallbacks.
     */
    public DocumentAdapter adapter;
    /**
     * Memoised by load(); it is not parcelled, so a restored instance starts a new load.
     */
    public Task<Void> load;

    public Runnable onPageChangedListener;
    /**
     * Read by the conversion loop to report the server's progress percentage.
     */
    public RecoverySystem.ProgressListener onProgressListener;

    // MIME type the file gets converted to, or null when it can't be converted.
    public static String getConversion(FileInfo file) {
        // For example, "image/heic" gives "image/jpeg", a Photoshop image gives "image/png", an
        // EPUB gives "application/pdf", an xlsx spreadsheet gives "text/html", and any unlisted
        // type gives null.
        switch (file.type) {
            case "image/x-tga":
            case "image/x-targa":
            case "image/x-xcf":
            case "image/x-portable-anymap":
            case "image/x-portable-bitmap":
            case "image/x-portable-graymap":
            case "image/x-portable-pixmap":
            case "image/vnd.adobe.photoshop":
            case "image/x-photoshop":
            case "image/vnd.ms-dds":
            case "image/x-dds":
                return "image/png";
            case "image/heic":
            case "image/jp2":
            case "image/jpx":
                return "image/jpeg";
            case "image/vnd.djvu":
            case "application/epub+zip":
            case "application/x-fictionbook+xml":
            case "application/x-latex":
            case "application/x-abiword":
            case "application/x-iwork-pages-sffpages":
            case "application/x-iwork-keynote-sffkey":
            case "application/vnd.ms-works":
            case "application/vnd.visio":
            case "application/vnd.visio+xml":
            case "application/vnd.ms-visio.drawing":
            case "application/vnd.lotus-wordpro":
            case "application/wps-office.wps":
            case "application/wps-office.dps":
            case "application/vnd.stardivision.draw":
            case "application/vnd.sun.xml.draw":
            case "application/vnd.oasis.opendocument.graphics":
            case "image/vnd.dwg":
            case "image/vnd.dxf":
            case "image/emf":
            case "image/wmf":
            case "image/x-emf":
            case "image/x-wmf":
            case "image/x-coreldraw":
            case "application/x-ms-reader":
            case "application/x-vnd.corel.draw.document+zip":
            case "image/x-skencil":
                return "application/pdf";
            case "application/vnd.sun.xml.calc":
            case "application/vnd.oasis.opendocument.spreadsheet":
            case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
            case "application/vnd.ms-excel":
            case "application/vnd.stardivision.calc":
            case "application/wps-office.et":
            case "application/x-iwork-numbers-sffnumbers":
                return "text/html";
            default:
                return null;
        }
    }

    public ConvertAdapter(@NonNull FileInfo file) {
        this.file = file;
        // The upload location; the conversion loop turns its scheme-specific part into the convert
        // request path.
        uri = file.getUpload();
        type = getConversion(file);
    }

    /**
     * Reads the fields in the order writeToParcel writes them: file, uri, type, then the inner
     * adapter. error, load and the listeners are not restored, so an instance restored after
     * conversion skips the request, while one restored before conversion converts again.
     */
    private ConvertAdapter(Parcel source) {
        file = FileInfo.CREATOR.createFromParcel(source);
        uri = Uri.CREATOR.createFromParcel(source);
        type = source.readString();
        adapter = source.readParcelable(DocumentAdapter.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        file.writeToParcel(dest, flags);
        uri.writeToParcel(dest, flags);
        dest.writeString(type);
        dest.writeParcelable(adapter, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void close() {
        // Closes the inner adapter, drops both listeners so they receive no further callbacks, and
        // cancels the token so a conversion that is still polling stops at its next check.
        if (adapter != null)
            adapter.close();
        onPageChangedListener = null;
        onProgressListener = null;
        cancellation.cancel();
    }

    @NonNull
    @Override
    public Uri getUri() {
        // After conversion this returns the inner adapter's Uri; before conversion, the upload
        // Uri.
        return adapter != null ? adapter.getUri() : uri;
    }

    @Override
    public String getType() {
        return adapter != null ? adapter.getType() : type;
    }

    @Override
    public Uri getError() {
        return adapter != null ? adapter.getError() : error;
    }

    @Override
    public Uri getPdf() {
        // No PDF or save target exists until conversion has produced an inner adapter.
        return adapter != null ? adapter.getPdf() : null;
    }

    @Override
    public Uri getSave() {
        return adapter != null ? adapter.getSave() : null;
    }

    @Override
    public Intent getSend() {
        // Always shares the original file's data and type, never the converted document.
        return DocsViewer.createSendIntent(file.data, file.type);
    }

    @NonNull
    @Override
    public Task<Void> load() {
        // Built only once, so repeated calls return the same task, even after a failure.
        if (load == null) {
            // Conversion runs on the network executor; its result is continued on the main thread.
            Utils$$ExternalSyntheticLambda0 continuation = new Utils$$ExternalSyntheticLambda0(this);
            // AdapterLoadCallable(this) takes the conversion branch; the continuation is built
            // around this adapter and runs on the main thread.
            zzw converted = (zzw) Tasks.call(Executors.NETWORK, (zzb) cancellation.zza,
                    new AdapterLoadCallable(this));
            Executor executor = TaskExecutors.MAIN_THREAD;
            zzw<Void> result = new zzw<>();
            converted.zzb.zza(new zzf<>(executor, continuation, result));
            converted.zzi();
            load = result;
        }
        return load;
    }

    @Override
    public boolean hasText() {
        return adapter != null ? adapter.hasText() : false;
    }

    @Override
    public float getRatio() {
        // Reports a ratio of 1, and elsewhere zero pages, while conversion is still pending.
        return adapter != null ? adapter.getRatio() : 1f;
    }

    @Override
    public float getRatio(int index) {
        return adapter != null ? adapter.getRatio(index) : super.getRatio(index);
    }

    @Override
    public int getPageCount() {
        return adapter != null ? adapter.getPageCount() : 0;
    }

    @Override
    public void setPage(int page) {
        if (adapter != null)
            adapter.setPage(page);
    }

    @Override
    public int getPage() {
        return adapter != null ? adapter.getPage() : 0;
    }

    @Override
    public int getOrientation() {
        return adapter != null ? adapter.getOrientation() : 0;
    }

    @NonNull
    @Override
    public Task<Bitmap> getBitmap(int width, int height, CancellationToken cancellationToken) {
        return adapter != null ? adapter.getBitmap(width, height, cancellationToken) : super.getBitmap(width, height, cancellationToken);
    }

    @Override
    public Task<CharSequence> getText(int flags) {
        return adapter != null ? adapter.getText(flags) : super.getText(flags);
    }

    @Override
    public void setOnProgressListener(RecoverySystem.ProgressListener listener) {
        // Forwarded to the inner adapter when one exists, and also kept here, where the conversion
        // loop reads it.
        if (adapter != null)
            adapter.setOnProgressListener(listener);
        onProgressListener = listener;
    }

    @Override
    public void setOnPageChangedListener(Runnable listener) {
        // Forwarded the same way as the progress listener and also kept in onPageChangedListener.
        if (adapter != null)
            adapter.setOnPageChangedListener(listener);
        onPageChangedListener = listener;
    }
}
