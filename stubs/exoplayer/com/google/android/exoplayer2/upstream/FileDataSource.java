/*
 * Stand-in for com.google.android.exoplayer2.upstream.FileDataSource (ExoPlayer 2.8/2.9; only later, incompatible
 * versions are served): opens a local file and tells its length.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.File;
import java.io.IOException;

public final class FileDataSource implements DataSource {
    public static class FileDataSourceException extends IOException {
        public FileDataSourceException(String message) {
            super(message);
        }
    }

    private Uri uri;

    public FileDataSource() {
    }

    @Override
    public long open(DataSpec dataSpec) throws FileDataSourceException {
        String path = dataSpec.uri.getPath();
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile() || !file.canRead()) {
            throw new FileDataSourceException("cannot read " + dataSpec.uri);
        }
        uri = dataSpec.uri;
        // Gives the whole file length; ExoPlayer's version counts from the spec's position and
        // honours its length.
        return file.length();
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    public void close() throws FileDataSourceException {
        uri = null;
    }
}
