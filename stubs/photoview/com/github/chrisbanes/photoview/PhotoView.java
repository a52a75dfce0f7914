/*
 * Stand-in for com.github.chrisbanes.photoview.PhotoView (PhotoView 2.x, not served): hands on to
 * the served PhotoView 1.2 (package uk.co.senab.photoview), adding the 2.x names the app calls.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

public class PhotoView extends uk.co.senab.photoview.PhotoView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Unlike PhotoView 2.x, which returns the view's own attacher, each call here builds a new
     * wrapper object.
     */
    public PhotoViewAttacher getAttacher() {
        return new PhotoViewAttacher(getIPhotoViewImplementation());
    }

    public void setOnScaleChangeListener(final OnScaleChangedListener listener) {
        setOnScaleChangeListener(listener == null ? null
                : new uk.co.senab.photoview.PhotoViewAttacher.OnScaleChangeListener() {
                    @Override
                    public void onScaleChange(float scaleFactor, float focusX, float focusY) {
                        listener.onScaleChange(scaleFactor, focusX, focusY);
                    }
                });
    }
}
