/*
 * Prepares a gallery video for upload in two background steps: it saves a thumbnail of the frame
 * at the clip's start time, then re-encodes the video, possibly at a smaller size. The work runs
 * on a copy of the GalleryFile, and the thumbnail step writes its thumb and overlay paths into
 * that copy before compression starts. Both AsyncTasks run on the serial executor, so compression
 * begins only from the thumbnail task's onFinish. Events reach the caller through
 * PrepareVideoListener, with thumbnail errors only logged. The static size and bitrate helpers
 * decide the output size from the source width and height.
 */
package com.ralvaza.kamapp.gallery;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.TypedValue;

import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.gallery.models.GalleryFile;
import com.ralvaza.kamapp.gallery.silicompressorr.SiliCompressor;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsFile;

import java.io.File;

import timber.log.Timber;

public class VideoEditHelper {

    /**
     * Sources wider than 720 are brought down to 640, and others keep their width. The result is
     * rounded down to an even number, e.g. 1920 gives 640 and 719 gives 718.
     */
    public static int getTargetWidth(int originalWidth) {
        int returnWidth;
        if (originalWidth > 720) {
            returnWidth = 640;
        } else {
            returnWidth = originalWidth;
        }
        returnWidth = returnWidth - (returnWidth % 2);
        return returnWidth;
    }

    /**
     * Uses the same width-over-720 test as getTargetWidth, so the two stay paired: for 1920x1080
     * the ratio is 0.5625 and the height is floor(0.5625 * 640) = 360, which is then made even.
     * Only the width is tested, so a 720x1280 portrait clip keeps both of its sizes.
     */
    public static int getTargetHeight(int originalWidth, int originalHeight) {
        double ratio = (double) originalHeight / originalWidth;

        int returnHeight;
        if (originalWidth > 720 ) {
            returnHeight = (int) Math.floor(ratio * 640);
        } else {
            returnHeight = originalHeight;
        }
        returnHeight = returnHeight - (returnHeight % 2);
        return returnHeight;
    }

    /**
     * Unlike the size helpers, this also tests the height, so a 720x1280 portrait clip gets
     * 2,000,000 even though its size is kept. It returns 0 when neither side exceeds 720.
     */
    public static int getTargetBitrate(int originalWidth, int originalHeight) {
        int newBitrate;
        if(originalWidth > 720 || originalHeight > 720)
            newBitrate = 2000000;
        else
            newBitrate = 0;
        return newBitrate;
    }

    /**
     * Same flow with snapLevel -1 and a null output file name.
     */
    public static void prepareVideoForUpload(GalleryFile copyOfGalleryFile, PrepareVideoListener prepareVideoListener) {
        prepareVideoForUpload(copyOfGalleryFile, -1, null, prepareVideoListener);
    }

    /**
     * Save frame with startTime of video.
     * Start video compression after that
     */
    public static void prepareVideoForUpload(GalleryFile copyOfGalleryFile, int snapLevel, String fileName, PrepareVideoListener prepareVideoListener) {
        // The listeners below mutate this copy, not the caller's object.
        final GalleryFile videoFile = new GalleryFile(copyOfGalleryFile);
        CompressVideoListener compressVideoListener = new CompressVideoListener() {
            @Override
            public void onStart() {
                Timber.w("COMPRESS LISTENER START");
            }

            @Override
            public void onError() {
                Timber.w("COMPRESS LISTENER ERROR");
                if (prepareVideoListener != null) {
                    prepareVideoListener.onCompressError();
                }
            }

            @Override
            public void onFinish(String compressedFilePath, String thumbPath) {
                Timber.w("COMPRESS LISTENER FINISH");
                if (prepareVideoListener != null) {
                    prepareVideoListener.onFinish(videoFile, compressedFilePath, thumbPath);
                }
            }
        };
        SaveVideoThumbListener thumbListener = new SaveVideoThumbListener() {
            @Override
            public void onStart() {
                Timber.w("THUMB LISTENER START");
                if (prepareVideoListener != null) {
                    prepareVideoListener.onStart();
                }
            }

            @Override
            public void onError() {
                Timber.w("THUMB LISTENER ERROR");
            }

            @Override
            public void onFinish(String thumbName, String thumbPath, String videoOverlayFilePath) {
                Timber.w("THUMB LISTENER FINISH");
                if (prepareVideoListener != null) {
                    prepareVideoListener.onThumb(thumbName, thumbPath);
                }
                videoFile.thumbPath = thumbPath;
                videoFile.overlayFilePath = videoOverlayFilePath;
                // Compression starts only here, after the thumbnail and overlay paths are known,
                // because the compress task reads them from videoFile.
                compressVideo(videoFile, snapLevel, fileName, compressVideoListener);
            }
        };
        // Starts the chain: thumbnail task, then compression from the thumbnail listener's
        // onFinish.
        saveFrameForThumb(videoFile, thumbListener);
    }

    /**
     * Calls onError on the listener when the file is missing or empty. A width or height
     * that is not positive is taken from metadata, or else from a decoded frame. If both sources
     * fail, it stays non-positive.
     */
    public static void compressVideo(GalleryFile videoFile, int snapLevel, String fileName, CompressVideoListener compressVideoListener) {
        File oldFile = new File(videoFile.path);
        String mCompressDirPath = Utils.getTempFolderPath();

        // A missing or zero-length file skips all probing and reports onError straight away.
        if (oldFile.exists() && oldFile.length() > 0) {
            Bitmap bitmap = null;
            int originalWidth = videoFile.originalWidth;
            int originalHeight = videoFile.originalHeight;


            if (!TextUtils.isEmpty(videoFile.path) && oldFile.length() > 0 && oldFile.exists()) {
                // Only sizes that are not positive are probed. Sizes already set on the
                // GalleryFile are used as they are.
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                try {
                metaRetriever.setDataSource(videoFile.path);
                // if no proper size info
                if (originalWidth <= 0) {
                    // try get info from metadata
                    String originalWidthStr = metaRetriever.
                            extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    if (originalWidthStr == null) {
                        // try generate thumbnail and get its width
                        bitmap = metaRetriever.getFrameAtTime();
                        if (bitmap != null) {
                            originalWidth = bitmap.getWidth();
                        }
                    } else {
                        // A non-numeric value throws here, and the catch below turns it into
                        // onError.
                        originalWidth = Integer.parseInt(originalWidthStr);
                    }
                }
                // if no proper size info
                if (originalHeight <= 0) {
                    String originalHeightStr = metaRetriever
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    if (originalHeightStr == null) {
                        // try generate thumbnail and get its height
                        if (null == bitmap)
                            bitmap = metaRetriever.getFrameAtTime();
                        if (bitmap != null) {
                            originalHeight = bitmap.getHeight();
                        }
                    } else {
                        originalHeight = Integer.parseInt(originalHeightStr);
                    }
                }
                } catch (Exception e) {
                    Timber.e(e);
                    if (compressVideoListener != null)
                        compressVideoListener.onError();
                    // Returns so no compression task is started after a probing failure.
                    return;
                } finally {
                    // release() declares IOException from API 29 on
                    try {
                        metaRetriever.release();
                    } catch (java.io.IOException ignored) {
                    }
                }
            }
            int newWidth = VideoEditHelper.getTargetWidth(originalWidth);
            int newHeight = VideoEditHelper.getTargetHeight(originalWidth, originalHeight);
            int newBitrate = VideoEditHelper.getTargetBitrate(originalWidth, originalHeight);
            // The source path and temp output folder are passed as the task's execute arguments,
            // which become strings[0] and strings[1] in doInBackground.
            new VideoCompressAsyncTask(newWidth, newHeight, videoFile.startTime,
                    videoFile.endTime, newBitrate, snapLevel, videoFile.thumbPath, videoFile.overlayFilePath, fileName, compressVideoListener).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, videoFile.path, mCompressDirPath);
        } else if (compressVideoListener != null) {
            compressVideoListener.onError();
        }
    }

    /**
     * On the serial executor this task finishes before any compression task that is queued later.
     */
    private static void saveFrameForThumb(GalleryFile videoFile, SaveVideoThumbListener thumbListener) {
        SaveVideoThumbAsyncTask saveVideoThumbAsyncTask =
                new SaveVideoThumbAsyncTask(videoFile, thumbListener);
        saveVideoThumbAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Saves a JPEG thumbnail of the video frame at startTime, scaled to fit 512x512. When the file
     * has edits, it also saves a transparent PNG holding only the drawn overlay.
     */
    static class SaveVideoThumbAsyncTask extends AsyncTask<String, String, String> {

        SaveVideoThumbListener thumbListener;
        GalleryFile videoFile;
        String thumbFileName, videoOverlayFilePath;

        Paint linePaint, textPaint;
        int defaultTextSize;

        /**
         * The thumbnail name is the video's base name with ".jpg", e.g. "clip.mp4" gives
         * "clip.jpg". If the file does not exist, the GalleryFile _id is used as the name.
         */
        public SaveVideoThumbAsyncTask(GalleryFile videoFile, SaveVideoThumbListener thumbListener) {
            this.thumbListener = thumbListener;
            this.videoFile = videoFile;

            File oldFile = new File(this.videoFile.path);
            if (oldFile.exists()) {
                String oldFileName = oldFile.getName();
                oldFileName = UtilsFile.removeExtension(oldFileName);
                thumbFileName = oldFileName + ".jpg";
            } else {
                thumbFileName = videoFile._id;
            }

            linePaint = new Paint();
            linePaint.setDither(true);
            linePaint.setAntiAlias(true);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(15.0f);
            linePaint.setStrokeCap(Paint.Cap.ROUND);

            textPaint = new Paint();
            textPaint.setDither(true);
            textPaint.setAntiAlias(true);
            textPaint.setTextAlign(Paint.Align.CENTER);
            // 56sp converted to pixels with the app's display metrics, passed to
            // drawOverlayToCanvas as the default text size.
            defaultTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 56, KamappApplication.getAppContext().getResources().getDisplayMetrics());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (thumbListener != null)
                thumbListener.onStart();
        }

        @Override
        protected String doInBackground(String... strings) {
            String thumbPath = GalleryActivity.getGalleryCachePath() + "/" + thumbFileName;
            Bitmap originalBitmap, scaledBitmap;
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            try {

                metaRetriever.setDataSource(videoFile.path);
                // getFrameAtTime takes microseconds, so startTime, in milliseconds, is scaled by
                // 1000. OPTION_NEXT_SYNC picks the first sync frame at or after that time.
                originalBitmap = metaRetriever.getFrameAtTime(videoFile.startTime * 1000L, MediaMetadataRetriever.OPTION_NEXT_SYNC);

                // The overlay is drawn twice. The first copy goes onto a transparent bitmap the
                // size of the frame and is saved as a PNG for the compressor. The second copy goes
                // onto the frame itself, so the thumbnail shows the edits.
                if (videoFile.editList != null && videoFile.editList.size() > 0) {
                    String overlayPath = Utils.getTempFolderPath() + "/overlay_" + UtilsFile.removeExtension(thumbFileName) + ".png";
                    Bitmap videoOverlay = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas overlayVideoCanvas = new Canvas(videoOverlay);
                    overlayVideoCanvas.drawColor(Color.TRANSPARENT);
                    videoFile.drawOverlayToCanvas(overlayVideoCanvas, linePaint, textPaint, defaultTextSize);
                    Utils.saveBitmapToFile(videoOverlay, overlayPath);
                    // Set only when there are edits, so it stays null otherwise and onPostExecute
                    // passes null on.
                    videoOverlayFilePath = overlayPath;
                    videoOverlay.recycle();

                    Canvas videoCanvas = new Canvas(originalBitmap);
                    videoFile.drawOverlayToCanvas(videoCanvas, linePaint, textPaint, defaultTextSize);
                }
                scaledBitmap = scaleThumbnail(originalBitmap, 512, 512);
                Utils.saveBitmapToFile(scaledBitmap, thumbPath);
                scaledBitmap.recycle();
            } catch (Exception e) {
                e.printStackTrace();
                if (thumbListener != null)
                    thumbListener.onError();
            } finally {
                try {
                    metaRetriever.release();
                } catch (java.io.IOException ignored) {
                }
            }
            // The computed path is returned even if an exception was caught above.
            return thumbPath;
        }

        @Override
        protected void onPostExecute(String thumbPath) {
            super.onPostExecute(thumbPath);
            if (thumbListener != null)
                thumbListener.onFinish(thumbFileName, thumbPath, videoOverlayFilePath);

        }
    }

    /**
     * Runs the compressor in the background with the target size, bitrate, trim times and overlay.
     * It reports the output path and the thumbnail path it was given.
     */
    static class VideoCompressAsyncTask extends AsyncTask<String, String, String> {
        String thumbPath, overlayPath;
        long startTime, endTime;
        int width, height, bitrate, snapLevel;
        String fileName;

        CompressVideoListener listener;

        public VideoCompressAsyncTask(int width, int height, long startTime, long endTime, int bitrate, int level, String thumbPath, String overlayPath, String fileName, CompressVideoListener listener) {
            this.listener = listener;
            this.width = width;
            this.height = height;
            this.startTime = startTime;
            this.endTime = endTime;
            this.bitrate = bitrate;
            this.snapLevel = level;
            this.thumbPath = thumbPath;
            this.overlayPath = overlayPath;
            this.fileName = fileName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (listener != null)
                listener.onStart();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Start and end times are scaled by 1000, the same conversion from milliseconds the
            // thumbnail step uses.
            String videoFilePath = new SiliCompressor.Builder(KamappApplication.getAppContext()).build().compressVideo(strings[0], strings[1], width, height, startTime * 1000, endTime * 1000, bitrate, snapLevel, overlayPath, fileName);
            return videoFilePath;
        }

        @Override
        protected void onPostExecute(String path) {
            super.onPostExecute(path);
            if (listener != null)
                listener.onFinish(path, thumbPath);

            File file = new File(path);
            // The size is only for the log line: 2560 bytes-per-KB math gives 2560 KB, which is at
            // least 1024 and prints as "2.5 MB".
            float size = file.length() / 1024f; // Get size and convert bytes into Kb.

            String newSize;
            if (size >= 1024) {
                newSize = size / 1024 + " MB";
            } else {
                newSize = size + " KB";
            }

            Timber.i("Path: " + path + "\nNewSize: " + newSize);
        }
    }

    /**
     * Fits the bitmap inside newWidth x newHeight while keeping its aspect ratio. The limiting
     * side is taken from whichever aspect is wider. For example, 1920x1080 into 512x512 gives
     * 512x288, and 1080x1920 gives 288x512. A box with a side of zero or less returns the input
     * bitmap unchanged.
     */
    private static Bitmap scaleThumbnail(Bitmap bitmap, int newWidth, int newHeight) {
        if (newHeight > 0 && newWidth > 0) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            float srcAspect = (float) width / (float) height;
            float dstAspect = (float) newWidth / (float) newHeight;
            if (dstAspect > srcAspect) {
                newWidth = (int) ((float) newHeight * srcAspect);
            } else {
                newHeight = (int) ((float) newWidth / srcAspect);
            }
            return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        }
        return bitmap;
    }


    /**
     * Events of one compression run. onFinish receives the compressor's output path and the
     * thumbnail path given to the task.
     */
    public interface CompressVideoListener {
        void onStart();

        void onError();

        void onFinish(String compressedFilePath, String thumbPath);
    }

    /**
     * Events of the thumbnail step. The overlay path is null when the video has no edits.
     */
    public interface SaveVideoThumbListener {
        void onStart();

        void onError();

        void onFinish(String thumbName, String thumbPath, String overlayFilePath);
    }

    /**
     * Caller-facing events of prepareVideoForUpload. onStart and onThumb come from the thumbnail
     * step, and onCompressError and onFinish come from compression. onFinish carries the working
     * copy with its thumb and overlay paths filled in.
     */
    public interface PrepareVideoListener {
        void onStart();
        void onThumb(String thumbName, String thumbPath);
        void onCompressError();
        void onFinish(GalleryFile videoFile, String compressedFilePath, String thumbPath);
    }
}
