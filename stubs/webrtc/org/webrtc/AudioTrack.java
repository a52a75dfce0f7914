/*
 * Stand-in for org.webrtc.AudioTrack (WebRTC Android library): served builds need native code that cannot
 * load on the JVM; this plain stand-in is an audio track (no sound is carried).
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }
}
