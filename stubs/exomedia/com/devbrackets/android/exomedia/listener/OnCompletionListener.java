/*
 * Stand-in for com.devbrackets.android.exomedia.listener.OnCompletionListener (ExoMedia 4; only later, incompatible versions
 * are served): told when the video played to its end.
 */
package com.devbrackets.android.exomedia.listener;

public interface OnCompletionListener {
    void onCompletion();
}
