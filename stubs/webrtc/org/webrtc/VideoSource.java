/*
 * Stand-in for org.webrtc.VideoSource (WebRTC Android library): served builds need native code that cannot
 * load on the JVM; this plain stand-in takes a capturer's reports and passes its frames to the tracks made from it.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    private final boolean isScreencast;
    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile boolean capturing;
    private boolean disposed;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            capturing = success;
        }

        @Override
        public void onCapturerStopped() {
            capturing = false;
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            for (VideoTrack track : tracks) {
                track.deliver(frame);
            }
        }
    };

    VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    void addTrack(VideoTrack track) {
        tracks.add(track);
    }

    public void dispose() {
        if (disposed) {
            throw new IllegalStateException("VideoSource has been disposed.");
        }
        disposed = true;
        tracks.clear();
    }
}
