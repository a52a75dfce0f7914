/*
 * Stand-in for com.github.chrisbanes.photoview.PhotoViewAttacher (PhotoView 2.x, not served): the
 * 2.x calls the app makes, handed on to the attacher of the served PhotoView 1.2.
 */
package com.github.chrisbanes.photoview;

import uk.co.senab.photoview.IPhotoView;

public class PhotoViewAttacher {
    private final IPhotoView attacher;

    PhotoViewAttacher(IPhotoView attacher) {
        this.attacher = attacher;
    }

    /** Turns the image to the given angle in degrees (not added to the current one). */
    public void setBaseRotation(float degrees) {
        attacher.setRotationTo(degrees);
    }
}
