/*
 * Stand-in for org.webrtc.PeerConnection (WebRTC Android library): served builds need native code that cannot
 * load on the JVM; this plain stand-in makes offers and answers as session description text, applies the
 * remote one, reports one host ICE candidate per media line and, once both descriptions are set and
 * a remote candidate arrived, a connected state. It carries no media.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class PeerConnection {

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.urls = Collections.singletonList(uri);
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return urls + " [" + username + ":" + password + "]";
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum PeerConnectionState {
        NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnectionChange(IceConnectionState newState);

        void onConnectionChange(PeerConnectionState newState);

        /** A remote track appeared with the remote description. */
        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private final RTCConfiguration configuration;
    private final Observer observer;
    private final List<RtpSender> senders = new ArrayList<>();
    private final List<RtpReceiver> receivers = new ArrayList<>();
    private final long sessionId = Math.abs(new Random().nextLong() % 1000000000000L);
    private final String hostName = UUID.randomUUID() + ".local";
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private int remoteCandidates;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private PeerConnectionState state = PeerConnectionState.NEW;

    /**
     * The configuration is kept but never read, so its ICE servers yield no server-reflexive or
     * relay candidates, unlike the library, which gathers through them.
     */
    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
    }

    /**
     * The stream ids are ignored here, while the library ties the sender to those streams; only
     * the track's kind matters, deciding whether offers mark a line sendrecv.
     */
    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track);
        senders.add(sender);
        return sender;
    }

    /**
     * Callbacks run on the calling thread before this returns, whereas the library delivers
     * SdpObserver results later on its signaling thread, so code relying on that order can behave
     * differently.
     */
    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (state == PeerConnectionState.CLOSED) {
            sdpObserver.onCreateFailure("PeerConnection is closed");
            return;
        }
        List<String> kinds = new ArrayList<>();
        if (hasSender(MediaStreamTrack.AUDIO_TRACK_KIND) || "true".equals(constraints.get("OfferToReceiveAudio"))) {
            kinds.add(MediaStreamTrack.AUDIO_TRACK_KIND);
        }
        if (hasSender(MediaStreamTrack.VIDEO_TRACK_KIND) || "true".equals(constraints.get("OfferToReceiveVideo"))) {
            kinds.add(MediaStreamTrack.VIDEO_TRACK_KIND);
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildSdp(kinds)));
    }

    public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                buildSdp(mediaKinds(remoteDescription.description))));
    }

    /**
     * No check that the description's type fits the remote one, which the library makes; an answer
     * set here is accepted even with no remote offer.
     */
    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (state == PeerConnectionState.CLOSED) {
            sdpObserver.onSetFailure("PeerConnection is closed");
            return;
        }
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        // Candidate gathering starts with the local description: one host candidate per media line.
        List<String> kinds = mediaKinds(sdp.description);
        for (int i = 0; i < kinds.size(); i++) {
            observer.onIceCandidate(new IceCandidate(String.valueOf(i), i,
                    "candidate:" + (i + 1) + " 1 udp 2122260223 " + hostName + " " + (50000 + i) + " typ host"));
        }
        checkConnected();
    }

    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (state == PeerConnectionState.CLOSED) {
            sdpObserver.onSetFailure("PeerConnection is closed");
            return;
        }
        if (sdp == null || sdp.description == null || !sdp.description.startsWith("v=0")) {
            sdpObserver.onSetFailure("Failed to parse SessionDescription");
            return;
        }
        if (sdp.type == SessionDescription.Type.ANSWER
                && (localDescription == null || localDescription.type != SessionDescription.Type.OFFER)) {
            sdpObserver.onSetFailure("Called in wrong state: answer without a local offer");
            return;
        }
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        for (String kind : mediaKinds(sdp.description)) {
            if (!hasReceiver(kind)) {
                MediaStreamTrack track = MediaStreamTrack.VIDEO_TRACK_KIND.equals(kind)
                        ? new VideoTrack("remote-" + kind) : new AudioTrack("remote-" + kind);
                RtpReceiver receiver = new RtpReceiver(track);
                receivers.add(receiver);
                observer.onAddTrack(receiver, new MediaStream[]{new MediaStream("remote")});
            }
        }
        checkConnected();
    }

    /** False while no remote description is set, as the library does. */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null || state == PeerConnectionState.CLOSED) {
            return false;
        }
        remoteCandidates++;
        checkConnected();
        return true;
    }

    public synchronized boolean removeIceCandidates(IceCandidate[] candidates) {
        remoteCandidates = Math.max(0, remoteCandidates - candidates.length);
        return state != PeerConnectionState.CLOSED;
    }

    /**
     * The report is fixed: byte counters always read 0 and only the connection flag and ICE state
     * vary, unlike the library's measured statistics.
     */
    public synchronized boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        if (state == PeerConnectionState.CLOSED) {
            return false;
        }
        StatsReport report = new StatsReport("conn-0", "googCandidatePair", System.currentTimeMillis(),
                new StatsReport.Value[]{
                        new StatsReport.Value("googActiveConnection", String.valueOf(state == PeerConnectionState.CONNECTED)),
                        new StatsReport.Value("iceConnectionState", iceState.name()),
                        new StatsReport.Value("bytesSent", "0"),
                        new StatsReport.Value("bytesReceived", "0")});
        statsObserver.onComplete(new StatsReport[]{report});
        return true;
    }

    public synchronized void close() {
        if (state == PeerConnectionState.CLOSED) {
            return;
        }
        setIceState(IceConnectionState.CLOSED);
        setState(PeerConnectionState.CLOSED);
    }

    public void dispose() {
        close();
        synchronized (this) {
            for (RtpReceiver receiver : receivers) {
                receiver.track().dispose();
            }
            receivers.clear();
            senders.clear();
        }
    }

    /**
     * All four state changes fire in one call with nothing between them, where the library reaches
     * connected only after real connectivity checks.
     */
    private void checkConnected() {
        if (state == PeerConnectionState.NEW && localDescription != null && remoteDescription != null
                && remoteCandidates > 0) {
            setIceState(IceConnectionState.CHECKING);
            setState(PeerConnectionState.CONNECTING);
            setIceState(IceConnectionState.CONNECTED);
            setState(PeerConnectionState.CONNECTED);
        }
    }

    private void setIceState(IceConnectionState newState) {
        iceState = newState;
        observer.onIceConnectionChange(newState);
    }

    private void setState(PeerConnectionState newState) {
        state = newState;
        observer.onConnectionChange(newState);
    }

    private boolean hasSender(String kind) {
        for (RtpSender sender : senders) {
            if (kind.equals(sender.track().kind())) {
                return true;
            }
        }
        return false;
    }

    private boolean hasReceiver(String kind) {
        for (RtpReceiver receiver : receivers) {
            if (kind.equals(receiver.track().kind())) {
                return true;
            }
        }
        return false;
    }

    private static List<String> mediaKinds(String sdp) {
        List<String> kinds = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                kinds.add(line.substring(2, line.indexOf(' ')));
            }
        }
        return kinds;
    }

    private String buildSdp(List<String> kinds) {
        StringBuilder sb = new StringBuilder();
        sb.append("v=0\r\n")
                .append("o=- ").append(sessionId).append(" 2 IN IP4 0.0.0.0\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n");
        for (int i = 0; i < kinds.size(); i++) {
            String kind = kinds.get(i);
            boolean audio = MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind);
            sb.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(audio ? "111" : "96").append("\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n")
                    .append("a=mid:").append(i).append("\r\n")
                    .append(hasSender(kind) ? "a=sendrecv\r\n" : "a=recvonly\r\n")
                    .append(audio ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:96 VP8/90000\r\n");
        }
        return sb.toString();
    }
}
