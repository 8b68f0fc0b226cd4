/*
 * Stand-in for the zoomable image view library, which no registry here serves.
 * Written from the app's calls (ImageViewActivity): an ImageView that zooms with a pinch,
 * tells the listener of each step and reports its scale (1 = not zoomed).
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    private static final float MAX_SCALE = 3f;

    private final Matrix zoomMatrix = new Matrix();
    private ScaleGestureDetector detector;
    private OnScaleChangedListener scaleListener;
    private float scale = 1f;
    private ScaleType restingScaleType;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                zoomBy(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }
        });
    }

    public float getScale() {
        return scale;
    }

    public void setOnScaleChangeListener(OnScaleChangedListener listener) {
        scaleListener = listener;
    }

    /**
     * Only pinches reach the detector, and every touch is consumed. The library's PhotoView also
     * pans a zoomed picture with a drag and zooms on a double tap; in this stub neither happens.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        return true;
    }

    /** A new picture starts unzoomed. */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (zoomMatrix != null && scale != 1f) {
            resetZoom();
        }
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        factor = newScale / scale;
        if (factor == 1f) {
            return;
        }
        if (scale == 1f) {
            restingScaleType = getScaleType();
            zoomMatrix.reset();
        }
        scale = newScale;
        if (scale == 1f) {
            resetZoom();
        } else {
            zoomMatrix.postScale(factor, factor, focusX - getPaddingLeft(), focusY - getPaddingTop());
            Matrix m = new Matrix();
            m.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth() - getPaddingLeft() - getPaddingRight(),
                            getHeight() - getPaddingTop() - getPaddingBottom()),
                    Matrix.ScaleToFit.CENTER);
            m.postConcat(zoomMatrix);
            setScaleType(ScaleType.MATRIX);
            setImageMatrix(m);
        }
        if (scaleListener != null) {
            scaleListener.onScaleChange(factor, focusX, focusY);
        }
    }

    private void resetZoom() {
        scale = 1f;
        zoomMatrix.reset();
        setImageMatrix(null);
        if (restingScaleType != null) {
            setScaleType(restingScaleType);
        }
    }
}
