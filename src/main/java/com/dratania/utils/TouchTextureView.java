/*
 * Shows a rendered page buffer in a TextureView that the user can pan, fling, pinch-zoom and
 * double-tap-zoom. Touch events go to a GestureDetector and a ScaleGestureDetector owned by
 * Listeners. These either change the shared transform matrix directly or start the Scroller and
 * Scaler runnables, which animate it frame by frame. Each change ends in updateTransform, which
 * centres or edge-aligns the content, snaps it to whole pixels, adds a rotation and aspect
 * correction built from ratio and orientation, and hands the result to the TextureView. After each
 * new surface, ratio is zero and the content stays collapsed to a point until setBufferSize
 * supplies a real aspect ratio.
 */
package com.dratania.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.OverScroller;

import androidx.annotation.NonNull;

import com.dratania.docsviewer.docs.DocumentImageHolder;

public final class TouchTextureView extends TextureView {
    
    /**
     * A listener set through setListener is cast to DocumentImageHolder in updateTransform and
     * onSurfaceTextureAvailable.
     */
    public interface Listener {
    }
    
    /**
     * A per-thread scratch matrix that getCorrectedTransform reuses, so a caller must finish with
     * the returned matrix before calling it again on the same thread.
     */
    public static final ThreadLocal<Matrix> threadMatrix = new ThreadLocal<>();
    
    /**
     * The user's zoom and pan in view pixels, without the rotation and aspect correction that
     * getCorrectedTransform adds on top.
     */
    public final Matrix transform = new Matrix();
    public final Listeners listeners = new Listeners();
    public final Scroller scroller = new Scroller();
    public final Scaler scaler = new Scaler();
    public float minScale = 1;
    public float midScale = 2;
    public float maxScale = 2;
    /**
     * The buffer's width divided by its height. Zero means unknown and hides the content.
     */
    public float ratio;
    /**
     * The number of quarter turns to rotate the content; only whether it is even or odd changes
     * the aspect correction.
     */
    public int orientation;
    public Listener listener;
    /**
     * Holds the Surface made by lockCanvas until the matching unlockCanvasAndPost releases it.
     */
    public Surface surface;
    
    public TouchTextureView(Context context) {
        super(context);
        super.setSurfaceTextureListener(listeners);
    }
    
    // Scales around the focus point, keeping the result within the min/max scale.
    private void scaleAround(float factor, float px, float py) {
        // The factor is reduced so the result lands exactly on the nearest limit. For example, at
        // scale 1.8 with maxScale 2, a factor of 1.5 becomes 2 / 1.8 ≈ 1.11.
        float current = getScale();
        float target = factor * current;
        if (target < minScale) {
            factor = minScale / current;
        } else if (target > maxScale) {
            factor = maxScale / current;
        }
        if (factor != 1) {
            transform.postScale(factor, factor, px, py);
            updateTransform();
        }
    }
    
    @NonNull
    private Matrix getCorrectedTransform() {
        // The matrix is created lazily, once per thread, to avoid an allocation on every frame.
        Matrix matrix = threadMatrix.get();
        if (matrix == null) {
            matrix = new Matrix();
            threadMatrix.set(matrix);
        }
        float scaleX = 1;
        float scaleY = 1;
        float centerX = getWidth() * 0.5F;
        float centerY = getHeight() * 0.5F;
        matrix.set(transform);
        // With no known ratio, the content is collapsed to zero size, so no stretched frame is
        // shown.
        if (ratio == 0) {
            matrix.preScale(0, 0);
        } else if (centerX != 0 && centerY != 0) {
            if (orientation % 2 == 0) {
                // TextureView stretches the buffer over the whole view, so this undoes the
                // stretch. For example, a square buffer (ratio 1) in a 1000×2000 view gives scaleX
                // 2, which the limit check turns into scaleX 1 and scaleY 0.5, a 1000×1000 square.
                scaleX = ratio * centerY / centerX;
            } else {
                // For odd turns the axes swap after rotation. For example, ratio 2 in a 1000×2000
                // view gives scale (2, 0.5), a 2000×1000 box that fills the view once turned.
                scaleY = 1 / ratio;
                scaleX = centerY / centerX;
            }
            // Keeps the larger axis at most the view size, so the content fits inside the view
            // rather than overflowing it.
            float limit = 1 / scaleY;
            if (scaleX > limit) {
                scaleY = 1 / scaleX;
                scaleX = limit;
            }
            // The scale is applied to points before the rotation, and both happen before the user
            // transform.
            matrix.preRotate(orientation * 90, centerX, centerY);
            matrix.preScale(scaleX, scaleY, centerX, centerY);
        }
        return matrix;
    }
    
    @NonNull
    private RectF getMappedViewport() {
        // The view's rectangle mapped to screen coordinates gives the on-screen bounds of the
        // content.
        RectF rect = new RectF(0, 0, getWidth(), getHeight());
        getCorrectedTransform().mapRect(rect);
        return rect;
    }
    
    public final boolean canScroll(float dx, float dy) {
        // Scrolling is allowed only when zoomed in and only toward an edge that still lies more
        // than 1 px outside the view. The tolerance absorbs the pixel rounding in updateTransform.
        if (getScale() > 1) {
            RectF rectF = getMappedViewport();
            return (dx < 0 && rectF.left + 1 < 0) || (dx > 0 && rectF.right - 1 > getWidth()) ||
                    (dy < 0 && rectF.top + 1 < 0) || (dy > 0 && rectF.bottom - 1 > getHeight());
        }
        return false;
    }
    
    @Override
    public boolean canScrollHorizontally(int direction) {
        // Reporting this lets a scrolling parent leave the gesture to this view while the page can
        // still move.
        return canScroll(direction, 0) || super.canScrollHorizontally(direction);
    }
    
    @Override
    public boolean canScrollVertically(int direction) {
        return canScroll(0, direction) || super.canScrollVertically(direction);
    }
    
    /**
     * Scales about the origin; the following updateTransform re-centres or re-aligns the content.
     */
    public final void checkScale() {
        float scale = getScale();
        float toScale;
        if (scale < minScale) {
            toScale = minScale;
        } else if (scale > maxScale) {
            toScale = maxScale;
        } else {
            return;
        }
        toScale = toScale / scale;
        transform.postScale(toScale, toScale);
        updateTransform();
    }
    
    public int getOrientation() {
        return orientation;
    }
    
    public float getScale() {
        // Maps a unit radius through the user transform only, so the aspect correction does not
        // count toward the zoom level.
        return transform.mapRadius(1);
    }
    
    @NonNull
    public Point getSize() {
        // Measures the on-screen content size from the mapped width and height vectors. Using
        // their lengths keeps the result correct under a 90° rotation.
        Matrix matrix = getCorrectedTransform();
        float[] vectors = new float[]{getWidth(), 0, 0, getHeight()};
        matrix.mapVectors(vectors);
        float width = (float) Math.hypot(vectors[0], vectors[1]);
        float height = (float) Math.hypot(vectors[2], vectors[3]);
        int limitWidth = Math.min(GLConstants.MAX_TEXTURE_SIZE, GLConstants.MAX_VIEWPORT_DIMS.x);
        int limitHeight = Math.min(GLConstants.MAX_TEXTURE_SIZE, GLConstants.MAX_VIEWPORT_DIMS.y);
        // Shrinks to fit the GL limits while keeping the aspect ratio. For example, 3000×1500 with
        // a 2048 limit becomes 2048×1024.
        if (width > limitWidth) {
            height = height / width * limitWidth;
            width = limitWidth;
        }
        if (height > limitHeight) {
            width = width / height * limitHeight;
            height = limitHeight;
        }
        return new Point(Math.round(width), Math.round(height));
    }
    
    @Override
    @Deprecated
    public final SurfaceTexture getSurfaceTexture() {
        // The texture and transform accessors and setters are blocked. Only this class may manage
        // them, through super.
        throw new UnsupportedOperationException();
    }
    
    @Override
    @Deprecated
    public final Matrix getTransform(Matrix matrix) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The correction depends on the view size, so it is rebuilt on every resize.
        updateTransform();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A non-short-circuit OR, so both detectors see every event.
        return listeners.detector.onTouchEvent(event) | listeners.scaleDetector.onTouchEvent(event);
    }
    
    @Override
    public Canvas lockCanvas() {
        // On API 26 and later, draws through a Surface over the texture to get a
        // hardware-accelerated canvas. Calls must be paired with unlockCanvasAndPost, which
        // releases that Surface.
        if (isAvailable() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SurfaceTexture texture = super.getSurfaceTexture();
            surface = new Surface(texture);
            return surface.lockHardwareCanvas();
        }
        return super.lockCanvas();
    }
    
    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        if (surface != null) {
            surface.unlockCanvasAndPost(canvas);
            surface.release();
            surface = null;
        } else {
            super.unlockCanvasAndPost(canvas);
        }
    }
    
    public void setBufferSize(int width, int height) {
        // Recomputes the transform only when the aspect ratio changes, not for every size.
        float ratio = (float) width / height;
        if (ratio != this.ratio) {
            this.ratio = ratio;
            updateTransform();
        }
        SurfaceTexture texture = super.getSurfaceTexture();
        int maxSize = GLConstants.MAX_TEXTURE_SIZE;
        Point maxViewport = GLConstants.MAX_VIEWPORT_DIMS;
        // Each axis of the buffer is capped separately at the smaller of the texture-size and
        // viewport limits.
        texture.setDefaultBufferSize(Math.min(width, Math.min(maxSize, maxViewport.x)),
                Math.min(height, Math.min(maxSize, maxViewport.y)));
    }
    
    /**
     * Drops the zoom and scroll, showing the whole page.
     */
    public void reset() {
        scroller.scroller.forceFinished(true);
        // Clearing inTime stops a running double-tap animation, because Scaler.run does nothing
        // while it is zero.
        scaler.inTime = 0;
        transform.reset();
        updateTransform();
    }

    /**
     * The page's text, read out by accessibility services.
     */
    public void setText(CharSequence text) {
        setContentDescription(text);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
    
    public void setMaxScale(float scale) {
        if (scale <= 0) {
            throw new IllegalArgumentException();
        }
        // The other limits are pulled along so that minScale ≤ midScale ≤ maxScale still holds.
        // For example, setMaxScale(1.5) with midScale 2 lowers midScale to 1.5.
        if (scale < minScale) {
            minScale = scale;
        }
        if (scale < midScale) {
            midScale = scale;
        }
        maxScale = scale;
        checkScale();
    }
    
    public void setMidScale(float scale) {
        if (scale <= 0) {
            throw new IllegalArgumentException();
        }
        if (scale < minScale) {
            minScale = scale;
        }
        if (scale > maxScale) {
            maxScale = scale;
        }
        midScale = scale;
        checkScale();
    }
    
    public void setMinScale(float scale) {
        if (scale <= 0) {
            throw new IllegalArgumentException();
        }
        if (scale > midScale) {
            midScale = scale;
        }
        if (scale > maxScale) {
            maxScale = scale;
        }
        minScale = scale;
        checkScale();
    }
    
    public void setOrientation(int orientation) {
        if (this.orientation != orientation) {
            this.orientation = orientation;
            updateTransform();
        }
    }
    
    @Override
    @Deprecated
    public final void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    @Deprecated
    public final void setSurfaceTextureListener(@NonNull SurfaceTextureListener listener) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    @Deprecated
    public final void setTransform(Matrix matrix) {
        throw new UnsupportedOperationException();
    }
    
    public final void updateTransform() {
        RectF rect = getMappedViewport();
        // If the content is narrower than the view, dx is its centre's offset from the view
        // centre. Otherwise dx is the size of any gap at the left or right edge. For example, in a
        // 1000 px view, content at 100.3..800.3 gives dx = -49.7 and moves to 150..850.
        float dx = rect.width() <= getWidth() ? (rect.left + rect.right - getWidth()) * 0.5F :
                rect.left > 0 ? rect.left : rect.right < getWidth() ? rect.right - getWidth() : 0;
        float dy = rect.height() <= getHeight() ? (rect.top + rect.bottom - getHeight()) * 0.5F :
                rect.top > 0 ? rect.top : rect.bottom < getHeight() ? rect.bottom - getHeight() : 0;
        // Moves the content by -dx and -dy, rounding its left and top edges to whole pixels so the
        // page does not blur.
        transform.postTranslate(Math.round(rect.left - dx) - rect.left, Math.round(rect.top - dy) - rect.top);
        super.setTransform(getCorrectedTransform());
        if (listener != null) {
            DocumentImageHolder holder = (DocumentImageHolder) listener;
            // Clears everything queued on the holder's handler and schedules checkLowResolution
            // 100 ms later, so the check runs only once the transform has stopped changing.
            holder.handler.removeCallbacksAndMessages(null);
            holder.handler.postDelayed(holder::checkLowResolution, 100);
        }
        postInvalidateOnAnimation();
    }
    
    public final class Listeners implements SurfaceTextureListener, GestureDetector.OnGestureListener,
            GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener {
        
        public final GestureDetector detector;
        public final ScaleGestureDetector scaleDetector;
        public float smoothScale = 1;
        
        public Listeners() {
            Context context = getContext();
            detector = new GestureDetector(context, this);
            scaleDetector = new ScaleGestureDetector(context, this);
        }
        
        // GestureDetector.OnDoubleTapListener
        
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }
        
        @Override
        public boolean onDoubleTapEvent(@NonNull MotionEvent e) {
            // Long press stays off during the second tap and is turned back on when it lifts.
            boolean performClick = e.getAction() == MotionEvent.ACTION_UP;
            detector.setIsLongpressEnabled(performClick);
            if (performClick && !scaleDetector.isInProgress()) {
                float px = e.getX();
                float py = e.getY();
                float midOrMinScale;
                // The geometric mean of minScale and midScale splits the two targets. With 1 and 2
                // the split is about 1.414: above it zooms out to minScale, otherwise it zooms in
                // to midScale.
                if (getScale() > (float) Math.sqrt(minScale * midScale)) {
                    midOrMinScale = minScale;
                } else {
                    midOrMinScale = midScale;
                }
                scaler.scale = midOrMinScale;
                scaler.focusX = px;
                scaler.focusY = py;
                scaler.inScale = getScale();
                scaler.inTime = SystemClock.uptimeMillis();
                postOnAnimation(scaler);
                return true;
            }
            return false;
        }
        
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Called only when the tap is not followed by a second tap, so a double tap never also
            // clicks.
            return performClick();
        }
        
        // GestureDetector.OnGestureListener
        
        @Override
        public boolean onDown(MotionEvent e) {
            // Touching the page stops a running fling. Returning true keeps the detector tracking
            // the gesture.
            scroller.scroller.forceFinished(true);
            return true;
        }
        
        @Override
        public boolean onFling(MotionEvent e1, @NonNull MotionEvent e2, float dx, float dy) {
            Scroller scroller = TouchTextureView.this.scroller;
            RectF rectF = getMappedViewport();
            OverScroller overScroller = scroller.scroller;
            // The scroller's position counts how far the content has moved, starting from zero.
            // Its range is from rect.left to rect.right minus the width, the distance to each
            // edge. The velocity is negated because content follows the finger.
            scroller.oldX = 0;
            scroller.oldY = 0;
            overScroller.fling(0, 0, (int) -dx, (int) -dy, (int) rectF.left, (int) (rectF.right - getWidth()),
                    (int) rectF.top, (int) (rectF.bottom - getHeight()));
            postOnAnimation(scroller);
            return true;
        }
        
        @Override
        public void onLongPress(@NonNull MotionEvent e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On API 24 and later, the touch point is passed so a menu can anchor where the
                // user pressed.
                performLongClick(e.getX(), e.getY());
            } else {
                performLongClick();
            }
        }
        
        @Override
        public boolean onScroll(MotionEvent e1, @NonNull MotionEvent e2, float dx, float dy) {
            if (canScroll(dx, dy)) {
                // dx and dy are distances scrolled, so the content moves the opposite way.
                // updateTransform then clamps any overshoot.
                transform.postTranslate(-dx, -dy);
                updateTransform();
            }
            return true;
        }
        
        @Override
        public void onShowPress(MotionEvent e) {
        }
        
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
        
        // OnScaleGestureListener
        
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scale = detector.getScaleFactor();
            // Each event's factor is limited to 0.8..1.25 and split into two square-root halves.
            // One half is applied now with the half held back from the previous event. For
            // example, 1.21 applies 1.1 now and keeps 1.1 for the next event or for onScaleEnd.
            if (scale > 1.25F) {
                scale = 1.25F;
            } else if (scale < 0.8F) {
                scale = 0.8F;
            }
            scale = (float) Math.sqrt(scale);
            float px = detector.getFocusX();
            float py = detector.getFocusY();
            scaleAround(smoothScale * scale, px, py);
            smoothScale = scale;
            return true;
        }
        
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            ViewParent parent = getParent();
            if (parent != null) {
                // Stops a scrolling parent from intercepting the pinch.
                parent.requestDisallowInterceptTouchEvent(true);
            }
            smoothScale = 1;
            return true;
        }
        
        @Override
        public void onScaleEnd(@NonNull ScaleGestureDetector detector) {
            float px = detector.getFocusX();
            float py = detector.getFocusY();
            // Applies the half-step still held back, so the gesture's total zoom matches the
            // detector's product.
            scaleAround(smoothScale, px, py);
            smoothScale = 1;
        }
        
        // TextureView.SurfaceTextureListener
        
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            // A new surface has no known buffer size yet, so the content is hidden until
            // setBufferSize runs.
            ratio = 0;
            if (listener != null) {
                DocumentImageHolder holder = (DocumentImageHolder) listener;
                holder.drawBitmap(null);
            }
            updateTransform();
        }
        
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        }
        
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }
        
        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    }
    
    public final class Scaler implements Runnable {
        
        public final Interpolator interpolator = new AccelerateDecelerateInterpolator();
        public float scale;
        public float focusX;
        public float focusY;
        public float inScale;
        public long inTime;
        
        @Override
        public void run() {
            if (inTime > 0) {
                float time = SystemClock.uptimeMillis() - inTime;
                // Turns the elapsed time into a fraction of 250 ms. At the end it clamps to 1 and
                // clears inTime, so the animation stops.
                if ((time /= 250) > 1) {
                    time = 1;
                    inTime = 0;
                }
                float value = interpolator.getInterpolation(time);
                // The interpolated target scale is divided by the current scale to give the
                // relative factor scaleAround expects. scaleAround still clamps it to the scale
                // limits.
                float scale = ((this.scale - this.inScale) * value + this.inScale) / getScale();
                scaleAround(scale, focusX, focusY);
                if (value < 1) {
                    postOnAnimation(this);
                }
            }
        }
    }
    
    public final class Scroller implements Runnable {
        
        public final OverScroller scroller = new OverScroller(getContext());
        public int oldX;
        public int oldY;
        
        @Override
        public void run() {
            // Runs again every frame while the OverScroller is moving, applying only the change
            // since the last frame.
            if (scroller.computeScrollOffset()) {
                int x = scroller.getCurrX();
                int y = scroller.getCurrY();
                float dx = x - oldX;
                float dy = y - oldY;
                // A blocked step is skipped, but oldX and oldY still advance, so later steps are
                // not inflated by it.
                if (canScroll(dx, dy)) {
                    transform.postTranslate(-dx, -dy);
                    updateTransform();
                }
                oldX = x;
                oldY = y;
                postOnAnimation(this);
            }
        }
    }
}
