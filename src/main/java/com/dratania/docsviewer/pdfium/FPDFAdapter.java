/*
 * Presents a PDF as a document adapter. The load task opens the file on the SERIAL executor, reads
 * the page count and clamps the current page. On failure it records a Uri error code and fails the
 * task. Text and bitmap requests also run on SERIAL and read the document field only when they
 * run, so after close or a failed load they see null. Page aspect ratios are cached in
 * DocumentRatios and filled lazily by getBitmap. Only uri, page, pageCount and error are
 * parcelled, so an unparcelled adapter must load again before it can render.
 */
package com.dratania.docsviewer.pdfium;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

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

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.CancellationException;

public final class FPDFAdapter extends DocumentAdapter {
	private final String type = "application/pdf";

	private final Uri uri;
	private int page;
	private int pageCount;
	/**
	 * Null means no failure; load sets it to DocsViewer.E_FOUND or E_ERROR, and once set every
	 * later load exits at once, even after close clears the cached task.
	 */
	private Uri error;

	private FPDF.Document document;
	private Runnable onPageChangedListener;
	/**
	 * Cached so repeated load calls share one task; close resets it, so the next load reopens the
	 * file.
	 */
	private Task<Void> load;
	/**
	 * Kept across loads when its length already equals the page count, so ratios built by the
	 * Parcel constructor survive a reload of the same file.
	 */
	private DocumentRatios ratios = DocumentRatios.EMPTY;

	@Override public String getType() { return type; }
	@Override public Uri getUri() { return uri; }
	@Override public int getPage() { return page; }
	@Override public int getPageCount() { return pageCount; }
	@Override public Uri getError() { return error; }
	@Override public void setOnPageChangedListener(Runnable listener) { this.onPageChangedListener = listener; }

	public FPDFAdapter(FileInfo fileInfo) {
		this.uri = getPdfUri(fileInfo);
	}

	public static boolean canOpen(FileInfo fileInfo) {
		return getPdfUri(fileInfo) != null && FPDF.isAvailable();
	}

	/**
	 * Uses the file's own Uri only for a content or file scheme with the PDF type; anything else,
	 * such as an http PDF, falls back to fileInfo.getSave, and canOpen rejects a null result.
	 */
	private static Uri getPdfUri(FileInfo fileInfo) {
		String scheme = fileInfo.data.getScheme(), mime = fileInfo.type;
		return ("content".equals(scheme) || "file".equals(scheme)) && "application/pdf".equals(mime)
			   ? fileInfo.data
			   : fileInfo.getSave("application/pdf");
	}

	@Override
	public Task<Void> load() {
		if(load == null) load = Tasks.call(Executors.SERIAL, () -> {
			if(error != null) throw ExitException.EXIT;
			try {
				ContentResolver resolver = DocsViewer.getContext().getContentResolver();
				AssetFileDescriptor fd = resolver.openAssetFileDescriptor(uri, "r");
				if(fd == null) throw new FileNotFoundException();
				document = new FPDF.Document(fd, "");
				pageCount = FPDF.GetPageCount(document.pointer);
				if(pageCount <= 0) throw new IOException();
				// Clamps a restored page into range: page 12 with 10 pages becomes 9.
				if(pageCount != ratios.ratios.length) ratios = new DocumentRatios(pageCount);
				if(page >= pageCount) page = pageCount - 1;
				if(page < 0) page = 0;
				error = null;
				return null;
			} catch(IOException | SecurityException e) {
				// FileNotFoundException maps to E_FOUND and other I/O or security failures to
				// E_ERROR; only unexpected exceptions go to Crashlytics.
				error = e instanceof FileNotFoundException ? DocsViewer.E_FOUND : DocsViewer.E_ERROR;
			} catch(Exception e) {
				Crashlytics.log(Log.ERROR, "FPDFAdapter", "Load failed");
				Crashlytics.logException(e);
				error = DocsViewer.E_ERROR;
			}
			// Every failure ends here, and callers read the cause from getError. A document opened
			// before the failure is closed.
			if(document != null) document.close();
			document = null;
			throw ExitException.EXIT;
		});
		return load;
	}

	@Override
	public void close() {
		FPDF.Document document = this.document;
		// Fields are cleared before the native close, so a task started afterwards sees null
		// instead of a closed document. The close waits on the SERIAL executor for a running task.
		this.load = null;
		this.document = null;
		this.onPageChangedListener = null;
		if(document != null) Executors.SERIAL.execute(document::close);
	}

	/**
	 * Clamps before comparing, so the listener fires only on a real change; before load pageCount
	 * is 0, so any page clamps to -1 and then to 0.
	 */
	@Override public void setPage(int page) {
		if(page >= pageCount) page = pageCount - 1;
		if(page < 0) page = 0;
		if(this.page != page) {
			this.page = page;
			// Read once into a local, so the null check and the call use the same listener.
			Runnable onPageChangedListener = this.onPageChangedListener;
			if(onPageChangedListener != null)
				onPageChangedListener.run();
		}
	}

	@Override public Uri getPdf() { return uri; }

	/**
	 * True only while an open document is held, i.e. between a successful load and close.
	 */
	@Override public boolean hasText() { return document != null; }

	@Override
	public Task<CharSequence> getText(int page) {
		return Tasks.call(Executors.SERIAL, () -> {
			FPDF.Document document = this.document;
			// A closed or unloaded document yields empty text instead of a failed task.
			if(document == null) return "";
			try(FPDF.Page pg = document.loadPage(page)) {
				return pg.getText();
			}
		});
	}

	@Override public float getRatio() { return ratios.getRatio(); }

	@Override public float getRatio(int page) { return ratios.getRatio(page); }

	@Override
	public Task<Bitmap> getBitmap(int page, int width, CancellationToken cancel) {
		return Tasks.call(Executors.SERIAL, cancel, () -> {
			FPDF.Document document = this.document;
			// A missing document cancels the task rather than reporting an error.
			if(document == null) throw new CancellationException();
			try(FPDF.Page pg = document.loadPage(page)) {
				float ratio;
				// The ratio is width over height; width 1000 with ratio 0.707 asks for a height of
				// 1414, and limitDims then sets the bitmap size.
				if(ratios.hasRatio(page)) ratio = ratios.getRatio(page);
				else ratios.setRatio(page, ratio = FPDF.GetPageRatio(pg.pointer));
				Point dim = BitmapFactoryOptionsBuilder.limitDims(width, Math.round(width / ratio));
				Bitmap bmp = Bitmap.createBitmap(dim.x, dim.y, Bitmap.Config.ARGB_8888);
				pg.renderBitmap(bmp);
				// The rendered page is treated as opaque, so drawing can skip alpha blending.
				bmp.setHasAlpha(false);
				bmp.prepareToDraw();
				return bmp;
			}
		});
	}

	@Override public int describeContents() { return 0; }

	/**
	 * Reads fields in the order writeToParcel writes them, and gives ratios an unfilled table
	 * sized to the page count.
	 */
	private FPDFAdapter(Parcel in) {
		uri = Uri.CREATOR.createFromParcel(in);
		page = in.readInt();
		pageCount = in.readInt();
		error = Utils.readTypedObject(in, Uri.CREATOR);
		ratios = new DocumentRatios(pageCount);
	}

	public static final Parcelable.Creator<FPDFAdapter> CREATOR = new Parcelable.Creator<FPDFAdapter>() {
		public FPDFAdapter createFromParcel(Parcel in) {
			return new FPDFAdapter(in);
		}
		public FPDFAdapter[] newArray(int size) {
			return new FPDFAdapter[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		uri.writeToParcel(dest, flags);
		dest.writeInt(page);
		dest.writeInt(pageCount);
		// The order here must match the Parcel constructor.
		Utils.writeTypedObject(error, dest, flags);
	}
}
