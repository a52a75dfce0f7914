/*
 * Stand-in for com.google.android.exoplayer2.trackselection.DefaultTrackSelector (ExoPlayer 2.8/2.9; only later, incompatible
 * versions are served): track choice token; the stand-in player plays the one track MediaPlayer picks.
 */
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
}
