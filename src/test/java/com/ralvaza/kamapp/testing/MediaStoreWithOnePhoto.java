/*
 * Stands in for the media store as a content provider. A test calls holds with a file path, which
 * stores the path and registers this provider under the media store authority. Each query on a URI
 * containing "/images/" then answers one row whose columns follow the caller's projection; other
 * URIs get an empty cursor.
 */
package com.ralvaza.kamapp.testing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/** The device's media store (which Robolectric lacks) with one photo in the bucket "Camera". */
public class MediaStoreWithOnePhoto extends ContentProvider {
    /**
     * Static, so the path set by holds is seen by the provider instance Robolectric creates; if
     * holds never ran, the DATA column reads null.
     */
    public static String photoPath;

    /** The media store holds the photo at this path. */
    public static void holds(String path) {
        photoPath = path;
        // Registration comes after the path is stored, so the provider already sees it on its
        // first query.
        Robolectric.setupContentProvider(MediaStoreWithOnePhoto.class, MediaStore.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // Queries on any URI without "/images/" get the requested columns and no rows, so the app
        // finds nothing there.
        if (!uri.toString().contains("/images/")) return cursor;
        // The row is built in the caller's projection order, so any set of columns the caller asks
        // for lines up with its cursor reads.
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            switch (projection[i]) {
                case MediaStore.Images.Media.BUCKET_DISPLAY_NAME: row[i] = "Camera"; break;
                case MediaStore.MediaColumns.DATA: row[i] = photoPath; break;
                case MediaStore.MediaColumns._ID: row[i] = "42"; break;
                case MediaStore.MediaColumns.DATE_ADDED: row[i] = "1700000000"; break;
                // Every column not named above reads "640", whatever it is.
                default: row[i] = "640";
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    /**
     * The provider only answers queries: inserts return null, and deletes and updates change
     * nothing and report zero rows.
     */
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
