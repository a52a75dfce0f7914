/*
 * Stand-in for org.webrtc.VideoCapturer (WebRTC Android library): served builds need native code that cannot
 * load on the JVM; this plain stand-in is the capturer type.
 */
package org.webrtc;

public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, android.content.Context context, CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();
}
