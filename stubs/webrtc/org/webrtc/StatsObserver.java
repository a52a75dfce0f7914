/*
 * Stand-in for org.webrtc.StatsObserver (WebRTC Android library): served builds need native code that cannot
 * load on the JVM; this plain stand-in receives statistics reports.
 */
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
