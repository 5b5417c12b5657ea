/*
 * Creates a DocumentImageHolder for each page the ViewPager asks for and keeps the live ones in
 * pages by position. Each new holder gets the current colorFilter and orientation, and each
 * dropped holder is destroyed. As page listener, it tells every holder the new page and resets the
 * zoom of pages that are not current once scrolling is idle.
 */
package com.dratania.docsviewer.docs;

import android.graphics.ColorFilter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import static androidx.viewpager.widget.ViewPager.SCROLL_STATE_IDLE;

public class DocumentPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener
{
	@SuppressWarnings("WeakerAccess")
	public final SparseArray<DocumentImageHolder> pages = new SparseArray<>();

	@NonNull
	public final DocumentAdapter adapter;

	@Nullable
	public ColorFilter colorFilter;

	public int orientation;
	/**
	 * Last state given to onPageScrollStateChanged; onPageSelected reads it to decide whether to
	 * reset now.
	 */
	public int scrolling;

	@SuppressWarnings("ConstantConditions")
	public DocumentPagerAdapter(@NonNull DocumentAdapter doc)
	{
		if (doc == null) throw new NullPointerException("adapter is marked non-null but is null");
		adapter = doc;
	}

	@Override
	public int getCount()
	{
		return adapter.getPageCount();
	}

	@Override
	public boolean isViewFromObject(View v, Object o)
	{
		return ((DocumentImageHolder) o).view == v;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		DocumentImageHolder holder = new DocumentImageHolder(container.getContext(), adapter, position);
		// Orientation is always applied because setOrientation also computes the zoom limits.
		if (colorFilter != null) holder.setColorFilter(colorFilter);
		holder.setOrientation(orientation);

		container.addView(holder.view);
		pages.put(position, holder);

		return holder;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		DocumentImageHolder holder = (DocumentImageHolder) object;
		container.removeView(holder.view);
		// The holder unregisters its callbacks and cancels its render here.
		holder.destroy();
		pages.remove(position);
	}

	@Override
	public void onPageSelected(int position)
	{
		for (int i = 0; i < pages.size(); i += 1)
		{
			// Resets happen at once only when no scroll is in progress; during a drag they wait
			// for the idle state, so visible pages do not jump.
			if (scrolling == SCROLL_STATE_IDLE
					&& pages.keyAt(i) != position)
			{
				pages.valueAt(i).view.reset();
			}

			pages.valueAt(i).gotoPage(position, false);
		}

		adapter.setPage(position);
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels)
	{
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
		if (state == SCROLL_STATE_IDLE)
		{
			for (int i = 0; i < pages.size(); i += 1)
			{
				// Compared against the adapter's page, which onPageSelected has already updated.
				if (pages.keyAt(i) != adapter.getPage())
					pages.valueAt(i).view.reset();
			}
		}

		scrolling = state;
	}
}
