package com.ralvaza.kamapp.contacts;

import static com.ralvaza.kamapp.testing.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.SelectContactActivity;
import com.ralvaza.kamapp.chat.ChatActivity;
import com.ralvaza.kamapp.home.HomeActivity;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.testing.OtherUser;
import com.ralvaza.kamapp.testing.PhoneBook;
import com.ralvaza.kamapp.testing.ServerStandIn;
import com.ralvaza.kamapp.utils.cryptor.Cryptor;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The phone book's contacts in the app (sync, new chat, from the Contacts app); Berta uses the app and is in the phone book. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    private static ServerStandIn server;
    private static OtherUser berta;
    private UserModel me;
    private HomeActivity home;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServerStandIn.start();
        berta = OtherUser.signUp(server, "+34622000001", "Berta");
        OtherUser.signUp(server, "+34622000002", "Carl"); // not in the phone book yet
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void homeAfterTheFirstSync() throws Exception {
        newProcess(server);
        PhoneBook.holds("Berta Phonebook", "+34622000001");
        me = signedUpEarlier();
        home = next(launch(), HomeActivity.class);
        PhoneBook.found(berta);
        waitFor(() -> !ContactsSingleton.isInSyncMode);
    }

    /** Carl, added to the phone book since, is found by the new-chat screen's Refresh and listed; Dora, who has no app, is not. */
    @Test
    public void refreshFindsANewContactWhoUsesTheApp() throws Exception {
        PhoneBook.holds("Berta Phonebook", "+34622000001", "Carl Phonebook", "+34 622 00 00 02", "Dora Nophone", "+34622000099");
        click(home, R.id.fabNew);
        SelectContactActivity select = next(home, SelectContactActivity.class);
        menu(select, R.id.menuRefresh);
        RecyclerView list = select.findViewById(R.id.rvUsers);
        assertNotNull(row(list, "Carl Phonebook"));
        show(select);
        List<String> shown = texts(list, new ArrayList<>());
        assertTrue(shown.contains("Berta Phonebook") && !shown.contains("Dora Nophone"));
    }

    /** Home's new-chat button, then Berta: the chat opens and her phone gets the text; the invite row offers the invite text. */
    @Test
    public void newChatWithAContactReachesHer() throws Exception {
        click(home, R.id.fabNew);
        SelectContactActivity select = next(home, SelectContactActivity.class);
        row(select.findViewById(R.id.rvUsers), select.getString(R.string.invite_friends)).performClick();
        Intent invite = shadowOf(select).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(select.getString(R.string.invite_message), invite.getStringExtra(Intent.EXTRA_TEXT));

        click(row(select.findViewById(R.id.rvUsers), "Berta Phonebook"), R.id.parentView);
        ChatActivity chat = next(select, ChatActivity.class);
        ((EditText) chat.findViewById(R.id.etMessage)).setText("Hi Berta");
        click(chat, R.id.ibRecordSend);
        waitFor(() -> berta.messages(berta.roomIdWith(me)).size() == 1);
        String got = berta.messages(berta.roomIdWith(me)).get(0).getAsJsonObject().get("message").getAsString();
        assertEquals("Hi Berta", Cryptor.getInstance().decryptString(got));
    }

    /** The app's Message row on Berta in the phone's Contacts app opens the chat with her. */
    @Test
    public void contactsAppMessageRowOpensTheChat() throws Exception {
        controller(home).pause().stop().destroy(); // the user left the app for the Contacts app
        newProcess(server);
        // the Contacts app hands over the tapped data row, one of Berta's (the first person's rows are data/1)
        Intent tap = new Intent(Intent.ACTION_VIEW).setDataAndType(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, 1),
                home.getString(R.string.message_mime));
        OpenAppFromPhoneBookActivity open = (OpenAppFromPhoneBookActivity) deliver(tap);
        ChatActivity chat = next(open, ChatActivity.class);
        assertTrue(texts(chat.findViewById(R.id.tToolbar), new ArrayList<>()).contains("Berta Phonebook"));
    }
}
