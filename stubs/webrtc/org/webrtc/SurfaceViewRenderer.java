/*
 * Stand-in for org.webrtc.SurfaceViewRenderer (WebRTC Android library): served builds need native code that cannot
 * load on the JVM; this plain stand-in is a SurfaceView that takes frames and draws nothing; it keeps its settings.
 */
package org.webrtc;

import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private EglBase.Context sharedContext;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
    private boolean mirror;
    private boolean hardwareScaler;
    private int framesReceived;

    public SurfaceViewRenderer(android.content.Context context) {
        super(context);
    }

    public SurfaceViewRenderer(android.content.Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        if (sharedContext == null) {
            throw new IllegalArgumentException("shared EGL context is null");
        }
        this.sharedContext = sharedContext;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void setEnableHardwareScaler(boolean enabled) {
        hardwareScaler = enabled;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void release() {
        sharedContext = null;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (sharedContext != null) {
            framesReceived++;
        }
    }
}
