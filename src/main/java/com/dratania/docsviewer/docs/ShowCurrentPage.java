package com.dratania.docsviewer.docs;

import com.dratania.DocsViewer.R;

/**
 * Kind 0 scrolls the side list to the current page, offset by two divider heights; kind 1 shows
 * the page counter.
 */
public final class ShowCurrentPage implements Runnable {
	public final DocumentFragment fragment;
	public final int kind;

	public ShowCurrentPage(DocumentFragment fragment, int kind) {
		this.fragment = fragment;
		this.kind = kind;
	}

	@Override
	public void run() {
		DocumentFragment f = fragment;
		if (kind == 0) {
			if (f.list != null) f.list.setSelectionFromTop(f.adapter.getPage(),
					f.getResources().getDimensionPixelSize(R.dimen.list_divider) * 2);
		} else {
			f.showPageNum();
		}
	}
}
