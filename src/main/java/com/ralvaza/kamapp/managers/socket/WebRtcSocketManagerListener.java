/*
 * Callbacks for a WebRTC socket: connection state, raw text messages, and STUN and TURN server
 * URLs.
 */
package com.ralvaza.kamapp.managers.socket;

public interface WebRtcSocketManagerListener {
    void onConnect();

    void onMessage(String message);

    void onSocketError(int code);

    void onSocketFailed();

    void onStun(String stunUrl);

    void onTurn(String turnUrl);
}
