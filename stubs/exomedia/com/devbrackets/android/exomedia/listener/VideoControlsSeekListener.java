/*
 * Stand-in for com.devbrackets.android.exomedia.listener.VideoControlsSeekListener (ExoMedia 4; only later, incompatible versions
 * are served): asked when the user seeks; returning true means the\n * listener did the seek itself, false lets the controls seek the video.
 */
package com.devbrackets.android.exomedia.listener;

public interface VideoControlsSeekListener {
    boolean onSeekStarted();

    boolean onSeekEnded(long seekTime);
}
