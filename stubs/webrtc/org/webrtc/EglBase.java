/*
 * Stand-in for org.webrtc.EglBase (WebRTC Android library): served builds need native code that cannot
 * load on the JVM; this plain stand-in has no GL: it only hands out a context token that renderers share.
 */
package org.webrtc;

public class EglBase {
    /** The shared rendering context; here only a token. */
    public static class Context {
    }

    private final Context context = new Context();
    private boolean released;

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        if (released) {
            throw new IllegalStateException("EglBase released");
        }
        return context;
    }

    public void release() {
        released = true;
    }
}
