package com.dratania.docsviewer.docs;

import android.graphics.ColorFilter;
import android.view.View;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;

import java.util.Locale;

/**
 * Shows a loaded document in a view, and carries out the fragment's actions on it. The defaults
 * describe a holder that can't rotate, filter colours or pause.
 */
public abstract class DocumentHolder {

	public abstract DocumentAdapter getAdapter();

	public abstract View getView();

	public boolean canOrientate() {
		return false;
	}

	public boolean canFilterColors() {
		return false;
	}

	/**
	 * A PDF is printed as it is; a document with pages prints the current page's picture.
	 */
	public boolean canPrint() {
		return DocumentPrinter.canPrint(getAdapter());
	}

	public void print() {
		DocumentPrinter.print(getView().getContext(), getAdapter());
	}

	public void destroy() {
		// Nothing to release
	}

	public void pause() {
		// Nothing runs
	}

	public void resume() {
		// Nothing to restart
	}

	public void setOrientation(int orientation) {
		// Only a holder that can orientate turns
	}

	public void setColorFilter(ColorFilter filter) {
		// Only a holder that can filter colours applies it
	}

	public abstract void gotoPage(int position, boolean smoothScroll);

	/**
	 * The page of the next match after the current page, or -1.
	 */
	public abstract Task<Integer> findText(String query, Locale locale, CancellationToken token);

	/**
	 * The page of the first match of a query that text, the query before it, doesn't start with;
	 * -1 for no match or when text starts with the query.
	 */
	public abstract Task<Integer> findText(String query, String text, Locale locale, CancellationToken token);
}
