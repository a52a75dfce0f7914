/*
 * Stand-in for org.webrtc.Camera2Enumerator (WebRTC Android library): served builds need native code that cannot
 * load on the JVM; this plain stand-in lists the device cameras through the camera2 CameraManager.
 */
package org.webrtc;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

public class Camera2Enumerator implements CameraEnumerator {
    private final CameraManager cameraManager;

    public Camera2Enumerator(android.content.Context context) {
        cameraManager = (CameraManager) context.getSystemService(android.content.Context.CAMERA_SERVICE);
    }

    /**
     * This stub only checks the API level and that the camera service exists, unlike WebRTC's,
     * which also answers false when any camera reports the legacy hardware level.
     */
    public static boolean isSupported(android.content.Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && context.getSystemService(android.content.Context.CAMERA_SERVICE) != null;
    }

    @Override
    public String[] getDeviceNames() {
        try {
            return cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            Logging.w("Camera2Enumerator", "camera list not available", e);
            return new String[0];
        }
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        try {
            Integer facing = cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
            return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        } catch (CameraAccessException | IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturerStandIn(this, deviceName);
    }
}
