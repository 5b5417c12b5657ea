/*
 * Shows one document page in a zoomable texture view and renders it at a size that follows the
 * view. The constructor registers for memory, layout and long-click callbacks and asks for a
 * thumbnail-width render. Each finished render is drawn, stored in cache, and followed by
 * updateLayout or updateImage, which may ask for a sharper render once the page is selected.
 * lastWidth and nextWidth record the drawn and pending widths so repeated requests are skipped.
 * destroy must be called to unregister the callbacks, cancel pending work and close the cache.
 */
package com.dratania.docsviewer.docs;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;

import androidx.core.app.ShareCompat;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.dratania.DocsViewer.R;
import com.dratania.utils.CancellationTokensSource;
import com.dratania.utils.TouchTextureView;

import io.github.ncruces.utils.CachedParcelable;

import java.io.IOException;
import java.util.Locale;

import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.JELLY_BEAN_MR1;
import static com.dratania.utils.Utils.Task_onFailure;
import static com.dratania.utils.Utils.Task_onSuccess;
import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sqrt;

public final class DocumentImageHolder extends DocumentHolder
		implements View.OnLayoutChangeListener,
		View.OnLongClickListener,
		TouchTextureView.Listener,
		ComponentCallbacks2
{
	public final int page;
	public final TouchTextureView view;
	public final DocumentAdapter adapter;
	/**
	 * drawBitmap stores each freshly received bitmap here before recycling it, and resume redraws
	 * from it.
	 */
	public final CachedParcelable<Bitmap> cache = new CachedParcelable<>(Bitmap.CREATOR);
	/**
	 * Each render request takes a new token from cancelAndGetToken, which cancels the request
	 * before it.
	 */
	public final CancellationTokensSource cancellation = new CancellationTokensSource();
	public final Handler handler = new Handler();
	public final Paint paint = new Paint();
	/**
	 * Page width divided by height, as updateLayout uses it; it is refreshed when a render reports
	 * a different value.
	 */
	public float ratio;
	/**
	 * lastWidth is the width of the drawn render (0 before any, or after a trim); nextWidth is the
	 * width of the pending request (0 when none).
	 */
	public int lastWidth, nextWidth;
	/**
	 * Only a selected holder fetches renders at view width, and it keeps its cache on background
	 * trims; a single-page document starts selected.
	 */
	public boolean selected;

	public DocumentImageHolder(Context context, DocumentAdapter doc, int position)
	{
		adapter = doc;
		page = position;

		// This pairs with the unregister in destroy, so the context stops calling onTrimMemory
		// here once the holder is gone.
		context.registerComponentCallbacks(this);
		view = new TouchTextureView(context);
		view.addOnLayoutChangeListener(this);
		view.setOnLongClickListener(this);
		view.setListener(this);

		ratio = doc.getRatio(position);
		selected = doc.getPageCount() <= 1;

		// The view has no size yet, so the first request uses the thumbnail width.
		fetchBitmap();
		if (doc.hasText()) doc.getText(position)
				.addOnFailureListener(Task_onFailure(IOException.class))
				.addOnSuccessListener(Task_onSuccess(view::setText));
	}

	@Override
	public DocumentAdapter getAdapter()
	{
		return adapter;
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
		handler.removeCallbacksAndMessages(null);
		view.getContext().unregisterComponentCallbacks(this);
		cancellation.cancel();
		cache.close();
	}

	@Override
	public void pause()
	{
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void resume()
	{
		// Passing null makes drawBitmap redraw from the cache, or draw a blank page and fetch a
		// thumbnail if the cache was emptied.
		drawBitmap(null);
	}

	@Override
	public void setOrientation(int orientation)
	{
		// The holder's rotation is added to the document's own; updateLayout then recomputes the
		// zoom limits for the rotated aspect.
		view.setOrientation(orientation + adapter.getOrientation());
		view.reset();
		updateLayout();
	}

	@Override
	public void setColorFilter(ColorFilter filter)
	{
		// Below API 17 the filter is ignored, which canFilterColors reports to callers.
		if (!canFilterColors()) return;

		if (filter != null)
		{
			paint.setColorFilter(filter);
			view.setLayerPaint(paint);
		} else
		{
			view.setLayerPaint(null);
		}
	}

	@Override
	public void gotoPage(int position, boolean smoothScroll)
	{
		// Every holder hears every page change, and only the one whose page matches becomes
		// selected and may fetch a full-width render.
		selected = position == page;
		updateImage();
	}

	@Override
	public Task<Integer> findText(String query, Locale locale, CancellationToken token)
	{
		return DocumentSearch.findText(adapter, query, locale, token);
	}

	@Override
	public Task<Integer> findText(String query, String text, Locale locale, CancellationToken token)
	{
		// When the text already starts with the query, this returns a completed task of -1 without
		// searching.
		return text.startsWith(query) ? Tasks.forResult(-1) : DocumentSearch.findPrefix(adapter, query, locale, token);
	}

	@Override
	public void onLayoutChange(View v,
	                           int left, int top, int right, int bottom,
	                           int oldLeft, int oldTop, int oldRight, int oldBottom)
	{
		// Only size changes matter here, because the width decides the render size and the zoom
		// limits.
		if (right - left != oldRight - oldLeft
				|| bottom - top != oldBottom - oldTop)
			updateLayout();
	}

	@Override
	public boolean onLongClick(View v)
	{
		// The long click is consumed whenever the document has text, even if the page text turns
		// out empty and nothing is shared. The cast requires the view's context to be an Activity.
		if (adapter.hasText())
		{
			adapter.getText(page)
					.addOnFailureListener(Task_onFailure(IOException.class))
					.addOnSuccessListener(Task_onSuccess(text ->
					{
						if (text.length() > 0) ShareCompat.IntentBuilder.from((Activity) v.getContext())
								.setType("text/plain")
								.setSubject(adapter.getLabel(page).toString())
								.setText(text)
								.startChooser();
					}));
			return true;
		}

		return false;
	}

	@Override
	public void onTrimMemory(int level)
	{
		// A complete trim always frees the bitmap. Pages that are not selected also free it at
		// background levels or at running-critical. Zeroing lastWidth lets fetchBitmap request a
		// fresh thumbnail later.
		if (level >= TRIM_MEMORY_COMPLETE
				|| !selected && (level >= TRIM_MEMORY_BACKGROUND
				|| level == TRIM_MEMORY_RUNNING_CRITICAL))
		{
			lastWidth = 0;
			cache.close();
		}
	}

	@Override
	public void onLowMemory()
	{
		// Low memory is handled as a complete trim, so even the selected page drops its bitmap.
		onTrimMemory(TRIM_MEMORY_COMPLETE);
	}

	@Override
	public void onConfigurationChanged(Configuration config)
	{
	}

	/**
	 * Worked example: with ratio 0.75, orientation 0 and a 1000×1600 view, paperWidth = 1200,
	 * minSize = 1000 and maxSize = 1200. maxScale = 2·max(1200, 750, 1600)/1000 = 3.2, and
	 * midScale = 1.2 is replaced by √3.2 ≈ 1.79.
	 */
	public final void updateLayout()
	{
		int viewWidth = view.getWidth();
		int viewHeight = view.getHeight();

		// Odd orientations are quarter turns, which swap width and height, so the ratio is
		// inverted.
		float pageRatio = view.getOrientation() % 2 == 0 ? ratio : 1 / ratio;
		// This is the page width when the page is fitted to the view height.
		float paperWidth = viewHeight * pageRatio;

		float minSize = min(viewWidth, paperWidth);
		float maxSize = max(viewWidth, paperWidth);

		float maxScale = 2 * max(maxSize, max(viewWidth * pageRatio, viewHeight)) / minSize;
		float midScale = maxSize / minSize;
		// pages that nearly fill the view get an intermediate zoom step instead
		if (midScale < 1.25f) midScale = (float) sqrt(maxScale);

		view.setMaxScale(maxScale);
		view.setMidScale(midScale);

		updateImage();
	}

	/**
	 * Runs once the zoom has settled: a render at the zoomed size replaces a lower-resolution one.
	 */
	public final void checkLowResolution()
	{
		updateImage();
	}

	public final void updateImage()
	{
		// Unselected pages keep whatever they have drawn; the selected one asks for a render as
		// wide as the x of view.getSize().
		if (selected && view.isAvailable())
		{
			fetchBitmap(view.getSize().x);
		}
	}

	public final void fetchBitmap()
	{
		// This runs only when nothing is drawn and nothing is pending, which makes repeated calls
		// harmless.
		if (lastWidth <= 0 && nextWidth <= 0)
		{
			fetchBitmap(view.getResources().getDimensionPixelSize(R.dimen.thumb_width));
		}
	}

	public final void fetchBitmap(final int width)
	{
		// The request is skipped if the width is within 1 px of the drawn or pending width, or
		// while the first render is still pending. For example, with lastWidth 0 and nextWidth
		// 240, a call for 1080 returns, and the 1080 request is made by updateImage after the 240
		// thumbnail draws.
		if (abs(width - lastWidth) < 2
			|| abs(width - nextWidth) < 2
			|| lastWidth <= 0 && nextWidth > 0) return;

		nextWidth = width;
		adapter.getBitmap(page, width, cancellation.cancelAndGetToken())
				.addOnFailureListener(Task_onFailure(this))
				.addOnSuccessListener(bmp ->
				{
					// Once something is drawn, a result for an older width is dropped; before
					// that, any result is accepted so the page is not left blank.
					if (lastWidth > 0 && nextWidth != width) return;

					lastWidth = width;
					nextWidth = 0;

					drawBitmap(bmp);

					// A render can change the adapter's ratio for this page, so the layout is
					// recomputed, and that ends in updateImage. Either path may now request the
					// view-width render, and it stops once lastWidth matches.
					if (ratio != adapter.getRatio(page))
					{
						ratio = adapter.getRatio(page);
						updateLayout();
					} else
					{
						updateImage();
					}
				});
	}

	public final void drawBitmap(Bitmap bitmap)
	{
		// Only bitmaps passed in are stored in the cache. In both cases the bitmap is recycled at
		// the end, so callers must not use it afterwards.
		boolean cached = bitmap == null;
		if (bitmap == null) bitmap = cache.get();

		if (bitmap == null)
		{
			// nothing cached: show a blank page until the bitmap arrives
			if (view.isAvailable())
			{
				int width = 1024;
				// Placeholder height follows the ratio, for example 1024 / 0.75 ≈ 1365.
				int height = Math.round(width / ratio);

				view.setBufferSize(width, height);

				Canvas canvas = view.lockCanvas();
				if (canvas != null) try
				{
					canvas.drawColor(Color.LTGRAY);
				} finally
				{
					view.unlockCanvasAndPost(canvas);
				}
			}

			// This fetch does nothing if a render is already pending or drawn.
			fetchBitmap();
			return;

		} else if (view.isAvailable())
		{
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			view.setBufferSize(width, height);

			Canvas canvas = view.lockCanvas();
			if (canvas != null) try
			{
				// The buffer was just sized to the bitmap, so these offsets centre it if the
				// canvas size differs.
				canvas.drawBitmap(bitmap,
						(canvas.getWidth() - bitmap.getWidth()) / 2,
						(canvas.getHeight() - bitmap.getHeight()) / 2,
						null);
			} finally
			{
				view.unlockCanvasAndPost(canvas);
			}
		}

		if (!cached) cache.set(bitmap);
		bitmap.recycle();
	}
}
