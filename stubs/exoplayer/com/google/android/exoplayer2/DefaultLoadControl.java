/*
 * Stand-in for com.google.android.exoplayer2.DefaultLoadControl (ExoPlayer 2.8/2.9; only later, incompatible
 * versions are served): buffering policy token; the stand-in player buffers as Android's MediaPlayer does.
 */
package com.google.android.exoplayer2;

public class DefaultLoadControl {
}
