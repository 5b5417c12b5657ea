/*
 * canPrint needs the system's print support plus either a PDF Uri or at least one page. A PDF goes
 * to the PrintManager through PdfPrintAdapter, whose onWrite copies the bytes on the network
 * executor. Otherwise the current page's bitmap is fetched at the maximum texture size, and its
 * success goes to TaskCallbacks with the context and name.
 */
package com.dratania.docsviewer.docs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import androidx.print.PrintHelper;

import com.dratania.docsviewer.DocsViewer;
import com.dratania.utils.Executors;
import com.dratania.utils.GLConstants;
import com.dratania.utils.HSTSURLConnectionFactory;
import com.dratania.utils.TaskCallbacks;
import com.dratania.utils.Tasks;
import com.dratania.utils.Utils;

import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import static com.dratania.utils.Utils.Task_onFailure;

/**
 * Prints a document: a PDF as it is, else the current page's picture, filled or fitted to the
 * paper as the person answers.
 */
public final class DocumentPrinter {

	public static boolean canPrint(DocumentAdapter adapter) {
		return PrintHelper.systemSupportsPrint() && (adapter.getPdf() != null || adapter.getPageCount() > 0);
	}

	public static void print(Context context, DocumentAdapter adapter) {
		String name = getName(adapter);
		Uri pdf = adapter.getPdf();
		// Checked before pages, so a document that has both prints as a PDF.
		if (pdf != null) {
			PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
			printManager.print(name, new PdfPrintAdapter(name, pdf), null);
		} else {
			// Non-cancellable, so leaving the screen does not drop the bitmap the print needs.
			adapter.getBitmap(adapter.getPage(), GLConstants.MAX_TEXTURE_SIZE, Tasks.NON_CANCELLABLE)
					.addOnFailureListener(Task_onFailure(IOException.class))
					.addOnSuccessListener(new TaskCallbacks(context, name));
		}
	}

	/**
	 * The answer to the fill or fit question: the positive button fills the paper.
	 */
	static void printBitmap(Context context, String name, Bitmap bitmap, int which) {
		PrintHelper printHelper = new PrintHelper(context);
		// Only BUTTON_POSITIVE fills; any other button fits the picture to the paper.
		printHelper.setScaleMode(which == DialogInterface.BUTTON_POSITIVE
				? PrintHelper.SCALE_MODE_FILL : PrintHelper.SCALE_MODE_FIT);
		printHelper.printBitmap(name, bitmap);
	}

	private static String getName(DocumentAdapter adapter) {
		String name = adapter.getUri().getLastPathSegment();
		return Utils.isNullOrEmpty(name) ? "document" : name;
	}

	/**
	 * Hands the PDF's bytes to the print framework as they are.
	 */
	static final class PdfPrintAdapter extends PrintDocumentAdapter {
		final String name;
		final Uri pdf;

		PdfPrintAdapter(String name, Uri pdf) {
			this.name = name;
			this.pdf = pdf;
		}

		@Override
		public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
		                     CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
			// The page count is left unset. Passing true reports the layout as changed on every
			// call.
			callback.onLayoutFinished(new PrintDocumentInfo.Builder(name)
					.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
		}

		@Override
		public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
		                    CancellationSignal cancellationSignal, WriteResultCallback callback) {
			// The framework calls onWrite on the main thread, so the copy runs on the executor.
			// The requested ranges are ignored and the whole file is written.
			Tasks.call(Executors.NETWORK, () -> {
				String scheme = pdf.getScheme();
				try (InputStream in = "http".equals(scheme) || "https".equals(scheme)
						? HSTSURLConnectionFactory.openHSTSConnection(new URL(pdf.toString())).getInputStream()
						: DocsViewer.getContext().getContentResolver().openInputStream(pdf);
				     OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
					// openInputStream can return null; that case is reported as a missing file.
					if (in == null) throw new FileNotFoundException();
					Utils.copy(in, out);
				}
				return null;
			}).addOnCompleteListener(task -> {
				// The outcome is reported as ALL_PAGES. On failure the message is the exception's
				// string form.
				if (task.isSuccessful()) callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
				else callback.onWriteFailed(String.valueOf(task.getException()));
			});
		}
	}

	/**
	 * Only static members, so no instance is made.
	 */
	private DocumentPrinter() {
	}
}
