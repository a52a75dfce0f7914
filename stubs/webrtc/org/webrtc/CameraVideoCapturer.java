/*
 * Stand-in for org.webrtc.CameraVideoCapturer (WebRTC Android library): served builds need native code that cannot
 * load on the JVM; this plain stand-in is a camera capturer that can switch between cameras.
 */
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
