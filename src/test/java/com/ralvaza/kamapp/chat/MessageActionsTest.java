/*
 * Tests the long-press actions on a chat message, with a second user (bea) signed up on the server
 * and connected through a socket that records the events it receives. Before each test the server
 * starts and Home opens. The setup then waits until bea sees the app user online and has her send
 * "Hello", keeping its server id. After each test her socket is closed and the server stops. Each
 * test opens the chat through openChat and picks a menu item. It then checks what reached bea,
 * through beaGets or deleted, or what the server stores as the app user's favourites.
 */
package com.ralvaza.kamapp.chat;

import static com.ralvaza.kamapp.testing.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvaza.kamapp.ForwardMessagesActivity;
import com.ralvaza.kamapp.MessageDetailsActivity;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.home.FavoritesActivity;
import com.ralvaza.kamapp.home.HomeActivity;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.testing.OtherUser;
import com.ralvaza.kamapp.testing.ServerStandIn;
import com.ralvaza.kamapp.testing.Ui;
import com.ralvaza.kamapp.utils.cryptor.Cryptor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What a long press on a message in a chat offers (reply, forward, delete, favourite,
 * message info), with Bea on her own device and the server stand-in between.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageActionsTest {

    private ServerStandIn server;
    private UserModel me;
    private OtherUser bea;
    private HomeActivity home;
    /**
     * Server id of bea's "Hello"; the reply and favourite tests expect it back.
     */
    private String hello;

    /** Home is open and Bea's "Hello" has come in over the app's socket (the chat keeps what the socket brought). */
    @Before
    public void beaWrites() throws Exception {
        server = ServerStandIn.start();
        newProcess(server);
        me = Ui.signedUpEarlier();
        bea = OtherUser.signUp(server, "+34622000001", "Bea");
        // Opens bea's socket for the events that received later reads ("newmessage" and
        // "updatemessages").
        bea.socket("kamappenterprise", "newmessage", "updatemessages");
        home = next(launch(), HomeActivity.class);
        // Waiting until bea sees the app user online means the app's socket is connected before
        // "Hello" is sent, so the text arrives over it.
        waitFor(() -> bea.seesOnline(me));
        hello = bea.sendText(bea.roomIdWith(me), "Hello").get("_id").getAsString();
    }

    @After
    public void stopServer() throws Exception {
        bea.close();
        server.stop();
    }

    @Test
    public void repliesToAMessage() throws Exception {
        ChatActivity chat = openChat();
        row(messages(chat), "Hello").performLongClick();
        menu(chat, R.id.menuReply);
        send(chat, "Hi Bea");
        // A reply carries the quoted message under attributes.replyMessageData, so its _id must
        // equal hello.
        assertEquals(hello, beaGets("Hi Bea", bea.roomIdWith(me)).getJSONObject("attributes")
                .getJSONObject("replyMessageData").getString("_id"));
    }

    @Test
    public void forwardsAMessageToAnotherChat() throws Exception {
        // The users field holds the app user's id, so the new "Team" room includes both users; its
        // id is read from data.room._id.
        String team = bea.post("room/new", "{\"name\":\"Team\",\"users\":\"" + me._id + "\"}")
                .getAsJsonObject("data").getAsJsonObject("room").get("_id").getAsString();
        row(home.findViewById(R.id.rvChats), "Team");
        ChatActivity chat = openChat();
        row(messages(chat), "Hello").performLongClick();
        menu(chat, R.id.menuForward);
        ForwardMessagesActivity forward = next(chat, ForwardMessagesActivity.class);
        row(forward.findViewById(R.id.rvUsers), "Team").performClick();
        click(forward, R.id.fabForwardMessages);
        // The room id bea receives for the forward is "3-" followed by the Team room's id, and the
        // sender must be the app user, not bea.
        assertEquals(me._id, beaGets("Hello", "3-" + team).getString("userID"));
    }

    @Test
    public void deletesOwnMessageForEveryone() throws Exception {
        ChatActivity chat = openChat();
        send(chat, "Oops");
        String oops = beaGets("Oops", bea.roomIdWith(me)).getString("_id");
        row(messages(chat), "Oops").performLongClick();
        menu(chat, R.id.menuDelete);
        click(dialog(), R.id.btnPositive); // for everyone
        // The local row switches at once to the deleted-by-you text; the server then tells bea
        // through an updatemessages event, which the wait below polls.
        assertNotNull(row(messages(chat), chat.getString(R.string.message_deleted_you)));
        waitFor(() -> deleted(oops));
        assertTrue(deleted(oops));
    }

    @Test
    public void starsAMessageAndUnstarsItInFavorites() throws Exception {
        ChatActivity chat = openChat();
        row(messages(chat), "Hello").performLongClick();
        menu(chat, R.id.menuFavorite);
        // appUser reads the app user's favourites as stored on the server, so this checks the
        // server, not only the screen.
        waitFor(() -> OtherUser.appUser(server).favorites().size() == 1);
        assertEquals(hello, OtherUser.appUser(server).favorites().get(0).getAsJsonObject().get("messageId").getAsString());

        chat.onBackPressed();
        menu(home, R.id.menuFavorites);
        FavoritesActivity favorites = next(home, FavoritesActivity.class);
        // The remove control sits inside the "Hello" row of the favourites list.
        click(row(favorites.findViewById(R.id.rvFavorites), "Hello"), R.id.tvRemoveFromFavorites);
        waitFor(() -> OtherUser.appUser(server).favorites().size() == 0);
        assertEquals(0, OtherUser.appUser(server).favorites().size());
    }

    @Test
    public void messageInfoShowsWhenBeaGotAndReadIt() throws Exception {
        ChatActivity chat = openChat();
        send(chat, "Seen?");
        String seen = beaGets("Seen?", bea.roomIdWith(me)).getString("_id");
        // Emits openMessage with the message id, as bea's device does when she reads it, so the
        // server records the message as seen.
        bea.emit("openMessage", new JSONObject().put("messageIDs", new JSONArray().put(seen))); // read on her phone
        row(messages(chat), "Seen?").performLongClick();
        menu(chat, R.id.menuInfo);
        MessageDetailsActivity info = next(chat, MessageDetailsActivity.class);
        // The seen time fills in after the details load, so the wait is on it before both times
        // are checked.
        waitFor(() -> !text(info, R.id.tvSeenTime).isEmpty());
        for (int time : new int[]{R.id.tvDeliveredTime, R.id.tvSeenTime}) // moments ago, however busy the machine
            assertTrue(text(info, time), text(info, time).equals(info.getString(R.string.just_now)) || text(info, time).matches("\\d+ sec\\. ago"));
    }

    /**
     * Clicks the Home chat row that shows the latest text, "Hello", and returns the ChatActivity
     * it started.
     */
    private ChatActivity openChat() throws Exception {
        row(home.findViewById(R.id.rvChats), "Hello").performClick();
        return next(home, ChatActivity.class);
    }

    private static RecyclerView messages(ChatActivity chat) {
        return chat.findViewById(R.id.rvMessages);
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.etMessage)).setText(text);
        // With text in the field, ibRecordSend sends it.
        click(chat, R.id.ibRecordSend);
    }

    /** The message with the text that the server sent Bea's device in the conversation, waiting for it. */
    private JSONObject beaGets(String text, String roomId) throws Exception {
        JSONObject[] found = new JSONObject[1];
        // Scans every newmessage event bea has received and decrypts those in the given room; the
        // assignment inside anyMatch stores the first match and always yields true, so it does not
        // change the result.
        waitFor(() -> bea.received("newmessage").stream().map(args -> (JSONObject) args[0])
                .anyMatch(m -> roomId.equals(m.optString("roomID")) && text.equals(Cryptor.getInstance().decryptString(m.optString("message")))
                        && (found[0] = m) != null));
        // Gives a readable failure when the wait ended without a match.
        assertTrue("Bea got no \"" + text + "\"", found[0] != null);
        return found[0];
    }

    private boolean deleted(String id) {
        // An event counts only when the first item of its array has this id and a positive deleted
        // value.
        return bea.received("updatemessages").stream().map(args -> ((JSONArray) args[0]).optJSONObject(0))
                .anyMatch(m -> id.equals(m.optString("_id")) && m.optLong("deleted") > 0);
    }
}
