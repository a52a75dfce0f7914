package com.ralvaza.kamapp.gallery.videoTrimmer.interfaces;

/**
 * Told by HgLVideoTrimmer which part of a video is kept. Times are in milliseconds.
 */
public interface OnTrimWindowChangedListener {
    void onTrimWindowChanged(String id, long startTime, long endTime);
}
