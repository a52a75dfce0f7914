package com.ralvaza.kamapp.testing;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.utils.SecretGeneratorUtils;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.cryptor.Cryptor;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * Another user on a device of his own: signs up with the server stand-in over HTTP (the code the
 * server printed) and, when asked, keeps a socket.io connection of its own that records what the
 * server sends it.
 */
public final class OtherUser implements AutoCloseable {

    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    public final UserModel user;
    public final String token;
    private final ServerStandIn server;
    private final Map<String, List<Object[]>> received = new ConcurrentHashMap<>();
    private Socket socket;
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();

    private OtherUser(ServerStandIn server, UserModel user, String token) {
        this.server = server;
        this.user = user;
        this.token = token;
    }

    /** Registers a number with its SMS code and a name, as the app's sign-up does. */
    public static OtherUser signUp(ServerStandIn server, String phoneNumber, String name) throws Exception {
        OtherUser nobody = new OtherUser(server, null, null);
        nobody.post("user/signup/sendSms", "{\"phoneNumber\":\"" + phoneNumber + "\"}");
        JsonObject verified = nobody.post("user/signup/verify", "{\"code\":\"" + server.lastCodeFor(phoneNumber) + "\"}");
        String token = verified.getAsJsonObject("data").get("newToken").getAsString();
        OtherUser other = new OtherUser(server, null, token);
        String secret = SecretGeneratorUtils.SHA1("YOUR_SECRET_SALT" + (System.currentTimeMillis() / 10000L));
        JsonObject finished = other.post("user/signup/finish", "{\"name\":\"" + name + "\",\"secret\":\"" + secret + "\"}");
        return new OtherUser(server, new Gson().fromJson(finished.getAsJsonObject("data").get("user"), UserModel.class), token);
    }

    /** The id of this user's one-to-one conversation with the other one (the older user first, as the app orders it). */
    public String roomIdWith(UserModel other) {
        return Utils.generateRoomIdWithMe(other, user.created, user._id);
    }

    public JsonObject get(String path) throws Exception {
        return send(request(path).GET());
    }

    public JsonObject post(String path, String json) throws Exception {
        return send(request(path).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)));
    }

    /** Connects to /kamappenterprise (or another namespace) as this user, recording the given events. */
    public Socket socket(String namespace, String... events) throws Exception {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.transports = new String[]{"websocket"};
        Socket s = IO.socket(server.baseUrl() + namespace, options);
        for (String event : events) {
            received.put(event, new CopyOnWriteArrayList<>());
            s.on(event, args -> received.get(event).add(args));
        }
        if ("kamappenterprise".equals(namespace)) { // logs in on each connection, as his app does
            JSONObject login = new JSONObject().put("token", token).put("userId", user._id).put("UUID", "other-device");
            s.on(Socket.EVENT_CONNECT, args -> s.emit("login", login));
        }
        s.connect();
        sockets.add(s);
        if ("kamappenterprise".equals(namespace)) {
            socket = s;
            long end = System.currentTimeMillis() + 10000; // logged in once the server counts him online
            while (!seesOnline(user) && System.currentTimeMillis() < end) Thread.sleep(20);
        }
        return s;
    }

    /** What the server sent this user's socket under the event, in order (each call's arguments). */
    public List<Object[]> received(String event) {
        return received.get(event);
    }

    public void emit(String event, JSONObject data) {
        socket.emit(event, data);
    }

    @Override
    public void close() {
        for (Socket s : sockets) s.disconnect();
    }

    private HttpRequest.Builder request(String path) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server.baseUrl() + "api/v2/" + path));
        return token == null ? request : request.header("access-token", token);
    }

    private static JsonObject send(HttpRequest.Builder request) throws Exception {
        HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
        return new Gson().fromJson(response.body(), JsonObject.class);
    }

    /** Sends a text into a conversation as his app does (encrypted), over HTTP; the server's message. */
    public JsonObject sendText(String roomId, String text) throws Exception {
        JsonObject message = new JsonObject();
        message.addProperty("roomID", roomId);
        message.addProperty("type", 1);
        message.addProperty("message", Cryptor.getInstance().encryptString(text));
        return post("message/send", message.toString()).getAsJsonObject("data").getAsJsonObject("message");
    }

    /** The app's own signed-in user as the server knows him, to read over HTTP what the server holds for him. */
    public static OtherUser appUser(ServerStandIn server) {
        return new OtherUser(server, UserSingleton.getInstance().getUser(), KamappApplication.getEnterpriseSharedPreferences().getToken());
    }

    /** Whether the server shows the user online to him (the user's app connected and logged in). */
    public boolean seesOnline(UserModel other) {
        try {
            return get("user/detail/" + other._id).getAsJsonObject("data").getAsJsonObject("user").get("onlineStatus").getAsInt() == 1;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Uploads a file as his app does (multipart field "file"); the server's {file, thumb}. */
    public JsonObject upload(String name, String mimeType, byte[] bytes) throws Exception {
        return form("file/upload", name, mimeType, bytes);
    }

    /** Posts a form as his app does: text fields (name, value…), then the file in the field "file"; the server's data. */
    public JsonObject form(String path, String name, String mimeType, byte[] bytes, String... fields) throws Exception {
        String boundary = "part" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2)
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                + "\"\r\nContent-Type: " + mimeType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(bytes);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return send(request(path).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))).getAsJsonObject("data");
    }

    /** His starred messages as the server holds them (the first page). */
    public JsonArray favorites() {
        try {
            return get("message/favorite/list/1").getAsJsonObject("data").getAsJsonArray("favorites");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The conversation's messages as his app loads them from the server (the latest page). */
    public JsonArray messages(String roomId) {
        try {
            return get("message/list/" + roomId + "/0/old").getAsJsonObject("data").getAsJsonArray("messages");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
