/*
 * Stand-in for org.webrtc.VideoSink (WebRTC Android library): served builds need native code that cannot
 * load on the JVM; this plain stand-in is the frame consumer type.
 */
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
