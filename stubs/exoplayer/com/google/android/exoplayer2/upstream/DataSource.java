/*
 * Stand-in for com.google.android.exoplayer2.upstream.DataSource (ExoPlayer 2.8/2.9; only later, incompatible
 * versions are served): a readable source and the factory a media source takes.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {
    interface Factory {
        DataSource createDataSource();
    }

    long open(DataSpec dataSpec) throws IOException;

    Uri getUri();
}
