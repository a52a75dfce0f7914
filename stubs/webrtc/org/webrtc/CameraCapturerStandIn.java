/*
 * Stand-in for org.webrtc camera capturers (WebRTC Android library: Camera1Capturer, Camera2Capturer): served builds need native code that cannot
 * load on the JVM; this plain stand-in is the capturer both enumerators make: it tells its observer it started and stopped, switches camera by name, and delivers no frames.
 */
package org.webrtc;

class CameraCapturerStandIn implements CameraVideoCapturer {
    private final CameraEnumerator enumerator;
    private String deviceName;
    private CapturerObserver observer;
    private boolean capturing;
    private boolean disposed;

    CameraCapturerStandIn(CameraEnumerator enumerator, String deviceName) {
        this.enumerator = enumerator;
        this.deviceName = deviceName;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, android.content.Context context, CapturerObserver capturerObserver) {
        observer = capturerObserver;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (observer == null || disposed) {
            throw new IllegalStateException("capturer not initialized");
        }
        if (!capturing) {
            capturing = true;
            observer.onCapturerStarted(true);
        }
    }

    @Override
    public synchronized void stopCapture() throws InterruptedException {
        if (capturing) {
            capturing = false;
            observer.onCapturerStopped();
        }
    }

    @Override
    public void dispose() {
        disposed = true;
    }

    /** Goes to the next camera in the enumerator's list. */
    @Override
    public synchronized void switchCamera(CameraSwitchHandler handler) {
        String[] names = enumerator.getDeviceNames();
        if (names.length < 2) {
            if (handler != null) {
                handler.onCameraSwitchError("No camera to switch to.");
            }
            return;
        }
        int index = 0;
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(deviceName)) {
                index = i;
            }
        }
        deviceName = names[(index + 1) % names.length];
        if (handler != null) {
            handler.onCameraSwitchDone(enumerator.isFrontFacing(deviceName));
        }
    }
}
