/*
 * Keeps its own image matrix. fitPhoto scales the drawable to fit, centred in the view, and runs
 * again whenever the drawable or the view size changes, which also ends any zoom. A
 * GestureDetector turns a double tap into a zoom around the tap point, or back to the fit, and
 * turns drags into pans. pan clamps each move through limit, and isZoomed exposes the zoom state
 * to callers.
 */
package com.fpt.wireless.Controls;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.fpt.wireless.DBModels.Settings;

// Shows a photo fitted to the view; a double tap zooms in or back out, a drag pans the zoomed photo
public class TouchImageView extends ImageView {
    /**
     * The factor is applied on top of the fitted scale, so a zoomed photo is 2.5 times its fitted
     * size.
     */
    private static final float ZOOM = 2.5f;

    private final Matrix matrix = new Matrix();
    private final GestureDetector gestureDetector;
    private boolean zoomed = false;

    public TouchImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is what lets the detector go on to report double taps
                // and scrolls for the same gesture.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Records in Settings that the user has used the double tap.
                Settings.setUserHasDoubleTappedPhoto(true);
                if (zoomed) {
                    fitPhoto();
                } else if (getDrawable() != null) {
                    zoomed = true;
                    matrix.postScale(ZOOM, ZOOM, e.getX(), e.getY());
                    // A zero pan still clamps, so a zoom around a point near a corner does not
                    // leave an empty gap at the edges.
                    pan(0, 0);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (zoomed) {
                    pan(-distanceX, -distanceY);
                }
                // When not zoomed the drag is left unconsumed.
                return zoomed;
            }
        });
    }

    public boolean isZoomed() {
        return zoomed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events the detector does not consume fall through to ImageView.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Each new image starts fitted and unzoomed.
        fitPhoto();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitPhoto();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitPhoto();
    }

    private void fitPhoto() {
        zoomed = false;
        matrix.reset();
        Drawable drawable = getDrawable();
        // The matrix stays identity when there is no drawable, the view has no size yet or the
        // drawable has no intrinsic width; onSizeChanged runs the fit again once the size is
        // known.
        if (drawable != null && getWidth() > 0 && drawable.getIntrinsicWidth() > 0) {
            RectF photo = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            matrix.setRectToRect(photo, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(matrix);
    }

    // Moves the zoomed photo, keeping it centred where it is smaller than the view and the view covered elsewhere
    private void pan(float dx, float dy) {
        matrix.postTranslate(dx, dy);
        // The drawable bounds mapped through the matrix give the photo's current rectangle in view
        // coordinates.
        RectF photo = new RectF(getDrawable().getBounds());
        matrix.mapRect(photo);
        matrix.postTranslate(limit(photo.left, photo.right, getWidth()), limit(photo.top, photo.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    /**
     * Returns the shift that keeps one axis in range. For a view of 100: a photo from 10 to 70
     * gives (100-60)/2-10 = 10, centring it at 20..80; a photo from 20 to 270 gives -20, so its
     * left edge meets the view's; a photo from -200 to 50 gives 50, so its right edge meets the
     * view's.
     */
    private static float limit(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }
}
