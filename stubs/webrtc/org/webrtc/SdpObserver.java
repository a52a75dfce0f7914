/*
 * Stand-in for org.webrtc.SdpObserver (WebRTC Android library): served builds need native code that cannot
 * load on the JVM; this plain stand-in is told how creating or applying a session description went.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
