/*
 * Stand-in for org.webrtc.RtpReceiver (WebRTC Android library): served builds need native code that cannot
 * load on the JVM; this plain stand-in holds a remote track.
 */
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
