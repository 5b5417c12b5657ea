/*
 * Shows a comic book zip archive page by page. load() opens the URI through the content resolver,
 * builds a ComicZip from the descriptor and clamps the current page to the archive's page count.
 * getBitmap() decodes single pages, and records each page's aspect ratio as it goes. Both run on
 * Executors.SERIAL and share the archive, page count and error fields. A failed load stores an
 * error URI, and later loads stop at once while it is set. close() drops the cached load task and
 * the archive, so the next load() reopens the file. Parceling keeps uri, type, page, page count
 * and error.
 */
package com.dratania.docsviewer.comic;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.dratania.docsviewer.DocsViewer;
import com.dratania.docsviewer.docs.DocumentAdapter;
import com.dratania.docsviewer.docs.DocumentRatios;
import com.dratania.docsviewer.info.FileInfo;
import com.dratania.utils.BitmapFactoryOptionsBuilder;
import com.dratania.utils.Executors;
import com.dratania.utils.ExitException;
import com.dratania.utils.Tasks;
import com.dratania.utils.Utils;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CancellationException;

public final class ComicAdapter extends DocumentAdapter {

  /**
   * Rebuilds an adapter through the private Parcel constructor.
   */
  public static final Parcelable.Creator<ComicAdapter> CREATOR = new Parcelable.Creator<ComicAdapter>() {

    private ComicAdapter createComic(Parcel in) {
      return new ComicAdapter(in);
    }

    @Override
    public ComicAdapter createFromParcel(Parcel source) {
      return createComic(source);
    }

    @Override
    public ComicAdapter[] newArray(int size) {
      return new ComicAdapter[size];
    }
  };

  private final Uri uri;
  @Nullable
  private final String type;
  /**
   * Starts as EMPTY; load replaces it whenever its length differs from the archive's page count,
   * so ratios survive a close and reload of the same archive.
   */
  private DocumentRatios ratios = DocumentRatios.EMPTY;

  private int page;
  private int pageCount;
  /**
   * Non-null after a failed load; while set, every later load task exits without touching the
   * file.
   */
  private Uri error;

  @Override
  public Uri getUri() {
    return uri;
  }

  @Nullable
  @Override
  public String getType() {
    return type;
  }

  @Override
  public int getPage() {
    return page;
  }

  @Override
  public int getPageCount() {
    return pageCount;
  }

  @Nullable
  @Override
  public Uri getError() {
    return error;
  }

  private Runnable onPageChangedListener;

  @Override
  public void setOnPageChangedListener(Runnable onPageChangedListener) {
    this.onPageChangedListener = onPageChangedListener;
  }

  /**
   * Cached load task; it stays set until close() clears it, so repeated load() calls share one
   * attempt.
   */
  private Task<Void> load;
  private ComicZip archive;

  /**
   * Reads in the same order that writeToParcel writes: uri, type, page, page count, error.
   * Ratios restart empty at page count entries.
   */
  private ComicAdapter(Parcel in) {
    uri = Uri.CREATOR.createFromParcel(in);
    type = in.readString();
    page = in.readInt();
    pageCount = in.readInt();
    error = Utils.readTypedObject(in, Uri.CREATOR);
    ratios = new DocumentRatios(pageCount);
  }

  /**
   * A fresh adapter starts at page 0 with page count 0 and no error.
   */
  public ComicAdapter(FileInfo info) {
    uri = info.data;
    type = info.type;
  }

  /**
   * Only the comic zip MIME type with a content or file URI is accepted.
   */
  public static boolean canOpen(FileInfo info) {
    final String scheme = info.data.getScheme();
    return "application/vnd.comicbook+zip".equals(info.type) &&
      ("content".equals(scheme) || "file".equals(scheme));
  }

  @NonNull
  @Override
  public Task<Void> load() {
    if (load == null) {
      load = Tasks.call(Executors.SERIAL, () -> {
        // A recorded error ends the task at once, so a file that failed is not opened again on
        // every call.
        if (error != null) throw ExitException.EXIT;
        try {
          AssetFileDescriptor fd = DocsViewer.getContext().getContentResolver()
            .openAssetFileDescriptor(uri, "r");
          // A null descriptor is treated like a missing file and maps to E_FOUND below.
          if (fd == null) throw new FileNotFoundException();
          archive = new ComicZip(fd);
          pageCount = archive.pages.length;
          // An archive with no pages counts as an I/O failure and maps to E_ERROR.
          if (pageCount <= 0) throw new IOException();
          if (pageCount != ratios.ratios.length) ratios = new DocumentRatios(pageCount);
          // Clamps a restored page to the archive; for example, page 20 with 15 pages becomes 14.
          if (page >= pageCount) page = pageCount - 1;
          if (page < 0) page = 0;
          error = null;
          return null;
        } catch (IOException | SecurityException e) {
          // Missing files get E_FOUND; other I/O or permission failures get E_ERROR, while
          // unexpected exceptions are logged first.
          error = e instanceof FileNotFoundException ? DocsViewer.E_FOUND : DocsViewer.E_ERROR;
        } catch (Exception e) {
          Crashlytics.log(Log.ERROR, "ComicAdapter", "Load failed");
          Crashlytics.logException(e);
          error = DocsViewer.E_ERROR;
        }
        // Every failure path ends here, so the task fails with ExitException.EXIT and error holds
        // the reason.
        throw ExitException.EXIT;
      });
    }
    return load;
  }

  @Override
  public void close() {
    try {
      // Keeps the archive in a local so the fields are cleared first and the archive is still
      // closed in the finally block; an IOException from closing is dropped.
      ComicZip local = archive;
      try {
        load = null;
        archive = null;
        onPageChangedListener = null;
      } finally {
        if (local != null) local.close();
      }
    } catch (IOException e) {
      // Ignore
    }
  }

  @Override
  public void setPage(int page) {
    // Clamps into range; before load, page count 0 gives -1 and then 0. The listener runs only
    // when the page actually changes.
    if (page >= pageCount) page = pageCount - 1;
    if (page < 0) page = 0;
    if (this.page != page) {
      this.page = page;
      Runnable onPageChanged = this.onPageChangedListener;
      if (onPageChanged != null) onPageChanged.run();
    }
  }

  @Override
  public float getRatio() {
    return ratios.getRatio();
  }

  @Override
  public float getRatio(int index) {
    return ratios.getRatio(index);
  }

  @NonNull
  @Override
  public Task<Bitmap> getBitmap(final int index, final int width, final CancellationToken ct) {
    return Tasks.call(Executors.SERIAL, ct, () -> {
      // Reads the archive when the task runs; if close() has cleared it, the task is cancelled
      // instead of failing.
      ComicZip local = archive;
      if (local == null) throw new CancellationException();
      try (InputStream pageStream = local.getPageStream(index)) {
        // The same stream goes to the bounds pass and then to decodeStream, so it is wrapped in
        // BufferedInputStream whenever it lacks mark support.
        InputStream is = pageStream.markSupported() ? pageStream : new BufferedInputStream(pageStream);
        final BitmapFactoryOptionsBuilder o =
          new BitmapFactoryOptionsBuilder()
            .justDecodeBounds(is).forWidth(width)
            .limitDims().defaultSettings();
        // Width over height from the bounds pass, for example 800x1200 gives 0.667; it is recorded
        // before decoding, so a later decode failure still leaves the ratio set.
        ratios.setRatio(index, (float) o.options.outWidth / o.options.outHeight);
        final Bitmap bitmap = BitmapFactory.decodeStream(is, null, o.options);
        // A null bitmap means the page could not be decoded, so the task fails with an
        // IOException.
        if (bitmap == null) throw new IOException("BitmapFactory decode failed");
        // DENSITY_NONE keeps the bitmap from being rescaled for screen density when drawn.
        bitmap.setDensity(Bitmap.DENSITY_NONE);
        bitmap.prepareToDraw();
        return bitmap;
      }
    });
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The order must match the Parcel constructor: uri, type, page, page count, error.
    uri.writeToParcel(dest, flags);
    dest.writeString(type);
    dest.writeInt(page);
    dest.writeInt(pageCount);
    Utils.writeTypedObject(error, dest, flags);
  }
}
