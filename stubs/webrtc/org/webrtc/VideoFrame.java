/*
 * Stand-in for org.webrtc.VideoFrame (WebRTC Android library): served builds need native code that cannot
 * load on the JVM; this plain stand-in is a frame descriptor without pixels (no media is carried).
 */
package org.webrtc;

public class VideoFrame {
    private final int width;
    private final int height;
    private final long timestampNs;

    public VideoFrame(int width, int height, long timestampNs) {
        this.width = width;
        this.height = height;
        this.timestampNs = timestampNs;
    }

    public int getRotatedWidth() {
        return width;
    }

    public int getRotatedHeight() {
        return height;
    }

    public long getTimestampNs() {
        return timestampNs;
    }
}
