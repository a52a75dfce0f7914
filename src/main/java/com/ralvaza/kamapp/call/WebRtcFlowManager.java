/*
 * Connects a WebRTC call to a socket signaling channel reached through the SocketManager
 * singleton. connectToSocket stores the room and registers this object for socket callbacks; when
 * the socket reports a connection, it joins the room, and the join reply names the peer to
 * address. Outgoing offers, answers, ICE candidates and mute notices are sent as JSON "message"
 * events that carry the peer key and a session id. Incoming messages are parsed with Gson and
 * passed to WebRtcListener callbacks. STUN and TURN replies fill public fields for other code to
 * read.
 */
package com.ralvaza.kamapp.call;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.ralvaza.kamapp.managers.socket.SocketManager;
import com.ralvaza.kamapp.managers.socket.WebRtcSocketManagerListener;

import io.socket.client.Ack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class WebRtcFlowManager implements WebRtcSocketManagerListener {
    private String roomId;
    /**
     * Key of the remote peer. It is set from the join reply or from the "from" field of the first
     * incoming offer or answer, and it stays empty while no peer is known.
     */
    private String sessionKeyTo = "";
    /**
     * Taken from the "to" field of the first offer or answer, and kept once it is non-empty.
     */
    private String sessionKeyFrom = "";
    /**
     * Stays empty until the first sendCandidate or sendSDP sets it to the current time in
     * milliseconds, or an incoming offer or answer supplies one; after that it is never replaced.
     */
    private String sid = "";
    private WebRtcListener listener;
    public String stunServer;
    /**
     * onTurn appends to this list without clearing it, so every TURN reply adds its URLs to those
     * already here.
     */
    public List<String> turnServers = new ArrayList<>();
    public String turnPass;
    public String turnUserName;
    /**
     * Replaced by the flags of the last client parsed from the join reply.
     */
    private SessionProperties properties = new SessionProperties();

    public void setListener(WebRtcListener listener) {
        this.listener = listener;
    }

    public void connectToSocket(String roomId) {
        connectToSocketSM(roomId);
    }

    public void connectToSocketSM(String roomId) {
        // The room must be stored before connecting, because onConnect leads to joinToRoom, which
        // sends this value.
        this.roomId = roomId;
        // The listener is registered first so that this object already receives the connection
        // callbacks when connectToWebRtcSocket runs.
        SocketManager.getInstance().setWebRtcListener(this);
        SocketManager.getInstance().connectToWebRtcSocket();
    }

    @Override
    public void onConnect() {
        joinToRoom();
    }

    public void joinToRoom() {
        // The server answers "join" through the ack, and the reply is expected to hold a "clients"
        // object.
        SocketManager.getInstance().emitWebRtcMessageWithCallback("join", roomId, new Ack() {
            @Override
            public void call(Object... args) {
                // Prefer the first argument, fall back to the second one
                String data = args[0] != null ? args[0].toString() : args.length > 1 && args[1] != null ? args[1].toString() : "";
                // If neither argument holds data, the empty string makes the JSONObject
                // constructor throw; that exception is caught below, so no offer is created.
                onClientsReceived(data);
            }
        });
    }

    /**
     * Expects a reply shaped like {"clients": {key: {screen, video, audio}}}. The loop overwrites
     * sessionKeyTo and properties on each pass, so with two clients "a" and "b" only the key the
     * iterator yields last is kept.
     */
    private void onClientsReceived(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONObject clients = jsonObject.getJSONObject("clients");
            Iterator<String> iterator = clients.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String jsonObject1 = clients.get(key).toString();
                sessionKeyTo = key;
                Gson gson = new Gson();
                properties = gson.fromJson(jsonObject1, SessionProperties.class);
            }

            // An offer is requested only when a peer key is known. If the first joiner gets an
            // empty "clients" object, sessionKeyTo stays "" and this side waits for the peer's
            // offer in onMessage.
            if (!TextUtils.isEmpty(sessionKeyTo)) {
                if (listener != null) {
                    listener.createOfferSDP();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The type argument, such as "mute" or "unmute", becomes the message type. The roomType
     * argument becomes payload.name, which the receiver matches against "video" or "audio". Unlike
     * sendSDP, this method does not create a sid, so sid may still be "".
     */
    public void sendMuteVideo(String type, String roomType) {
        JSONObject object = new JSONObject();
        JSONObject payload = new JSONObject();
        try {
            object.put("to", sessionKeyTo);
            object.put("sid", sid);
            object.put("roomType", "video");
            object.put("type", type);
            payload.put("name", roomType);
            object.put("payload", payload);
            object.put("prefix", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SocketManager.getInstance().emitWebRtcMessage("message", object);
    }

    /**
     * The roomId argument goes into the "roomType" field, and roomType goes into payload.name, as
     * in sendMuteVideo.
     */
    public void sendMuteAudio(String type, String roomType, String roomId) {
        JSONObject object = new JSONObject();
        JSONObject payload = new JSONObject();
        try {
            object.put("to", sessionKeyTo);
            object.put("sid", sid);
            object.put("roomType", roomId);
            object.put("type", type);
            payload.put("name", roomType);
            object.put("payload", payload);
            object.put("prefix", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SocketManager.getInstance().emitWebRtcMessage("message", object);

    }

    /**
     * The candidate object uses the same field names as the Candidate class, so the peer's Gson
     * parsing fills sdpMLineIndex, sdpMid and candidate directly. No "prefix" field is sent here.
     */
    public void sendCandidate(int index, String id, String sdp) {
        if (TextUtils.isEmpty(sid))
            sid = String.valueOf(System.currentTimeMillis());

        JSONObject object = new JSONObject();
        JSONObject payload = new JSONObject();
        JSONObject candidate = new JSONObject();
        try {
            object.put("to", sessionKeyTo);
            object.put("type", "candidate");
            object.put("sid", sid);
            object.put("roomType", "video");

            candidate.put("sdpMLineIndex", index);
            candidate.put("sdpMid", id);
            candidate.put("candidate", sdp);
            payload.put("candidate", candidate);
            object.put("payload", payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SocketManager.getInstance().emitWebRtcMessage("message", object);
    }

    /**
     * name is used both as the outer type and as payload.type. The receiving onMessage routes on
     * the outer type, so name must be "offer" or "answer" to reach an SDP callback.
     */
    public void sendSDP(String name, String sdp) {
        if (TextUtils.isEmpty(sid))
            sid = String.valueOf(System.currentTimeMillis());

        JSONObject object = new JSONObject();
        JSONObject payload = new JSONObject();
        try {
            object.put("to", sessionKeyTo);
            object.put("sid", sid);
            object.put("roomType", "video");
            object.put("type", name);
            object.put("prefix", "android");
            payload.put("sdp", sdp);
            payload.put("type", name);
            object.put("payload", payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SocketManager.getInstance().emitWebRtcMessage("message", object);
    }

    public void leaveAndDisconnect() {
        // "leave" is emitted while the socket is still open; it is closed only afterwards.
        SocketManager.getInstance().emitWebRtcMessage("leave");
        SocketManager.getInstance().closeAndDisconnectWebRtcSocket(true);
    }

    /**
     * Any parse failure or null field, such as a missing type or payload, throws inside the try
     * block; the exception is caught and the message is dropped.
     */
    @Override
    public void onMessage(String data) {
        try {
            Gson gson = new Gson();
            WebRtcMessage clientData = gson.fromJson(data, WebRtcMessage.class);
            if (clientData.type.equals("candidate")) {
                if (listener != null) {
                    listener.onMessageIceCandidateReceived(clientData);
                }
            } else if (clientData.type.equals("offer") || clientData.type.equals("answer")) {
                // Each identifier is filled only when empty, so values already set by the join
                // reply or by earlier sends are not overwritten.
                if (TextUtils.isEmpty(sessionKeyFrom))
                    sessionKeyFrom = clientData.to;

                if (TextUtils.isEmpty(sessionKeyTo))
                    sessionKeyTo = clientData.from;

                if (TextUtils.isEmpty(sid))
                    sid = clientData.sid;

                if (clientData.type.equals("offer")) {
                    if (listener != null) {
                        listener.onMessageSDPOfferReceived(clientData);
                    }
                } else if (clientData.type.equals("answer")) {
                    if (listener != null) {
                        listener.onMessageSDPAnswerReceived(clientData);
                    }
                }
            } else if (clientData.type.equals("mute") || clientData.type.equals("unmute")) {
                // payload.name chooses the track, and other names are ignored. The listener
                // receives true for "mute" and false for "unmute".
                if (clientData.payload.name.equals("video")) {
                    boolean isTrue = false;
                    if (clientData.type.equals("mute")) {
                        isTrue = true;
                    }
                    if (listener != null) {
                        listener.onVideoMuteOrUnMute(isTrue);
                    }
                } else if (clientData.payload.name.equals("audio")) {
                    boolean isTrue = false;
                    if (clientData.type.equals("mute")) {
                        isTrue = true;
                    }
                    if (listener != null) {
                        listener.onAudioMuteOrUnMute(isTrue);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStun(String data) {
        try {
            Gson gson = new Gson();
            StunServers[] stun = gson.fromJson(data, StunServers[].class);
            if (stun.length > 0) {
                stunServer = stun[0].url;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTurn(String data) {
        try {
            Gson gson = new Gson();
            TurnServers[] turn = gson.fromJson(data, TurnServers[].class);
            if (turn.length > 0) {
                turnPass = turn[0].credential;
                turnUserName = turn[0].username;
                turnServers.addAll(turn[0].urls);
            }
            Timber.i("USERNAME: " + turnUserName);
            Timber.i("URLS: " + turnServers.toString());
            Timber.i("UURL: " + stunServer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSocketError(int code) {

    }

    @Override
    public void onSocketFailed() {

    }

    /**
     * Gson target for each element of the STUN reply array.
     */
    class StunServers implements Serializable {
        public String url;

        @Override
        public String toString() {
            return "StunServers{" +
                    "url='" + url + '\'' +
                    '}';
        }
    }

    /**
     * Per-client flags read from the join reply.
     */
    class SessionProperties implements Serializable {
        public boolean screen;
        public boolean video;
        public boolean audio;

        @Override
        public String toString() {
            return "SessionProperties{" +
                    "screen=" + screen +
                    ", video=" + video +
                    ", audio=" + audio +
                    '}';
        }
    }

    /**
     * Gson target for each TURN reply element; credential is the password copied into turnPass.
     */
    class TurnServers implements Serializable {
        public List<String> urls;
        public String username;
        public String credential;

        @Override
        public String toString() {
            return "TurnServers{" +
                    "urls=" + urls +
                    ", username='" + username + '\'' +
                    ", credential='" + credential + '\'' +
                    '}';
        }
    }

    /**
     * Shape of every incoming signaling message. The type field selects the route in onMessage,
     * and from, to and sid fill this object's identifiers.
     */
    public class WebRtcMessage implements Serializable {
        public String to;
        public String sid;
        public String roomType;
        public String type;
        public String prefix;
        public Payload payload;
        public String from;

        @Override
        public String toString() {
            return "WebRtcMessage{" +
                    "to='" + to + '\'' +
                    ", sid='" + sid + '\'' +
                    ", roomType='" + roomType + '\'' +
                    ", type='" + type + '\'' +
                    ", prefix='" + prefix + '\'' +
                    ", from='" + from + '\'' +
                    ", payload=" + payload +
                    '}';
        }
    }

    /**
     * Only some fields are filled for each message type: sdp and type for offers and answers,
     * candidate for ICE, and name for mute notices.
     */
    public class Payload implements Serializable {
        public String type;
        public String sdp;
        public Candidate candidate;
        public String name;

        @Override
        public String toString() {
            return "Payload{" +
                    "type='" + type + '\'' +
                    ", sdp='" + sdp + '\'' +
                    ", candidate=" + candidate +
                    ", name='" + name + '\'' +
                    '}';
        }
    }

    /**
     * ICE candidate in the same field layout that sendCandidate writes.
     */
    public class Candidate implements Serializable {
        public String candidate;
        public String sdpMid;
        public int sdpMLineIndex;

        @Override
        public String toString() {
            return "Candidate{" +
                    "candidate='" + candidate + '\'' +
                    ", sdpMid='" + sdpMid + '\'' +
                    ", sdpMLineIndex='" + sdpMLineIndex + '\'' +
                    '}';
        }
    }

    /**
     * Callbacks run on whatever thread delivers the socket events. createOfferSDP fires only after
     * the join reply names a peer. For the two mute callbacks, isTrue is true for mute and false
     * for unmute.
     */
    public interface WebRtcListener {
        void createOfferSDP();

        void onMessageIceCandidateReceived(WebRtcMessage data);

        void onMessageSDPAnswerReceived(WebRtcMessage data);

        void onMessageSDPOfferReceived(WebRtcMessage data);

        void onAudioMuteOrUnMute(boolean isTrue);

        void onVideoMuteOrUnMute(boolean isTrue);
    }

}
