/*
 * Stand-in for org.webrtc.SurfaceTextureHelper (WebRTC Android library): served builds need native code that cannot
 * load on the JVM; this plain stand-in stands for the capture thread and texture; it holds only its name.
 */
package org.webrtc;

public class SurfaceTextureHelper {
    private final String threadName;

    private SurfaceTextureHelper(String threadName) {
        this.threadName = threadName;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    public void dispose() {
    }
}
