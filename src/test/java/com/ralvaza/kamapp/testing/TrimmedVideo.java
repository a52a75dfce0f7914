package com.ralvaza.kamapp.testing;

import static com.ralvaza.kamapp.testing.Ui.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.gallery.GalleryActivity;
import com.ralvaza.kamapp.gallery.MediaEditorActivity;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A 3 s portrait clip in the device's gallery (a frame each 100 ms whose bytes are its number, a
 * key frame each second), trimmed by the user in the media editor to 1.25 s – 2.55 s. The test
 * names Mp4Device's shadows in its @Config.
 */
public final class TrimmedVideo {

    private TrimmedVideo() {
    }

    /** Writes the clip to the file, as the camera did, and puts it in the media store. */
    public static void inGallery(File clip) throws IOException {
        MediaMuxer muxer = new MediaMuxer(clip.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        int track = muxer.addTrack(MediaFormat.createVideoFormat("video/avc", 640, 360));
        muxer.setOrientationHint(90);
        muxer.start();
        for (int i = 0; i < 30; i++) {
            MediaCodec.BufferInfo frame = new MediaCodec.BufferInfo();
            frame.set(0, 1, i * 100_000L, i % 10 == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            muxer.writeSampleData(track, ByteBuffer.wrap(new byte[]{(byte) i}), frame);
        }
        muxer.stop();
        MediaStoreWithOneVideo.holds(clip.getPath());
    }

    /** In the gallery the user opens the clip, trims it in the editor and sends it; the results go back to the caller. */
    public static void pickTrimAndSend(GalleryActivity gallery, Activity caller) throws Exception {
        row(gallery.findViewById(R.id.rvGalleryFolders), "Camera").performClick();
        idle(100);
        RecyclerView files = gallery.findViewById(R.id.rvGalleryFiles);
        waitFor(() -> files.getChildCount() == 1);
        files.getChildAt(0).performClick();
        click(gallery, R.id.btnSend);
        MediaEditorActivity editor = next(gallery, MediaEditorActivity.class);
        View range = editor.findViewById(R.id.videoRangeSeek);
        for (float at : new float[]{1.25f / 3, 2.55f / 3}) { // the user keeps 1.25 s to 2.55 s
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                range.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at * range.getWidth(), range.getHeight() / 2f, 0));
            }
        }
        click(editor, R.id.fabSend);
        back(editor, gallery);
        back(gallery, caller);
    }

    /** The file the server holds is the window: frames 10 (the key frame before 1.25 s) to 25, from 0 s, still portrait. */
    public static void assertUploadedIsTheWindow(String fileUrl, File into) throws IOException {
        try (InputStream in = new URL(fileUrl).openStream()) {
            Files.write(into.toPath(), in.readAllBytes());
        }
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(into.getPath());
        assertEquals(90, extractor.getTrackFormat(0).getInteger(MediaFormat.KEY_ROTATION));
        extractor.selectTrack(0);
        List<String> frames = new ArrayList<>(), window = new ArrayList<>();
        ByteBuffer sample = ByteBuffer.allocate(8);
        while (extractor.readSampleData(sample, 0) >= 0) {
            frames.add(extractor.getSampleTime() / 1000 + " ms: " + sample.get(0) + (extractor.getSampleFlags() == MediaExtractor.SAMPLE_FLAG_SYNC ? " key" : ""));
            extractor.advance();
        }
        for (int i = 10; i <= 25; i++) window.add((i - 10) * 100 + " ms: " + i + (i % 10 == 0 ? " key" : ""));
        assertEquals(window, frames);
    }

    /** The device's media store (which Robolectric lacks) with one video, as its scanner read it, in the bucket "Camera". */
    public static class MediaStoreWithOneVideo extends MediaStoreWithOnePhoto {
        private static String videoPath;

        public static void holds(String path) {
            videoPath = path;
            Robolectric.setupContentProvider(MediaStoreWithOneVideo.class, MediaStore.AUTHORITY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            MediaMetadataRetriever video = new MediaMetadataRetriever();
            video.setDataSource(videoPath);
            Map<String, String> columns = Map.of(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, "Camera", MediaStore.MediaColumns.DATA, videoPath,
                    MediaStore.MediaColumns._ID, "43", MediaStore.MediaColumns.DATE_ADDED, "1700000000",
                    MediaStore.Video.VideoColumns.DURATION, video.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION),
                    MediaStore.Video.Media.WIDTH, video.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH),
                    MediaStore.Video.Media.HEIGHT, video.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            if (uri.toString().contains("/video/")) cursor.addRow(Arrays.stream(projection).map(columns::get).toArray());
            return cursor;
        }
    }
}
