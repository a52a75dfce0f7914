/*
 * Runs Home's chat list against a local server from ServerStandIn. Other users sign up and send
 * texts through that server, and Home is launched. Each test then drives the list with clicks,
 * long presses and menu items, and checks both the rows on screen and the server's own record.
 * Each test gets a fresh server and app process, and the server is stopped afterwards.
 */
package com.ralvaza.kamapp.home;

import static com.ralvaza.kamapp.testing.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.settings.ArchivedChatsActivity;
import com.ralvaza.kamapp.settings.SettingsActivity;
import com.ralvaza.kamapp.testing.OtherUser;
import com.ralvaza.kamapp.testing.ServerStandIn;
import com.ralvaza.kamapp.testing.Ui;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chat list on Home's Chats tab and what a long press on its rows does, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

    private ServerStandIn server;
    private UserModel me;

    /**
     * The server is started first because newProcess takes it. me is the user Ui.signedUpEarlier
     * gives back, and it is used for room ids and server lookups.
     */
    @Before
    public void signedUpEarlier() throws Exception {
        server = ServerStandIn.start();
        newProcess(server);
        me = Ui.signedUpEarlier();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void showsUnreadCountAndTyping() throws Exception {
        try (OtherUser bea = OtherUser.signUp(server, "+34622000001", "Bea")) {
            bea.sendText(bea.roomIdWith(me), "Hi");
            bea.sendText(bea.roomIdWith(me), "Are you there?");
            HomeActivity home = next(launch(), HomeActivity.class);

            // The row is found by the newer of the two texts, so its preview shows the last
            // message. The name field shows Bea's phone number rather than her name, and the
            // unread label counts both texts.
            View row = row(chats(home), "Are you there?");
            assertNotNull(row);
            assertEquals("+34622000001", text(row, R.id.name));
            assertEquals("2", text(row, R.id.unreadLabel));

            bea.socket("kamappenterprise");
            // A sendTyping event on Bea's socket, for her room with this user, makes that row's
            // preview read "Bea is typing…" in place of the last text.
            bea.emit("sendTyping", new JSONObject().put("roomID", bea.roomIdWith(me)).put("type", 1).put("userName", "Bea"));
            assertNotNull(row(chats(home), "Bea is typing…"));
        }
    }

    @Test
    public void pinsMutesAndDeletesFromTheList() throws Exception {
        OtherUser bea = OtherUser.signUp(server, "+34622000002", "Bea");
        OtherUser carl = OtherUser.signUp(server, "+34622000005", "Carl");
        carl.sendText(carl.roomIdWith(me), "From Carl");
        bea.sendText(bea.roomIdWith(me), "Hi");
        HomeActivity home = next(launch(), HomeActivity.class);
        OtherUser onServer = OtherUser.appUser(server);

        // The long press starts selection on the row, so the menu action that follows applies to
        // it. Rows are looked up by text again each time rather than kept.
        row(chats(home), "Hi").performLongClick();
        menu(home, R.id.menuPinChats);
        waitFor(() -> row(chats(home), "Hi").findViewById(R.id.ivPinned).isShown());
        // Once the pin icon shows, get(0) of the server's history must carry pinned true.
        assertTrue(history(onServer).get(0).getAsJsonObject().get("pinned").getAsBoolean());

        row(chats(home), "Hi").performLongClick();
        menu(home, R.id.menuMuteNotifications);
        waitFor(() -> row(chats(home), "Hi").findViewById(R.id.ivMuted).isShown());
        assertEquals(bea.user._id, onServer.get("user/detail/" + me._id).getAsJsonObject("data")
                .getAsJsonObject("user").getAsJsonArray("muted").get(0).getAsString());

        // A long press on Bea's row followed by a plain click on Carl's selects both, hence the
        // "Delete 2 chats?" prompt. Confirming must empty the list both on screen and on the
        // server.
        row(chats(home), "Hi").performLongClick();
        row(chats(home), "From Carl").performClick();
        menu(home, R.id.menuDeleteChats);
        assertEquals("Delete 2 chats?", text(dialog(), R.id.tvMessage));
        click(dialog(), R.id.btnPositive);
        waitFor(() -> chats(home).getChildCount() == 0);
        assertEquals(0, chats(home).getChildCount());
        assertEquals(0, history(onServer).size());
    }

    @Test
    public void archivedChatsUnarchiveAndDelete() throws Exception {
        OtherUser bea = OtherUser.signUp(server, "+34622000003", "Bea");
        OtherUser carl = OtherUser.signUp(server, "+34622000004", "Carl");
        bea.sendText(bea.roomIdWith(me), "From Bea");
        carl.sendText(carl.roomIdWith(me), "From Carl");
        HomeActivity home = next(launch(), HomeActivity.class);

        row(chats(home), "From Bea").performLongClick();
        row(chats(home), "From Carl").performClick();
        menu(home, R.id.menuArchiveChat);
        waitFor(() -> chats(home).getChildCount() == 0);
        assertEquals(0, chats(home).getChildCount());

        menu(home, R.id.menuSettings);
        SettingsActivity settings = next(home, SettingsActivity.class);
        click(settings, R.id.tvArchivedChats);
        ArchivedChatsActivity archived = next(settings, ArchivedChatsActivity.class);
        RecyclerView list = archived.findViewById(R.id.rvArchived);

        row(list, "From Bea").performLongClick();
        menu(archived, R.id.menuUnArchiveChat);
        // Unarchiving Bea leaves one archived row and brings her chat back to Home's list.
        waitFor(() -> list.getChildCount() == 1);
        assertNotNull(row(chats(home), "From Bea"));

        row(list, "From Carl").performLongClick();
        menu(archived, R.id.menuDeleteChats);
        click(dialog(), R.id.btnPositive);
        waitFor(() -> list.getChildCount() == 0);
        assertEquals(0, list.getChildCount());
        JsonArray left = history(OtherUser.appUser(server));
        assertEquals(1, left.size());
        // Deleting Carl from the archive leaves one chat in the server's history, and its chatId
        // is Bea's user id.
        assertEquals(bea.user._id, left.get(0).getAsJsonObject().get("chatId").getAsString());
    }

    /** The user's chat list as the server holds it. */
    private static JsonArray history(OtherUser user) throws Exception {
        // Asks the server for user/history/1 as the given user and returns the data.list array of
        // the answer.
        return user.get("user/history/1").getAsJsonObject("data").getAsJsonArray("list");
    }

    private static RecyclerView chats(HomeActivity home) {
        return home.findViewById(R.id.rvChats);
    }
}
