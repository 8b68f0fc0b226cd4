/*
 * Stand-in for the zoomable image view library, which no registry here serves.
 * Written from the app's calls (ImageViewActivity): told after each pinch step.
 */
package com.github.chrisbanes.photoview;

public interface OnScaleChangedListener {

    /**
     * @param scaleFactor this step's scale change (above 1 zooms in)
     * @param focusX the pinch focus, in view coordinates
     * @param focusY the pinch focus, in view coordinates
     */
    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
