/*
 * Stand-in for org.webrtc.MediaStream (WebRTC Android library): served builds need native code that cannot
 * load on the JVM; this plain stand-in names the stream a remote track belongs to.
 */
package org.webrtc;

public class MediaStream {
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
