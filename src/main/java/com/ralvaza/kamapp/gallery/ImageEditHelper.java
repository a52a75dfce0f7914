/*
 * Prepares gallery images for upload in two background stages on AsyncTask's serial executor. The
 * optional first stage decodes the image, applies its EXIF rotation, draws the user's edits on top
 * and saves a new file. The second stage compresses through SiliCompressor into the temp folder.
 * prepareImageForUpload works on a copy of the GalleryFile and chains the stages through nested
 * listeners. The drawn file's path feeds compression, and the final compressed path reaches the
 * caller's PrepareImageListener together with the copy. Both tasks share the serial executor, so
 * queued jobs run one at a time in the order they were submitted.
 */
package com.ralvaza.kamapp.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.util.TypedValue;

import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.gallery.models.GalleryFile;
import com.ralvaza.kamapp.gallery.silicompressorr.SiliCompressor;
import com.ralvaza.kamapp.utils.Utils;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

public class ImageEditHelper {

    public interface CompressImageListener {
        void onStart();
        void onError();
        void onFinish(String path);
    }

    public interface PrepareImageListener {
        void onStart();
        void onCompressError();
        void onFinish(GalleryFile galleryFile, String compressedPath);
    }

    /**
     * Convenience overload that passes index -1 and a null file name through unchanged to the
     * compressor.
     */
    public static void prepareImageForUpload(GalleryFile file, PrepareImageListener prepareImageListener) {
        prepareImageForUpload(file, -1, null, prepareImageListener);
    }

    public static void prepareImageForUpload(GalleryFile file, int index, String fileName, PrepareImageListener prepareImageListener) {
        // This copy, not the caller's object, is what both stages read from and what onFinish
        // hands back.
        GalleryFile copyOfGalleryFile = new GalleryFile(file);

        // Adapts compression events to the caller's listener. Every forward is null-checked
        // because prepareImageListener may be null.
        CompressImageListener compressImageListener = new CompressImageListener() {
            @Override
            public void onStart() {
                Timber.w("COMPRESS LISTENER START");
                if (prepareImageListener != null)
                    prepareImageListener.onStart();
            }

            @Override
            public void onError() {
                Timber.w("COMPRESS LISTENER ERROR");
                if (prepareImageListener != null)
                    prepareImageListener.onCompressError();
            }

            @Override
            public void onFinish(String path) {
                Timber.w("COMPRESS LISTENER FINISH");
                if (prepareImageListener != null)
                    prepareImageListener.onFinish(copyOfGalleryFile, path);
            }
        };

        // Bridges the overlay stage into compression. The overlay task may call onError and still
        // call onFinish afterwards with the path it had built. For that reason failed is
        // remembered here, and onFinish then reports null instead of compressing.
        DrawImageOverlayAsyncTask.Listener drawOverlayListener = new DrawImageOverlayAsyncTask.Listener() {
            boolean failed;

            @Override
            public void onStart() {
                Timber.w("DRAW OVERLAY LISTENER START");
            }

            @Override
            public void onError() {
                Timber.w("DRAW OVERLAY LISTENER ERROR");
                failed = true;
                compressImageListener.onError();
            }

            @Override
            public void onFinish(String path) {
                Timber.w("DRAW OVERLAY LISTENER FINISH");
                if (failed) {
                    compressImageListener.onFinish(null);
                    return;
                }
                // The drawn file already contains the edits, so no separate overlay path is given
                // to compression.
                compressImage(path, index, null, fileName, compressImageListener);
            }
        };

        // If edits are present, they are drawn first and the result is compressed. Otherwise the
        // original path is compressed directly, with overlayFilePath passed along to the
        // compressor.
        if (copyOfGalleryFile.editList != null && copyOfGalleryFile.editList.size() > 0) {
            drawImageOverlay(copyOfGalleryFile, fileName, drawOverlayListener);
        } else {
            compressImage(copyOfGalleryFile.path, index, copyOfGalleryFile.overlayFilePath, fileName, compressImageListener);
        }
    }

    public static void compressImage(String path, CompressImageListener listener) {
        compressImage(path, -1, null, null, listener);
    }

    /**
     * Queues compression of path into Utils.getTempFolderPath(). If the file is missing or has
     * zero length, no task is started and the listener receives no callback at all.
     */
    public static void compressImage(String path, int index, String overlayPath, String fileName, CompressImageListener listener) {
        File imageFile = new File(path);
        String destinationFolderPath = Utils.getTempFolderPath();

        if (imageFile.exists() && imageFile.length() > 0) {
            new ImageCompressAsyncTask(listener, index, overlayPath, fileName).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, path, destinationFolderPath);
        }
    }

    /**
     * Background compression step. onStart runs on the UI thread before the work, the
     * SiliCompressor call runs in doInBackground, and onFinish then receives the resulting path,
     * which is null if compression threw.
     */
    static class ImageCompressAsyncTask extends AsyncTask<String, String, String> {
        CompressImageListener listener;
        int index;
        String fileName, overlayPath;

        public ImageCompressAsyncTask(CompressImageListener listener, int index, String overlayPath, String fileName) {
            this.listener = listener;
            this.index = index;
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
        protected String doInBackground(String... paths) {
            String newCompressedFilePath = null;
            try {
                Context applicationContext = KamappApplication.getAppContext();
                newCompressedFilePath = new SiliCompressor.Builder(applicationContext).build().compress(paths[0], new File(paths[1]), index, overlayPath, fileName);
            } catch (Exception e) {
                e.printStackTrace();
                // onError is called here from the background thread, and onPostExecute still
                // follows with onFinish(null).
                if (listener != null) {
                    listener.onError();
                }
            }
            return newCompressedFilePath;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (listener != null) {
                listener.onFinish(s);
            }
        }
    }

    /**
     * Produces a new image with the GalleryFile's edits painted over it. Output goes to the temp
     * folder under fileName, or to a fresh temp file prefixed "overlay" when fileName is null.
     */
    static class DrawImageOverlayAsyncTask extends AsyncTask<Void, Void, String> {
        Listener listener;
        String fileName;
        GalleryFile editedImage;
        Paint linePaint, textPaint;
        int defaultTextSize;

        public interface Listener {
            void onStart();
            void onError();
            void onFinish(String path);
        }

        public DrawImageOverlayAsyncTask(GalleryFile editedImage, String fileName, Listener listener) {
            this.listener = listener;
            this.fileName = fileName;
            this.editedImage = editedImage;

            linePaint = new Paint();
            linePaint.setDither(true);
            linePaint.setAntiAlias(true);
            linePaint.setStyle(Paint.Style.STROKE);
            // Line strokes are 15 px wide with round caps.
            linePaint.setStrokeWidth(15);
            linePaint.setStrokeCap(Paint.Cap.ROUND);

            textPaint = new Paint();
            textPaint.setDither(true);
            textPaint.setAntiAlias(true);
            textPaint.setTextAlign(Paint.Align.CENTER);
            // Base text size is 56sp converted to pixels for the current display, e.g. 168 px at a
            // scaled density of 3.0.
            defaultTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 56, KamappApplication.getAppContext().getResources().getDisplayMetrics());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (listener != null)
                listener.onStart();
        }

        @Override
        protected String doInBackground(Void... voids) {
            String savedImagePath = null;
            try {
                // The output path is decided before decoding, so it is returned to onFinish even
                // when decoding later fails and onError has been sent.
                savedImagePath = fileName != null ? Utils.getTempFolderPath() + "/" + fileName
                        : File.createTempFile("overlay", null, new File(Utils.getTempFolderPath())).getPath();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A Canvas can only draw into a mutable bitmap.
                options.inMutable = true;

                Bitmap decodedBitmap = BitmapFactory.decodeFile(editedImage.path, options);
                if (decodedBitmap != null) {
                    // Rotate the bitmap if it has EXIF data orientation stuff
                    try {
                        ExifInterface exifInterface = new ExifInterface(editedImage.path);
                        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                        Timber.d("Exif: %s", orientation);
                        Matrix matrix = new Matrix();
                        // EXIF orientation values 6, 3 and 8 map to rotations of 90, 180 and 270
                        // degrees. Any other value, including undefined and the mirrored values,
                        // leaves the matrix as identity.
                        if (orientation == 6) {
                            matrix.postRotate(90);
                            Timber.d("Exif: %s", orientation);
                        } else if (orientation == 3) {
                            matrix.postRotate(180);
                            Timber.d("Exif: %s", orientation);
                        } else if (orientation == 8) {
                            matrix.postRotate(270);
                            Timber.d("Exif: %s", orientation);
                        }
                        // The bitmap is re-created through the matrix even when no rotation was
                        // applied. If reading EXIF throws, this step is skipped and the decoded
                        // bitmap is kept as it is.
                        decodedBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight(), matrix, true); // rotating bitmap
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    Canvas drawCanvas = new Canvas(decodedBitmap);
                    // Edits are drawn after rotation, so their coordinates apply to the upright
                    // image.
                    editedImage.drawOverlayToCanvas(drawCanvas, linePaint, textPaint, defaultTextSize);

                    Utils.saveBitmapToFile(decodedBitmap, savedImagePath);
                    // Recycled only after the bitmap has been written to the file.
                    decodedBitmap.recycle();
                } else {
                    // Decoding returned null, so onError is reported, but the prepared path is
                    // still returned to onFinish.
                    if (listener != null) listener.onError();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) listener.onError();
            }
            return savedImagePath;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (listener != null) listener.onFinish(s);
        }
    }

    public static void drawImageOverlay(GalleryFile file, String fileName, DrawImageOverlayAsyncTask.Listener listener) {
        new DrawImageOverlayAsyncTask(file, fileName, listener).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
