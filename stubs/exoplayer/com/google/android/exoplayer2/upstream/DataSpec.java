/*
 * Stand-in for com.google.android.exoplayer2.upstream.DataSpec (ExoPlayer 2.8/2.9; only later, incompatible
 * versions are served): where to read from.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

public final class DataSpec {
    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}
