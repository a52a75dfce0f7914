package com.ralvaza.kamapp.call.webrtc.apprtc;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import java.util.List;

/**
 * Signalling side of a call. The messages travel through {@link com.ralvaza.kamapp.call.WebRtcFlowManager}
 * on the socket's /signaling namespace; CallActivity turns them into these events.
 */
public interface AppRTCClient {

    /**
     * What a peer connection needs from signalling: the ICE servers, whether this side makes the
     * offer, and the offer already received when it does not (null until one arrives).
     */
    class SignalingParameters {
        public final List<PeerConnection.IceServer> iceServers;
        public final boolean initiator;
        public final SessionDescription offerSdp;

        public SignalingParameters(List<PeerConnection.IceServer> iceServers, boolean initiator,
                                   SessionDescription offerSdp) {
            this.iceServers = iceServers;
            this.initiator = initiator;
            this.offerSdp = offerSdp;
        }
    }

    /**
     * Events of the signalling channel.
     */
    interface SignalingEvents {
        /**
         * The remote side's offer or answer arrived.
         */
        void onRemoteDescription(final SessionDescription sdp);

        void onRemoteIceCandidate(final IceCandidate candidate);

        void onRemoteIceCandidatesRemoved(final IceCandidate[] candidates);

        /**
         * The remote side hung up.
         */
        void onChannelClose();

        void onChannelError(final String description);
    }
}
