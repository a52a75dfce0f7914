/*
 * Runs on an AsyncTask to take a mini-kind video frame thumbnail from a file and write it into the
 * gallery cache folder under a given name. The saved path and the caller's list position are then
 * reported back on the main thread. Arguments arrive as strings: source path, cache file name, and
 * position as decimal text.
 */
package com.ralvaza.kamapp.gallery;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.ralvaza.kamapp.utils.Utils;

import java.io.File;

import timber.log.Timber;

public class GetImageThumbnailTask extends AsyncTask<String, Void, String> {
    OnImageThumbnailLoad listener;
    int position;

    public interface OnImageThumbnailLoad {
        void onThumbnailFetched(String path, int position);
    }

    public GetImageThumbnailTask(OnImageThumbnailLoad listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... strings) {
        Timber.w("GET THUMB START");
        String path = strings[0];
        String fileName = strings[1];
        position = Integer.parseInt(strings[2]);
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(new File(path).getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
        if (bitmap != null) {
            path = GalleryActivity.getGalleryCachePath() + "/" + fileName;
            Utils.saveBitmapToFile(bitmap, path);
            return path;
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // Runs on the UI thread. s is null when no thumbnail could be made, so listeners must
        // accept a null path.
        listener.onThumbnailFetched(s, position);
    }
}
