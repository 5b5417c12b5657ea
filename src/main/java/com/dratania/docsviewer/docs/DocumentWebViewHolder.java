package com.dratania.docsviewer.docs;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.dratania.utils.Tasks;

import java.util.Locale;

/**
 * Shows a document without pages, such as text or HTML, by loading its Uri in a web view. Its one
 * page is 0, and search highlights the matches in the view.
 */
public final class DocumentWebViewHolder extends DocumentHolder {
	public final WebView view;
	public final DocumentAdapter adapter;

	public DocumentWebViewHolder(Context context, DocumentAdapter doc) {
		adapter = doc;
		view = new WebView(context);
		view.getSettings().setBuiltInZoomControls(true);
		view.getSettings().setDisplayZoomControls(false);
		view.loadUrl(doc.getUri().toString());
	}

	@Override
	public DocumentAdapter getAdapter() {
		return adapter;
	}

	@Override
	public View getView() {
		return view;
	}

	@Override
	public void destroy() {
		view.destroy();
	}

	@Override
	public void pause() {
		view.onPause();
	}

	@Override
	public void resume() {
		view.onResume();
	}

	@Override
	public void gotoPage(int position, boolean smoothScroll) {
		// The whole document is one page
	}

	@Override
	public Task<Integer> findText(String query, Locale locale, CancellationToken token) {
		view.findNext(true);
		return Tasks.forResult(0);
	}

	@Override
	public Task<Integer> findText(String query, String text, Locale locale, CancellationToken token) {
		view.findAllAsync(query);
		return Tasks.forResult(0);
	}
}
