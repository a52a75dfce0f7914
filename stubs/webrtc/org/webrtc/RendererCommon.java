/*
 * Stand-in for org.webrtc.RendererCommon (WebRTC Android library): served builds need native code that cannot
 * load on the JVM; this plain stand-in holds the renderer settings types.
 */
package org.webrtc;

public class RendererCommon {
    /** Renderer callbacks; the stand-in renderer draws nothing, so it raises none. */
    public interface RendererEvents {
    }

    public enum ScalingType {
        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL
    }
}
