/*
 * Supplies a thumbnail ImageView for each page of a list, each driven by a ViewHolder. A holder
 * first shows a gray rectangle sized from the page ratio. It places the image with a matrix that
 * centres, scales and rotates it by the adapter's orientation, and it requests a bitmap at
 * thumbnail width. When a view is recycled, its old holder is unhooked and its request cancelled
 * before a new holder takes the view. colorFilter and orientation are read when holders are built
 * and laid out.
 */
package com.dratania.docsviewer.docs;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.dratania.DocsViewer.R;
import com.dratania.utils.CancellationTokensSource;

import java.io.IOException;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static com.dratania.utils.Utils.Task_onFailure;
import static com.dratania.utils.Utils.Task_onSuccess;

public final class DocumentListAdapter extends BaseAdapter
{
	/**
	 * Maps each bound position to its current holder; entries are removed when their view is
	 * recycled.
	 */
	public final SparseArray<ViewHolder> pages = new SparseArray<>();
	public final DocumentAdapter adapter;

	public ColorFilter colorFilter;
	public int orientation;

	@SuppressWarnings("ConstantConditions")
	public DocumentListAdapter(@NonNull DocumentAdapter doc)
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
	public Object getItem(int position)
	{
		return pages.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		if (view != null)
		{
			// The old holder stops listening and cancels its request, so it no longer lays out the
			// shared view.
			ViewHolder holder = (ViewHolder) view.getTag();
			pages.remove(holder.page);
			holder.cancellation.cancel();
			holder.view.removeOnLayoutChangeListener(holder);
		}

		ViewHolder holder = new ViewHolder(parent, view, position);
		pages.put(position, holder);
		return holder.view;
	}

	public final class ViewHolder implements View.OnLayoutChangeListener
	{
		public final ViewGroup parent;
		public final int page;
		public final ImageView view;
		public final CancellationTokensSource cancellation = new CancellationTokensSource();
		public final Matrix matrix = new Matrix();
		/**
		 * Width of the frame every thumbnail is fitted to.
		 */
		public final int thumbWidth;
		/**
		 * The width last requested, set before the result arrives so that repeated layouts do not
		 * request it again; 0 until the first request.
		 */
		public int bitmapWidth;
		/**
		 * Size of the current drawable, first the placeholder and then each loaded bitmap.
		 */
		public int imgWidth, imgHeight;

		public ViewHolder(ViewGroup parent, View view, int page)
		{
			this.parent = parent;
			this.page = page;

			thumbWidth = parent.getResources().getDimensionPixelSize(R.dimen.thumb_width);

			if (view != null) this.view = (ImageView) view;
			else
			{
				this.view = new ImageView(parent.getContext());
				this.view.setScaleType(ImageView.ScaleType.MATRIX);
			}

			float aspectRatio = adapter.getRatio(page);
			imgWidth = thumbWidth;
			// For example, thumbWidth 200 and ratio 0.8 give a 200×250 placeholder.
			imgHeight = Math.round(imgWidth / aspectRatio);

			ShapeDrawable drawable = new ShapeDrawable();
			drawable.setShape(new RectShape());
			drawable.getPaint().setColor(Color.LTGRAY);
			drawable.setIntrinsicWidth(imgWidth);
			drawable.setIntrinsicHeight(imgHeight);

			this.view.addOnLayoutChangeListener(this);
			this.view.setImageDrawable(drawable);
			this.view.setColorFilter(colorFilter);
			this.view.setTag(this);
			updateLayout();
		}

		@Override
		public void onLayoutChange(View view,
		                           int left, int top, int right, int bottom,
		                           int oldLeft, int oldTop, int oldRight, int oldBottom)
		{
			if (right - left != oldRight - oldLeft
					|| bottom - top != oldBottom - oldTop)
			{
				updateLayout();
			}
		}

		public void updateLayout()
		{
			float frameWidth = thumbWidth;
			float frameHeight;

			// Read right to left, the matrix centres the image on the origin, rotates it, moves it
			// to the frame centre, scales it to the frame, and centres the frame in the parent.
			matrix.setTranslate(0.5f * (parent.getWidth() - frameWidth), 0);

			if (orientation % 2 == 0)
			{
				frameHeight = frameWidth * imgHeight / imgWidth;

				matrix.preScale(frameWidth / imgWidth, frameHeight / imgHeight);
				matrix.preTranslate(0.5f * imgWidth, 0.5f * imgHeight);

			} else
			{
				// Quarter turn example: a 200×250 image with thumbWidth 200 gives frameHeight 160
				// and scale 0.8 on both axes, turning the rotated 250×200 image into 200×160.
				frameHeight = frameWidth * imgWidth / imgHeight;

				matrix.preScale(frameHeight / imgWidth, frameWidth / imgHeight);
				matrix.preTranslate(0.5f * imgHeight, 0.5f * imgWidth);
			}

			matrix.preRotate(orientation * 90);
			matrix.preTranslate(-0.5f * imgWidth, -0.5f * imgHeight);

			// The row height is the frame height, truncated to whole pixels.
			view.setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT, (int) frameHeight));
			view.setImageMatrix(matrix);

			int width = thumbWidth;

			if (orientation % 2 != 0)
			{
				float aspectRatio = adapter.getRatio(page);
				// When rotated, the page height spans the frame width, so the page width needed is
				// thumbWidth·ratio, for example 200·0.8 = 160.
				width = Math.round(width * aspectRatio);
			}

			if (bitmapWidth != width)
			{
				adapter.getBitmap(page, bitmapWidth = width, cancellation.cancelAndGetToken())
						.addOnFailureListener(Task_onFailure(IOException.class))
						.addOnSuccessListener(Task_onSuccess(bitmap ->
						{
							// The matrix is laid out again for the bitmap's own size.
							imgWidth = bitmap.getWidth();
							imgHeight = bitmap.getHeight();
							view.setImageBitmap(bitmap);
							// This layout pass sees bitmapWidth equal to width, so it does not
							// request again.
							updateLayout();
						}));
			}
		}
	}
}
