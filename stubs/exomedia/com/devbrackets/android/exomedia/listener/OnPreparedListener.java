/*
 * Stand-in for com.devbrackets.android.exomedia.listener.OnPreparedListener (ExoMedia 4; only later, incompatible versions
 * are served): told when the video is ready to play.
 */
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {
    void onPrepared();
}
