package com.dratania.docsviewer.docs;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.dratania.utils.Executors;
import com.dratania.utils.Tasks;
import com.dratania.utils.Utils;

import java.util.Locale;

/**
 * Finds the pages whose text holds a query, lowercased with the query's locale.
 */
public final class DocumentSearch {

	/**
	 * The first page after the current one that holds the query, or -1.
	 */
	public static Task<Integer> findText(DocumentAdapter adapter, String query, Locale locale, CancellationToken token) {
		return find(adapter, adapter.getPage() + 1, query, locale, token);
	}

	/**
	 * The first page from the start of the document that holds the query, or -1.
	 */
	public static Task<Integer> findPrefix(DocumentAdapter adapter, String query, Locale locale, CancellationToken token) {
		return find(adapter, 0, query, locale, token);
	}

	private static Task<Integer> find(DocumentAdapter adapter, int from, String query, Locale locale, CancellationToken token) {
		return Tasks.call(Executors.PARALLEL, token, () -> {
			for (int page = from; page < adapter.getPageCount(); page++) {
				Utils.throwIfCancellationRequested(token);
				CharSequence text = Tasks.await(adapter.getText(page));
				if (text != null && text.toString().toLowerCase(locale).contains(query)) return page;
			}
			return -1;
		});
	}

	private DocumentSearch() {
	}
}
