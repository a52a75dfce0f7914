/*
 * Stand-in for com.google.android.exoplayer2.ExoPlayerFactory (ExoPlayer 2.8/2.9; only later, incompatible
 * versions are served): makes the stand-in player.
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, DefaultTrackSelector trackSelector, DefaultLoadControl loadControl) {
        return new SimpleExoPlayer(context);
    }
}
