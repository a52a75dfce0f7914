/*
 * Stand-in for com.google.android.exoplayer2.source.ExtractorMediaSource (ExoPlayer 2.8/2.9; only later, incompatible
 * versions are served): names the media the stand-in player opens.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

public final class ExtractorMediaSource {
    public static final class Factory {
        /** The stand-in player reads the uri itself, so the data source factory is not kept. */
        public Factory(DataSource.Factory dataSourceFactory) {
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri);
        }
    }

    private final Uri uri;
    private ExtractorMediaSource(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
