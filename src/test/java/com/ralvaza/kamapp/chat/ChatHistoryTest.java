package com.ralvaza.kamapp.chat;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonElement;
import com.ralvaza.kamapp.chat.adapters.ChatAdapter;
import com.ralvaza.kamapp.home.HomeActivity;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.testing.OtherUser;
import com.ralvaza.kamapp.testing.ServerStandIn;
import com.ralvaza.kamapp.testing.Ui;
import com.ralvaza.kamapp.utils.cryptor.Cryptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** J7: messages another user sent while the app was not running show when the chat opens (Home → the chat row). */
@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTest {

    private OtherUser berta;
    private String room;

    @Test
    public void messagesSentWhileAwayShowInOrderAndAreMarkedSeen() throws Exception {
        try (ServerStandIn server = ServerStandIn.start()) {
            ChatActivity chat = openChatAfterBertaWrote(server, List.of("first", "second"));
            Ui.waitFor(() -> shown(chat).size() == 2);
            assertEquals(List.of("first", "second"), shown(chat));

            Ui.waitFor(() -> seenOnServer() == 2);
            assertEquals(2, seenOnServer());
        }
    }

    @Test
    public void olderMessagesLoadPageByPageWhenScrollingUp() throws Exception {
        try (ServerStandIn server = ServerStandIn.start()) {
            List<String> texts = new ArrayList<>();
            for (int i = 0; i < 25; i++) texts.add("m" + i); // more than the server's page of 20
            ChatActivity chat = openChatAfterBertaWrote(server, texts);
            Ui.waitFor(() -> {
                chat.rvMessages.scrollToPosition(0); // the user scrolls to the top
                return shown(chat).size() == 25;
            });
            assertEquals(texts, shown(chat));
        }
    }

    private ChatActivity openChatAfterBertaWrote(ServerStandIn server, List<String> texts) throws Exception {
        Ui.newProcess(server);
        berta = OtherUser.signUp(server, "+34600000001", "Berta");
        UserModel me = Ui.signedUpEarlier();
        room = berta.roomIdWith(me);
        for (String text : texts) { // as Berta's app sends them
            berta.post("message/send", "{\"roomID\":\"" + room + "\",\"type\":1,\"localID\":\"" + text
                    + "\",\"message\":\"" + Cryptor.getInstance().encryptString(text) + "\"}");
        }
        return Ui.openFirstChat(Ui.next(Ui.launch(), HomeActivity.class));
    }

    private static List<String> shown(ChatActivity chat) {
        List<String> shown = new ArrayList<>();
        for (Message m : ((ChatAdapter) chat.rvMessages.getAdapter()).getData()) shown.add(m.getDecryptedMessage());
        return shown;
    }

    /** How many of the room's messages the server counts as seen. */
    private int seenOnServer() {
        int seen = 0;
        try {
            for (JsonElement m : berta.get("message/list/" + room + "/0/old").getAsJsonObject("data").getAsJsonArray("messages")) {
                if (m.getAsJsonObject().getAsJsonArray("seenBy").size() > 0) seen++;
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return seen;
    }
}
