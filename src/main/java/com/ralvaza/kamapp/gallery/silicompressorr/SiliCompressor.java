package com.ralvaza.kamapp.gallery.silicompressorr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Shrinks media before upload.
 * <p>
 * compress: decodes the image (sub-sampled while it is far larger than needed), turns it upright
 * from its EXIF orientation, scales it so its longer side is at most MAX_IMAGE_SIDE, draws the
 * overlay image over it when one is given, and writes it again (JPEG at IMAGE_QUALITY; a PNG
 * stays PNG so its transparency survives).
 * <p>
 * compressVideo: cuts the trim window when one is given (every track's samples from the sync
 * frame at or before its start up to its end, keeping the video's rotation), otherwise copies the
 * video unchanged into the destination folder. Scaling, the bitrate and drawing the overlay need a
 * video codec, which this host lacks: width, height, bitrate and the overlay are ignored.
 */
public class SiliCompressor {

    public static final int MAX_IMAGE_SIDE = 1280;
    public static final int IMAGE_QUALITY = 75;

    private final Context context;

    private SiliCompressor(Context context) {
        this.context = context;
    }

    /**
     * Returns the path of the new file in destDir: fileName when given, otherwise a name made from
     * the time and, when index is not negative, the index.
     */
    public String compress(String srcPath, File destDir, int index, String overlayPath, String fileName) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Not an image: " + srcPath);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_IMAGE_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        if (bitmap == null) {
            throw new IOException("Can't decode " + srcPath);
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = Math.min(1f, (float) MAX_IMAGE_SIDE / Math.max(width, height));
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(getExifRotation(srcPath));
        Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }

        if (overlayPath != null && new File(overlayPath).exists()) {
            Bitmap overlay = BitmapFactory.decodeFile(overlayPath);
            if (overlay != null) {
                if (!scaled.isMutable()) {
                    Bitmap mutable = scaled.copy(Bitmap.Config.ARGB_8888, true);
                    scaled.recycle();
                    scaled = mutable;
                }
                new Canvas(scaled).drawBitmap(overlay, null, new Rect(0, 0, scaled.getWidth(), scaled.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
                overlay.recycle();
            }
        }

        boolean png = "image/png".equals(bounds.outMimeType) || srcPath.toLowerCase().endsWith(".png");
        if (fileName == null) {
            fileName = "IMG_" + System.currentTimeMillis() + (index >= 0 ? "_" + index : "") + (png ? ".png" : ".jpg");
        }
        destDir.mkdirs();
        File destFile = new File(destDir, fileName);
        try (OutputStream out = new FileOutputStream(destFile)) {
            scaled.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, out);
        } finally {
            scaled.recycle();
        }
        return destFile.getAbsolutePath();
    }

    /**
     * Writes srcPath, cut to startUs..endUs when endUs is positive, into destDir (as fileName when
     * given) and returns the new file's path, or srcPath when it can't be written. See the class
     * comment: the other arguments have no effect here.
     */
    public String compressVideo(String srcPath, String destDir, int width, int height, long startUs, long endUs,
                                int bitrate, int snapLevel, String overlayPath, String fileName) {
        File dir = new File(destDir);
        dir.mkdirs();
        File destFile = new File(dir, fileName != null ? fileName : "VIDEO_" + System.currentTimeMillis() + ".mp4");
        if (endUs > 0) {
            return trimVideo(srcPath, destFile, startUs, endUs);
        }
        try (InputStream in = new FileInputStream(srcPath); OutputStream out = new FileOutputStream(destFile)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return srcPath;
        }
        return destFile.getAbsolutePath();
    }

    private static String trimVideo(String srcPath, File destFile, long startUs, long endUs) {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(srcPath);
            muxer = new MediaMuxer(destFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int[] tracks = new int[extractor.getTrackCount()];
            int bufferSize = 1024 * 1024;
            for (int i = 0; i < tracks.length; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                extractor.selectTrack(i);
                tracks[i] = muxer.addTrack(format);
                if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                    muxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION));
                }
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }
            }
            muxer.start();
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while ((info.size = extractor.readSampleData(buffer, 0)) >= 0 && extractor.getSampleTime() <= endUs) {
                info.presentationTimeUs = extractor.getSampleTime();
                info.flags = extractor.getSampleFlags();
                muxer.writeSampleData(tracks[extractor.getSampleTrackIndex()], buffer, info);
                extractor.advance();
            }
            muxer.stop();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return srcPath;
        } finally {
            extractor.release();
            if (muxer != null) {
                muxer.release();
            }
        }
        return destFile.getAbsolutePath();
    }

    private static int getExifRotation(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public SiliCompressor build() {
            return new SiliCompressor(context);
        }
    }
}
