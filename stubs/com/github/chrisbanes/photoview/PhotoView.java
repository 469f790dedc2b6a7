// Stand-in for PhotoView's PhotoView (com.github.chrisbanes:PhotoView, not served): an image view that keeps its
// minimum and maximum scale (no zooming) and reports a tap (a touch lifted without moving beyond the touch slop)
// that lands outside the drawn image to its OnOutsidePhotoTapListener.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class PhotoView extends AppCompatImageView {

    private static final float MEDIUM_SCALE = 1.75f;

    private float minimumScale = 1.0f;
    private float maximumScale = 3.0f;
    private OnOutsidePhotoTapListener outsidePhotoTapListener;
    private float downX;
    private float downY;

    /** Made from the layout only. */
    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMinimumScale(float minimumScale) {
        if (minimumScale >= MEDIUM_SCALE) {
            throw new IllegalArgumentException("Minimum zoom has to be less than Medium zoom. Call setMinimumZoom() with a more appropriate value");
        }
        this.minimumScale = minimumScale;
    }

    public void setMaximumScale(float maximumScale) {
        if (maximumScale <= MEDIUM_SCALE) {
            throw new IllegalArgumentException("Medium zoom has to be less than Maximum zoom. Call setMaximumZoom() with a more appropriate value");
        }
        this.maximumScale = maximumScale;
    }

    public void setOnOutsidePhotoTapListener(OnOutsidePhotoTapListener listener) {
        this.outsidePhotoTapListener = listener;
    }

    /**
     * Every touch is consumed, but the image never zooms or pans, unlike the library's PhotoView,
     * which scales on pinch and double tap; only an outside tap is reported.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            boolean tap = Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop;
            RectF drawn = getDisplayRect();
            if (tap && drawn != null && !drawn.contains(event.getX(), event.getY()) && outsidePhotoTapListener != null) {
                outsidePhotoTapListener.onOutsidePhotoTap(this);
            }
        }
        return true;
    }

    /** Where the drawable is drawn, in view coordinates, or null without a drawable. */
    private RectF getDisplayRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF rect;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            rect = new RectF(0, 0, getWidth() - getPaddingLeft() - getPaddingRight(),
                    getHeight() - getPaddingTop() - getPaddingBottom());
        } else {
            rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            getImageMatrix().mapRect(rect);
        }
        rect.offset(getPaddingLeft(), getPaddingTop());
        return rect;
    }
}
