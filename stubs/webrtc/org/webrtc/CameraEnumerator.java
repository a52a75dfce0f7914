/*
 * Stand-in for org.webrtc.CameraEnumerator (WebRTC Android library): served builds need native code that cannot
 * load on the JVM; this plain stand-in lists the cameras and makes capturers for them.
 */
package org.webrtc;

public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
