package com.dratania.docsviewer.docs;

import android.view.View;
import android.widget.AdapterView;

/**
 * A click on a page of the side list shows that page.
 */
public final class SideListClickListener implements AdapterView.OnItemClickListener {
	public final DocumentFragment fragment;

	public SideListClickListener(DocumentFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
		fragment.holder.gotoPage(position, false);
	}
}
