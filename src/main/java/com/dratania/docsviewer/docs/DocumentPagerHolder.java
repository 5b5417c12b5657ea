/*
 * Hosts the document in a ViewPager whose items come from DocumentPagerAdapter, and forwards
 * lifecycle, orientation and color-filter calls to each live page holder. Orientation and filter
 * are stored on the pager adapter before they are forwarded, so pages created later get them too,
 * and an unchanged value is not sent again. Search runs over the whole document through
 * DocumentSearch.
 */
package com.dratania.docsviewer.docs;

import android.content.Context;
import android.graphics.ColorFilter;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.dratania.DocsViewer.R;

import java.util.Locale;

import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.JELLY_BEAN_MR1;

@SuppressWarnings("WeakerAccess")
public final class DocumentPagerHolder extends DocumentHolder
{
	public final ViewPager view;

	public final DocumentAdapter adapter;
	public final DocumentPagerAdapter pagerAdapter;

	public DocumentPagerHolder(@NonNull Context context, @NonNull DocumentAdapter doc)
	{
		DocumentPagerAdapter pager = new DocumentPagerAdapter(doc);

		view = new ViewPager(context);
		view.setAdapter(pager);
		view.addOnPageChangeListener(pager);
		// This is set after the adapter so that the saved page index is in range.
		view.setCurrentItem(doc.getPage());
		view.setPageMargin(view.getResources().getDimensionPixelSize(R.dimen.pager_margin));

		adapter = doc;
		pagerAdapter = pager;
	}

	@Override
	public DocumentAdapter getAdapter()
	{
		return adapter;
	}

	@Override
	public boolean canOrientate()
	{
		return true;
	}

	@Override
	public boolean canFilterColors()
	{
		return SDK_INT >= JELLY_BEAN_MR1;
	}

	@Override
	public View getView()
	{
		return view;
	}

	@Override
	public void destroy()
	{
		// Only the live page holders are destroyed; the pager and its adapter stay attached.
		for (int i = 0; i < pagerAdapter.pages.size(); i += 1)
			pagerAdapter.pages.valueAt(i).destroy();
	}

	@Override
	public void pause()
	{
		for (int i = 0; i < pagerAdapter.pages.size(); i += 1)
			pagerAdapter.pages.valueAt(i).pause();
	}

	@Override
	public void resume()
	{
		for (int i = 0; i < pagerAdapter.pages.size(); i += 1)
			pagerAdapter.pages.valueAt(i).resume();
	}

	@Override
	public void setOrientation(int orientation)
	{
		if (pagerAdapter.orientation != orientation)
		{
			pagerAdapter.orientation = orientation;

			for (int i = 0; i < pagerAdapter.pages.size(); i += 1)
				pagerAdapter.pages.valueAt(i).setOrientation(orientation);
		}
	}

	@Override
	public void setColorFilter(ColorFilter filter)
	{
		// Filters are compared by reference, so a new but equal filter is still applied to every
		// page.
		if (pagerAdapter.colorFilter != filter)
		{
			pagerAdapter.colorFilter = filter;

			for (int i = 0; i < pagerAdapter.pages.size(); i += 1)
				pagerAdapter.pages.valueAt(i).setColorFilter(filter);
		}
	}

	@Override
	public void gotoPage(int position, boolean smoothScroll)
	{
		view.setCurrentItem(position, smoothScroll);
	}

	@Override
	public Task<Integer> findText(String query, Locale locale, CancellationToken token)
	{
		return DocumentSearch.findText(adapter, query, locale, token);
	}

	@Override
	public Task<Integer> findText(String query, String text, Locale locale, CancellationToken token)
	{
		return text.startsWith(query) ? Tasks.forResult(-1) : DocumentSearch.findPrefix(adapter, query, locale, token);
	}
}
