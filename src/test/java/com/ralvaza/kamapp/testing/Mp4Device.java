/*
 * Lets Robolectric tests record and play back MP4 video. The Muxer shadow buffers each track's
 * samples in memory and, on stop, serialises them with write into a file. The Extractor and
 * Retriever shadows parse that file back with read into the same kind of Track lists. write nests
 * boxes built by box, whose size is patched in after the body; read walks them by their sizes with
 * boxes and reads fields at fixed offsets matching write's layout. Each shadow instance keeps its
 * own state, and a muxer's file exists only after stop.
 */
package com.ralvaza.kamapp.testing;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The device's MP4 framework, which Robolectric lacks (its MediaExtractor and MediaMuxer shadows
 * keep no sample times and write no MP4): MediaMuxer writes its samples into an MP4 file (H.264
 * video tracks, one chunk each, times from 0, the orientation hint as the track matrix);
 * MediaExtractor and MediaMetadataRetriever read such files. There is no codec: a frame asked of
 * the retriever is a blank one the video's size. A test names these shadows in its @Config.
 */
public final class Mp4Device {

    /**
     * With one million ticks per second, a time delta in ticks equals one in microseconds, so
     * presentationTimeUs goes into stts and durations unscaled.
     */
    private static final int TIMESCALE = 1_000_000;

    private Mp4Device() {
    }

    /**
     * One sample per index across three parallel lists; a flag is nonzero only for a sync sample.
     */
    private static final class Track {
        final MediaFormat format;
        final List<Long> times = new ArrayList<>();
        final List<Integer> flags = new ArrayList<>();
        final List<byte[]> samples = new ArrayList<>();

        Track(MediaFormat format) {
            this.format = format;
        }
    }

    @Implements(MediaMuxer.class)
    public static class Muxer {
        private String path;
        private int rotation;
        private final List<Track> tracks = new ArrayList<>();

        @Implementation
        protected void __constructor__(String path, int format) {
            // The output format argument is not kept: stop always writes MP4.
            this.path = path;
        }

        @Implementation
        protected int addTrack(MediaFormat format) {
            tracks.add(new Track(format));
            // The returned index is the track's position in tracks, which writeSampleData uses to
            // find it.
            return tracks.size() - 1;
        }

        @Implementation
        protected void setOrientationHint(int degrees) {
            // Only stored here; write turns it into each track's matrix.
            rotation = degrees;
        }

        @Implementation
        protected void start() {
        }

        @Implementation
        protected void writeSampleData(int trackIndex, ByteBuffer data, MediaCodec.BufferInfo info) {
            byte[] sample = new byte[info.size];
            // The absolute get copies info.size bytes starting at info.offset without moving the
            // buffer's position.
            data.get(info.offset, sample);
            Track track = tracks.get(trackIndex);
            track.times.add(info.presentationTimeUs);
            // Only the key-frame bit is kept; all other buffer flags are dropped.
            track.flags.add(info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME);
            track.samples.add(sample);
        }

        @Implementation
        protected void stop() {
            // The whole file is written at once from the samples held since start, so until stop
            // nothing is on disk.
            try (FileOutputStream out = new FileOutputStream(path)) {
                out.write(write(tracks, rotation));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Implementation
        protected void release() {
        }
    }

    @Implements(MediaExtractor.class)
    public static class Extractor {
        private List<Track> tracks;
        /**
         * A TreeSet iterates in ascending track index, so when two tracks' next samples share a
         * time, getSampleTrackIndex picks the lower index.
         */
        private final Set<Integer> selected = new TreeSet<>();
        /**
         * The index of each track's next sample; zero after setDataSource, so reading starts at
         * the first sample without a seek.
         */
        private int[] next;

        @Implementation
        protected void setDataSource(String path) throws IOException {
            tracks = read(path);
            next = new int[tracks.size()];
        }

        @Implementation
        protected int getTrackCount() {
            return tracks.size();
        }

        @Implementation
        protected MediaFormat getTrackFormat(int index) {
            return tracks.get(index).format;
        }

        @Implementation
        protected void selectTrack(int index) {
            selected.add(index);
        }

        /** Each selected track to its sync sample at or before timeUs (SEEK_TO_PREVIOUS_SYNC). */
        @Implementation
        protected void seekTo(long timeUs, int mode) {
            for (int i : selected) {
                Track track = tracks.get(i);
                // Example: times 0, 33333 and 66666 with sync flags on the first and last;
                // seekTo(50000) keeps 0, skips 33333 as not sync, and stops before 66666, so the
                // track restarts at sample 0. Without a sync sample at or before timeUs it also
                // starts at 0. The mode is ignored.
                next[i] = 0;
                for (int s = 0; s < track.times.size() && track.times.get(s) <= timeUs; s++) {
                    if (track.flags.get(s) != 0) next[i] = s;
                }
            }
        }

        /** The selected track whose next sample is due first; -1 past the end. */
        @Implementation
        protected int getSampleTrackIndex() {
            int first = -1;
            for (int i : selected) {
                // Tracks past their last sample are skipped; the strict comparison keeps the
                // earlier track on equal times.
                if (next[i] < tracks.get(i).times.size()
                        && (first < 0 || tracks.get(i).times.get(next[i]) < tracks.get(first).times.get(next[first]))) first = i;
            }
            return first;
        }

        @Implementation
        protected long getSampleTime() {
            int i = getSampleTrackIndex();
            return i < 0 ? -1 : tracks.get(i).times.get(next[i]);
        }

        @Implementation
        protected int getSampleFlags() {
            int i = getSampleTrackIndex();
            return i < 0 ? 0 : tracks.get(i).flags.get(next[i]);
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            int i = getSampleTrackIndex();
            if (i < 0) return -1;
            byte[] sample = tracks.get(i).samples.get(next[i]);
            // After put, flip sets the limit to offset plus the sample length and the position to
            // 0; moving the position back to offset leaves exactly the sample readable.
            buffer.clear();
            buffer.position(offset);
            buffer.put(sample);
            buffer.flip();
            buffer.position(offset);
            return sample.length;
        }

        @Implementation
        protected boolean advance() {
            int i = getSampleTrackIndex();
            // Only the track that supplied the current sample moves on; the result says whether
            // any selected track still has a sample.
            if (i >= 0) next[i]++;
            return getSampleTrackIndex() >= 0;
        }
    }

    @Implements(MediaMetadataRetriever.class)
    public static class Retriever {
        private MediaFormat video;

        @Implementation
        protected void setDataSource(String path) {
            try {
                // Only the first track's format is used; a read failure surfaces as
                // IllegalArgumentException.
                video = read(path).get(0).format;
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Implementation
        protected void setDataSource(Context context, Uri uri) {
            // The URI's path is read as a file path.
            setDataSource(uri.getPath());
        }

        @Implementation
        protected String extractMetadata(int keyCode) {
            switch (keyCode) {
                // The duration is held in microseconds and the key wants milliseconds: 2,000,000
                // becomes "2000".
                case MediaMetadataRetriever.METADATA_KEY_DURATION: return String.valueOf(video.getLong(MediaFormat.KEY_DURATION) / 1000);
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH: return String.valueOf(video.getInteger(MediaFormat.KEY_WIDTH));
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT: return String.valueOf(video.getInteger(MediaFormat.KEY_HEIGHT));
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION: return String.valueOf(video.getInteger(MediaFormat.KEY_ROTATION));
                default: return null;
            }
        }

        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            // Time and option are ignored; every call gives a new blank bitmap of the video's
            // width and height.
            return Bitmap.createBitmap(video.getInteger(MediaFormat.KEY_WIDTH), video.getInteger(MediaFormat.KEY_HEIGHT), Bitmap.Config.ARGB_8888);
        }
    }

    /** ftyp, mdat with every track's samples in a row, moov with a trak each. */
    private static byte[] write(List<Track> tracks, int rotation) throws IOException {
        byte[] ftyp = box("ftyp", "isom", 512, "isom", "mp41");
        ByteArrayOutputStream mdat = new ByteArrayOutputStream();
        ByteArrayOutputStream traks = new ByteArrayOutputStream();
        // Cosine and sine are rounded to whole numbers and shifted into 16.16 fixed point. For 90
        // degrees, cos is 0 and sin is 65536, giving the matrix {0, 65536, 0, -65536, 0, 0, 0, 0,
        // 0x40000000}; only multiples of 90 survive the rounding exactly.
        int cos = (int) Math.round(Math.cos(Math.toRadians(rotation))) << 16, sin = (int) Math.round(Math.sin(Math.toRadians(rotation))) << 16;
        int[] matrix = {cos, sin, 0, -sin, cos, 0, 0, 0, 0x40000000};
        int movieDuration = 0;
        for (int t = 0; t < tracks.size(); t++) {
            Track track = tracks.get(t);
            // Each track is one chunk, and mdat directly follows ftyp, so its offset is the ftyp
            // length plus mdat's 8-byte header plus the bytes of earlier tracks.
            int n = track.samples.size(), duration = 0, chunk = ftyp.length + 8 + mdat.size();
            int[] stts = new int[2 * n], sizes = new int[n];
            List<Integer> syncs = new ArrayList<>();
            for (int s = 0; s < n; s++) {
                // Each sample lasts until the next; the last repeats the previous gap, and a lone
                // sample lasts 0. Times 0, 40000 and 80000 give deltas of 40000 each and a
                // duration of 120000.
                long delta = s + 1 < n ? track.times.get(s + 1) - track.times.get(s) : s > 0 ? track.times.get(s) - track.times.get(s - 1) : 0;
                // stts gets one entry (count 1, delta) per sample, which read relies on when it
                // reads every delta at a fixed step.
                stts[2 * s] = 1;
                stts[2 * s + 1] = (int) delta;
                duration += delta;
                sizes[s] = track.samples.get(s).length;
                // Sync sample numbers are 1-based, as read expects.
                if (track.flags.get(s) != 0) syncs.add(s + 1);
                mdat.write(track.samples.get(s));
            }
            // The movie lasts as long as its longest track.
            movieDuration = Math.max(movieDuration, duration);
            int width = track.format.getInteger(MediaFormat.KEY_WIDTH), height = track.format.getInteger(MediaFormat.KEY_HEIGHT);
            // In tkhd, after the version/flags value of 3, the matrix starts 40 bytes into the
            // body and width and height follow at 76 and 80, both in 16.16 fixed point; read reads
            // those same offsets.
            traks.write(box("trak",
                    box("tkhd", 3, 0, 0, t + 1, 0, duration, 0, 0, 0, 0, matrix, width << 16, height << 16),
                    box("mdia",
                            box("mdhd", 0, 0, 0, TIMESCALE, duration, 0x55c40000),
                            box("hdlr", 0, 0, "vide", 0, 0, 0, new byte[1]),
                            box("minf",
                                    box("vmhd", 1, 0, 0),
                                    box("dinf", box("dref", 0, 1, box("url ", 1))),
                                    box("stbl",
                                            box("stsd", 0, 1, box("avc1", 0, 1, new int[4], width << 16 | height, 0x00480000, 0x00480000, 0,
                                                    (short) 1, new byte[32], (short) 0x18, (short) -1)),
                                            box("stts", 0, n, stts),
                                            box("stss", 0, syncs.size(), syncs.stream().mapToInt(Integer::intValue).toArray()),
                                            box("stsz", 0, 0, n, sizes),
                                            box("stsc", 0, 1, 1, n, 1),
                                            box("stco", 0, 1, chunk))))));
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(ftyp);
        file.write(box("mdat", mdat.toByteArray()));
        // The last mvhd field is the next free track id, one past the highest id of t + 1.
        file.write(box("moov", box("mvhd", 0, 0, 0, TIMESCALE, movieDuration, 0x00010000, 0x01000000, 0, 0,
                new int[]{0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000}, new int[6], tracks.size() + 1), traks.toByteArray()));
        return file.toByteArray();
    }

    /** A box of the type holding the fields: int, short, a four-letter code, int[] or byte[]. */
    private static byte[] box(String type, Object... fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A zero size is written first and replaced at the end by the full length, including the
        // 8-byte header.
        out.writeInt(0);
        out.writeBytes(type);
        for (Object field : fields) {
            // Strings are written one byte per character, so a four-letter code takes four bytes;
            // any field type not checked here is cast to byte[].
            if (field instanceof Integer) out.writeInt((Integer) field);
            else if (field instanceof Short) out.writeShort((Short) field);
            else if (field instanceof String) out.writeBytes((String) field);
            else if (field instanceof int[]) for (int i : (int[]) field) out.writeInt(i);
            else out.write((byte[]) field);
        }
        byte[] box = bytes.toByteArray();
        ByteBuffer.wrap(box).putInt(0, box.length);
        return box;
    }

    /** The tracks of an MP4 file as write() lays them out. */
    private static List<Track> read(String path) throws IOException {
        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path)));
        List<Track> tracks = new ArrayList<>();
        for (ByteBuffer trak : boxes(box(file, "moov"), "trak")) {
            ByteBuffer tkhd = box(trak, "tkhd"), stbl = box(trak, "mdia", "minf", "stbl");
            ByteBuffer stts = box(stbl, "stts"), stss = box(stbl, "stss"), stsz = box(stbl, "stsz");
            // The slice starts after the 8-byte header, so offset 12 skips the version/flags value
            // and the two 4-byte times to reach the timescale.
            long timescale = box(trak, "mdia", "mdhd").getInt(12);
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", tkhd.getInt(76) >> 16, tkhd.getInt(80) >> 16);
            // atan2 of the matrix's sine and cosine gives the angle: 270 degrees was stored as sin
            // -65536 and cos 0, giving -90, and adding 360 and taking the remainder gives 270.
            format.setInteger(MediaFormat.KEY_ROTATION, (int) (Math.toDegrees(Math.atan2(tkhd.getInt(44), tkhd.getInt(40))) + 360) % 360);
            Track track = new Track(format);
            Set<Integer> syncs = new HashSet<>();
            for (int k = 0; k < stss.getInt(4); k++) syncs.add(stss.getInt(8 + 4 * k));
            // Only the first chunk offset is read; the samples are then taken back to back from
            // there.
            int at = box(stbl, "stco").getInt(8);
            long time = 0;
            // stsz's body holds version/flags, a fixed size, and the count at 8, with per-sample
            // sizes from 12.
            for (int s = 0; s < stsz.getInt(8); s++) {
                int size = stsz.getInt(12 + 4 * s);
                // Ticks are turned into microseconds; with the timescale write uses, the values
                // come back unchanged.
                track.times.add(time * 1_000_000 / timescale);
                track.flags.add(syncs.contains(s + 1) ? MediaExtractor.SAMPLE_FLAG_SYNC : 0);
                track.samples.add(Arrays.copyOfRange(file.array(), at, at + size));
                at += size;
                // Deltas are read at a step of 8 from offset 12, which assumes one stts entry per
                // sample as write lays them out.
                time += stts.getInt(12 + 8 * s);
            }
            format.setLong(MediaFormat.KEY_DURATION, time * 1_000_000 / timescale);
            tracks.add(track);
        }
        return tracks;
    }

    private static ByteBuffer box(ByteBuffer in, String... path) {
        // Descends one level per type, taking the first box of each; a missing type makes get(0)
        // throw.
        for (String type : path) in = boxes(in, type).get(0);
        return in;
    }

    private static List<ByteBuffer> boxes(ByteBuffer in, String type) {
        List<ByteBuffer> found = new ArrayList<>();
        // Walks sibling boxes by their size fields; each match is sliced to its body, so offsets
        // inside it start after the header.
        for (int at = 0; at < in.limit(); at += in.getInt(at)) {
            byte[] code = new byte[4];
            in.get(at + 4, code);
            if (type.equals(new String(code, StandardCharsets.US_ASCII))) found.add(in.slice(at + 8, in.getInt(at) - 8));
        }
        return found;
    }
}
