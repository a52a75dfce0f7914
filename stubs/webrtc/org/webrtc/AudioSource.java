/*
 * Stand-in for org.webrtc.AudioSource (WebRTC Android library): served builds need native code that cannot
 * load on the JVM; this plain stand-in is the microphone source (no sound is carried).
 */
package org.webrtc;

public class AudioSource {
    private boolean disposed;

    AudioSource() {
    }

    public void dispose() {
        if (disposed) {
            throw new IllegalStateException("AudioSource has been disposed.");
        }
        disposed = true;
    }
}
