/*
 * Stand-in for org.webrtc.CapturerObserver (WebRTC Android library): served builds need native code that cannot
 * load on the JVM; this plain stand-in is what a capturer reports to (a video source).
 */
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
