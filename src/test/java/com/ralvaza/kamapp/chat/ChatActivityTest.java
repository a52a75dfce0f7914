/*
 * Opens ChatActivity for a real room and sends a text against a ServerStandIn that lives only for
 * the test, closed by try-with-resources. The account and room are created first over plain
 * java.net.http against the server's REST paths. The app is then pointed at the server and given
 * the user and token through preferences and UserSingleton, before any activity starts. The chat
 * intent comes from startChatActivityWithRoomModel called on a plain activity. The test polls the
 * main looper until the first message in the adapter carries a server id.
 */
package com.ralvaza.kamapp.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;


import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.chat.adapters.ChatAdapter;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.models.RoomModel;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.testing.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * A signed-in user opens a room's chat and sends a text; it goes to the server (the socket
 * is not connected, so MessageHelper's REST fallback) and shows in the list, sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    static {
        // As on a device, Retrofit then hands its callbacks to the main looper (it picks its
        // Android platform by this property).
        System.setProperty("java.vm.name", "Dalvik");
    }

    @Test
    public void opensChatAndSendsText() throws Exception {
        try (ServerStandIn server = ServerStandIn.start()) {
            // Uses HTTP/1.1 only.
            HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
            // The demo sign-up reply carries both the token and the user.
            JsonObject signIn = call(http, HttpRequest.newBuilder(URI.create(server.baseUrl() + "api/v2/user/signup/getDemoUser")).GET());
            String token = signIn.getAsJsonObject("data").get("newToken").getAsString();
            UserModel me = new Gson().fromJson(signIn.getAsJsonObject("data").get("user"), UserModel.class);
            // The token goes in the access-token header. users is a JSON array sent as a string,
            // empty here, so the creator is the only member.
            JsonObject newRoom = call(http, HttpRequest.newBuilder(URI.create(server.baseUrl() + "api/v2/room/new"))
                    .header("access-token", token).header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"Team\",\"users\":\"[]\"}")));
            RoomModel room = new Gson().fromJson(newRoom.getAsJsonObject("data").get("room"), RoomModel.class);

            // The server URL is stored before the activity is built.
            KamappApplication.getEnterpriseSharedPreferences().setCustomString("BASE_URL", server.baseUrl());
            KamappApplication.getEnterpriseSharedPreferences().setKeyboardHeight(600);
            UserSingleton.getInstance().updateUser(me);
            UserSingleton.getInstance().updateToken(token);

            // As GroupsFragment does: a room row opens the chat from an activity.
            Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
            ChatActivity.startChatActivityWithRoomModel(caller, room, null, null, false, null);
            // The activity is built from the intent the app itself started, so its extras are the
            // ones the app puts there.
            Intent intent = shadowOf(caller).getNextStartedActivity();
            ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
            ChatActivity activity = controller.get();
            // Runs the tasks posted during setup.
            shadowOf(Looper.getMainLooper()).idle();

            ((EditText) activity.findViewById(R.id.etMessage)).setText("Hello team");
            activity.findViewById(R.id.ibRecordSend).performClick();

            ChatAdapter adapter = (ChatAdapter) activity.rvMessages.getAdapter();
            // For up to 10 s, the test runs the main looper and sleeps 20 ms, so callbacks posted
            // there can run. The loop stops as soon as the first item has a server id.
            long end = System.currentTimeMillis() + 10000;
            while ((adapter.getItemCount() == 0 || adapter.getItem(0)._id == null) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // Exactly one item must show: the sent text, decrypted back to "Hello team", with the
            // input box emptied.
            assertEquals(1, adapter.getItemCount());
            Message sent = adapter.getItem(0);
            assertNotNull(sent._id);
            assertEquals("Hello team", sent.getDecryptedMessage());
            assertEquals("", ((EditText) activity.findViewById(R.id.etMessage)).getText().toString());
            // The activity is torn down while the server is still open.
            controller.pause().stop().destroy();
        }
    }

    private static JsonObject call(HttpClient http, HttpRequest.Builder request) throws Exception {
        // Sends synchronously and parses the body as a JsonObject without checking the status
        // code.
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        return new Gson().fromJson(response.body(), JsonObject.class);
    }
}
