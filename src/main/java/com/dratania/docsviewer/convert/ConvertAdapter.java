/*
 * Views file types the app cannot render itself by asking a conversion server for another format,
 * then handing the result to an adapter for that format. load() polls the server with HEAD
 * requests on Executors.NETWORK and reports progress. It maps failed responses to error URIs, and
 * on success builds a SkiaAdapter, TextAdapter or DriveAdapter and chains that adapter's load.
 * Until the inner adapter exists, getters fall back to this adapter's own fields or to
 * DocumentAdapter defaults; after that, they forward to it. Listeners are stored so they can be
 * passed to the inner adapter when it is created. Parceling keeps the inner adapter, so a restored
 * instance skips the network.
 */
package com.dratania.docsviewer.convert;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RecoverySystem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;
import com.dratania.docsviewer.DocsViewer;
import com.dratania.docsviewer.docs.DocumentAdapter;
import com.dratania.docsviewer.drive.DriveAdapter;
import com.dratania.docsviewer.image.SkiaAdapter;
import com.dratania.docsviewer.info.FileInfo;
import com.dratania.docsviewer.text.TextAdapter;
import com.dratania.utils.Executors;
import com.dratania.utils.ExitException;
import com.dratania.utils.HSTSURLConnectionFactory;
import com.dratania.utils.Tasks;
import com.dratania.utils.Utils;
import com.dratania.utils.http.HttpStatus;

import java.net.HttpURLConnection;
import java.net.URL;

public final class ConvertAdapter extends DocumentAdapter {

  public static final Parcelable.Creator<ConvertAdapter> CREATOR = new Parcelable.Creator<ConvertAdapter>() {

    private ConvertAdapter createConvert(Parcel in) {
      return new ConvertAdapter(in);
    }

    @Override
    public ConvertAdapter createFromParcel(Parcel source) {
      return createConvert(source);
    }

    @Override
    public ConvertAdapter[] newArray(int size) {
      return new ConvertAdapter[size];
    }
  };

  private final Uri uri;
  @Nullable
  private final String type;
  /**
   * Its token is passed to the load task and checked on every polling pass; close() cancels it.
   */
  private final CancellationTokenSource cancellation = new CancellationTokenSource();

  /**
   * Null until a conversion succeeds, unless it is restored from a parcel.
   */
  private DocumentAdapter adapter;
  private Uri error;
  private Task<Void> load;

  private RecoverySystem.ProgressListener onProgressListener;
  private Runnable onPageChangedListener;

  /**
   * Reads in writeToParcel's order: uri, inner adapter, type. The error is not saved, so a
   * restored instance starts without one.
   */
  private ConvertAdapter(Parcel in) {
    uri = Uri.CREATOR.createFromParcel(in);
    adapter = in.readParcelable(DocumentAdapter.class.getClassLoader());
    type = in.readString();
  }

  public ConvertAdapter(FileInfo info) {
    // type holds the conversion target, not the file's own type; for example, image/heic gives
    // image/jpeg. uri is the file's upload URI.
    type = getConversion(info);
    uri = info.getUpload();
  }

  /**
   * Needs both an upload URI and a known target type.
   */
  public static boolean canOpen(FileInfo info) {
    return info.getUpload() != null && getConversion(info) != null;
  }

  // Target type the server converts the given file type into
  @Nullable
  private static String getConversion(FileInfo info) {
    switch (info.type) {
      case "application/epub+zip":
      case "application/vnd.lotus-wordpro":
      case "application/vnd.ms-works":
      case "application/vnd.visio":
      case "application/vnd.oasis.opendocument.graphics":
      case "application/vnd.stardivision.draw":
      case "application/vnd.sun.xml.draw":
      case "application/x-abiword":
      case "application/x-latex":
      case "application/x-ms-reader":
      case "application/x-iwork-keynote-sffkey":
      case "application/x-iwork-numbers-sffnumbers":
      case "application/x-iwork-pages-sffpages":
      case "application/x-fictionbook+xml":
      case "application/wps-office.dps":
      case "application/wps-office.wps":
      case "image/vnd.djvu":
      case "image/vnd.dxf":
      case "image/vnd.dwg":
      case "image/emf":
      case "image/wmf":
      case "image/x-emf":
      case "image/x-wmf":
      case "image/x-coreldraw":
      case "image/x-skencil":
        return "application/pdf";
      case "application/vnd.ms-excel":
      case "application/vnd.oasis.opendocument.spreadsheet":
      case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
      case "application/vnd.stardivision.calc":
      case "application/vnd.sun.xml.calc":
      case "application/wps-office.et":
        return "text/html";
      case "image/vnd.adobe.photoshop":
      case "image/vnd.ms-dds":
      case "image/x-dds":
      case "image/x-photoshop":
      case "image/x-portable-anymap":
      case "image/x-portable-bitmap":
      case "image/x-portable-graymap":
      case "image/x-portable-pixmap":
      case "image/x-targa":
      case "image/x-tga":
      case "image/x-xcf":
        return "image/png";
      case "image/jp2":
      case "image/jpx":
      case "image/heic":
        return "image/jpeg";
    }
    // Unlisted types get null, which makes canOpen false.
    return null;
  }

  @NonNull
  @Override
  public Task<Void> load() {
    if (load == null) {
      load = Tasks.call(Executors.NETWORK, cancellation.getToken(), () -> {
        // A restored inner adapter skips the network; the continuation below then only runs its
        // load.
        if (this.adapter != null) return null;
        if (error != null) throw ExitException.EXIT;
        // Drops the first two characters of the encoded scheme-specific part; for example,
        // "//abc/def" becomes "abc/def".
        String path = uri.getEncodedSchemeSpecificPart().substring(2);
        // The request URL is the configured base, then "convert", then that path.
        Uri url = Uri.parse(DocsViewer.getSetting("convert_url", "https://convert.example/")).buildUpon()
          .appendPath("convert")
          .appendEncodedPath(path).build();
        // wait counts 202 responses; retry counts consecutive retryable failures and is reset
        // after each 202.
        int wait = 0;
        int retry = 0;
        for (; ; ) {
          // Cancelled, do not waste more time.
          Utils.throwIfCancellationRequested(cancellation.getToken());
          HttpURLConnection connection = HSTSURLConnectionFactory
            .openHSTSConnection(new URL(url.toString()));
          try {
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(60000);
            connection.setDoInput(false);
            connection.setDoOutput(false);
            // The accept header carries the target type, so the server knows which format to
            // produce.
            connection.setRequestProperty("accept", type);
            int responseCode = connection.getResponseCode();
            if (responseCode == 202) {
              // Give up after about a minute of polling
              if (wait++ >= 60) responseCode = 508;
            }
            if (responseCode == 202) {
              // Progress comes from the server's Progress header; see reportProgress.
              reportProgress(connection.getHeaderField("Progress"));
              Thread.sleep(1000);
              retry = 0;
            } else if (HttpStatus.isSuccessful(responseCode)) {
              String location = connection.getHeaderField("content-location");
              // Without a content-location header, the connection's own URL is used as the
              // location of the converted file.
              if (location == null) location = connection.getURL().toString();
              return Uri.parse(location);
            } else if (HttpStatus.isRetryable(responseCode) &&
              ++retry <= 3 && Utils.expBackoff(retry)) {
              // Just continue
            } else {
              switch (responseCode) {
                case 404:
                  error = DocsViewer.E_FOUND;
                  break;
                case 406:
                  // fall-through
                case 415:
                  // fall-through
                case 422:
                  error = DocsViewer.E_TYPE;
                  break;
                case 413:
                  error = DocsViewer.E_LARGE;
                  break;
                default:
                  // Unmapped statuses become E_INTERNET when there is no connection, otherwise
                  // E_ERROR.
                  error = !DocsViewer.isConnectedOrConnecting() ? DocsViewer.E_INTERNET : DocsViewer.E_ERROR;
                  break;
              }
              throw ExitException.EXIT;
            }
          } finally {
            // Runs on every pass, including return and throw, so each polling connection is
            // released.
            connection.disconnect();
          }
        }
      }).continueWithTask(task -> {
        if (task.isSuccessful()) {
          if (this.adapter == null) {
            // Picks the inner adapter by the target type's prefix; anything that is not an image
            // or text, such as PDF, goes to DriveAdapter.
            if (type.startsWith("image/")) {
              this.adapter = new SkiaAdapter(task.getResult(), type);
            } else if (type.startsWith("text/")) {
              this.adapter = new TextAdapter(task.getResult(), type);
            } else {
              this.adapter = new DriveAdapter(task.getResult(), type);
            }
            // Hands over listeners that were set before the inner adapter existed.
            this.adapter.setOnPageChangedListener(onPageChangedListener);
            this.adapter.setOnProgressListener(onProgressListener);
          }
          // The returned task is the inner adapter's load, so load() finishes only once the
          // converted document is loaded.
          return this.adapter.load();
        } else {
          Exception e = Utils.assertNonNull(task.getException());
          // Failures with no mapped error, such as cancellation or connection exceptions, get
          // E_ERROR; an error already set by the loop is kept.
          if (error == null) error = DocsViewer.E_ERROR;
          return Tasks.forException(e);
        }
      });
    }
    return load;
  }

  @Override
  public void close() {
    DocumentAdapter adapter = this.adapter;
    if (adapter != null) adapter.close();
    onPageChangedListener = null;
    onProgressListener = null;
    cancellation.cancel();
  }

  @Override
  public void setOnProgressListener(RecoverySystem.ProgressListener onProgressListener) {
    // Forwards to the inner adapter if present and stores the listener for one created later.
    DocumentAdapter adapter = this.adapter;
    if (adapter != null) adapter.setOnProgressListener(onProgressListener);
    this.onProgressListener = onProgressListener;
  }

  /**
   * Expects "%" followed by digits: "%42" reports 42 and "%7x" reports 7. "%150" is capped at 99,
   * so a poll never reports completion. "%0", "%" and text without a leading "%" report nothing.
   */
  private void reportProgress(@Nullable String progress) {
    final int len;
    // len is 0 for strings of length 0 or 1, so a lone "%" is ignored.
    if (progress != null && (len = progress.length() > 1 ? progress.length() : 0) > 0 &&
      progress.charAt(0) == '%') {
      int p = 0;
      for (int i = 1; i < len; i++) {
        char c = progress.charAt(i);
        if ('0' <= c && c <= '9') p = p * 10 + (c - '0');
        else break;
      }
      if (p > 0) {
        RecoverySystem.ProgressListener onProgressListener = this.onProgressListener;
        if (onProgressListener != null) onProgressListener.onProgress(p < 100 ? p : 99);
      }
    }
  }

  @Override
  public int getPageCount() {
    DocumentAdapter adapter = this.adapter;
    // This and the getters below forward to the inner adapter once it exists, and otherwise use
    // this adapter's own state or DocumentAdapter's defaults.
    return adapter != null ? adapter.getPageCount() : super.getPageCount();
  }

  @Override
  public int getPage() {
    DocumentAdapter adapter = this.adapter;
    return adapter != null ? adapter.getPage() : super.getPage();
  }

  @Override
  public void setPage(int page) {
    DocumentAdapter adapter = this.adapter;
    // Page changes before the conversion finishes are ignored.
    if (adapter != null) adapter.setPage(page);
  }

  @Override
  public void setOnPageChangedListener(Runnable onPageChangedListener) {
    DocumentAdapter adapter = this.adapter;
    if (adapter != null) adapter.setOnPageChangedListener(onPageChangedListener);
    this.onPageChangedListener = onPageChangedListener;
  }

  @Nullable
  @Override
  public String getType() {
    DocumentAdapter adapter = this.adapter;
    // Before conversion this reports the target type, not the source file's type.
    return adapter != null ? adapter.getType() : type;
  }

  @Override
  public Uri getUri() {
    DocumentAdapter adapter = this.adapter;
    return adapter != null ? adapter.getUri() : uri;
  }

  @Nullable
  @Override
  public Uri getError() {
    DocumentAdapter adapter = this.adapter;
    // Once the inner adapter exists, its error replaces this adapter's own.
    return adapter != null ? adapter.getError() : error;
  }

  @Nullable
  @Override
  public Uri getPdf() {
    DocumentAdapter adapter = this.adapter;
    return adapter != null ? adapter.getPdf() : super.getPdf();
  }

  @Nullable
  @Override
  public Uri getSave() {
    DocumentAdapter adapter = this.adapter;
    return adapter != null ? adapter.getSave() : super.getSave();
  }

  @Override
  public boolean hasText() {
    DocumentAdapter adapter = this.adapter;
    return adapter != null ? adapter.hasText() : super.hasText();
  }

  @NonNull
  @Override
  public Task<CharSequence> getText(int page) {
    DocumentAdapter adapter = this.adapter;
    return adapter != null ? adapter.getText(page) : super.getText(page);
  }

  @Override
  public int getOrientation() {
    DocumentAdapter adapter = this.adapter;
    return adapter != null ? adapter.getOrientation() : super.getOrientation();
  }

  @Override
  public float getRatio() {
    DocumentAdapter adapter = this.adapter;
    return adapter != null ? adapter.getRatio() : super.getRatio();
  }

  @Override
  public float getRatio(int index) {
    DocumentAdapter adapter = this.adapter;
    return adapter != null ? adapter.getRatio(index) : super.getRatio(index);
  }

  @NonNull
  @Override
  public Task<Bitmap> getBitmap(final int index, final int width, final CancellationToken ct) {
    DocumentAdapter adapter = this.adapter;
    return adapter != null ? adapter.getBitmap(index, width, ct) :
      super.getBitmap(index, width, ct);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    uri.writeToParcel(dest, flags);
    // Writes the inner adapter itself, so a restored instance can skip the conversion.
    dest.writeParcelable(adapter, flags);
    dest.writeString(type);
  }
}
