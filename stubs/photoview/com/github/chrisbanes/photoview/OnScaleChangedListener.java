/*
 * Stand-in for com.github.chrisbanes.photoview.OnScaleChangedListener (PhotoView 2.x, not served):
 * told of each change of zoom, as PhotoView 1.2's OnScaleChangeListener is.
 */
package com.github.chrisbanes.photoview;

public interface OnScaleChangedListener {
    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
