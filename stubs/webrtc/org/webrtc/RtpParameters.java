/*
 * Stand-in for org.webrtc.RtpParameters (WebRTC Android library): served builds need native code that cannot
 * load on the JVM; this plain stand-in holds the send encodings with their bitrate caps.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
    public static class Encoding {
        public Integer maxBitrateBps;
    }

    public final List<Encoding> encodings = new ArrayList<>();
}
