/*
 * Tests group creation and group details from Home against one ServerStandIn, with two other
 * accounts, Bob and Carl, signed up once for the class through OtherUser. Before each test a new
 * process is made, the phone book gets both numbers under "Phonebook" names, and this device signs
 * up. The screens therefore list members by those phone-book names. Results are checked on the
 * server from Bob's or Carl's side with room and members, which read that user's room list and a
 * room's member ids.
 */
package com.ralvaza.kamapp;

import static com.ralvaza.kamapp.testing.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.gson.JsonObject;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.chat.ChatActivity;
import com.ralvaza.kamapp.home.HomeActivity;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.settings.EnterTextActivity;
import com.ralvaza.kamapp.testing.OtherUser;
import com.ralvaza.kamapp.testing.PhoneBook;
import com.ralvaza.kamapp.testing.ServerStandIn;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Groups from Home against the server stand-in; Bob and Carl use the app and are in the phone book. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    private static ServerStandIn server;
    /**
     * Created once in startServer and reused by every test, so their ids are the same throughout
     * the class.
     */
    private static OtherUser bob, carl;
    /**
     * This device's account, made anew before each test.
     */
    private UserModel me;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServerStandIn.start();
        bob = OtherUser.signUp(server, "+34611000001", "Bob");
        carl = OtherUser.signUp(server, "+34611000002", "Carl");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void signedUpWithContacts() throws Exception {
        newProcess(server);
        // The numbers are Bob's and Carl's, so both appear as contacts under these names.
        PhoneBook.holds("Bob Phonebook", "+34611000001", "Carl Phonebook", "+34611000002");
        me = signedUpEarlier();
    }

    @Test
    public void newGroupNeedsANameThenHoldsThePickedContact() throws Exception {
        HomeActivity home = next(launch(), HomeActivity.class);
        PhoneBook.found(bob, carl);
        menu(home, R.id.menuNewGroup);
        AddGroupMembersActivity pick = next(home, AddGroupMembersActivity.class);
        click(row(pick.findViewById(R.id.rvUsers), "Bob Phonebook"), R.id.parentView);
        click(pick, R.id.fabAddMembers);
        NewGroupActivity newGroup = next(pick, NewGroupActivity.class);
        // Pressing create before a name is entered must raise the empty-name dialog.
        click(newGroup, R.id.fabCreateGroup);
        assertEquals(newGroup.getString(R.string.group_name_cant_be_empty), text(dialog(), R.id.tvMessage));

        ((EditText) newGroup.findViewById(R.id.etGroupName)).setText("Hikers");
        click(newGroup, R.id.fabCreateGroup);
        ChatActivity chat = next(newGroup, ChatActivity.class);
        // texts collects the text found under the chat's decor view; the group's name must be
        // among it.
        assertTrue(texts(chat.getWindow().getDecorView(), new ArrayList<>()).contains("Hikers"));
        JsonObject group = room(bob, "Hikers");
        // The server lists the creator first and then the picked contact, and the assertion
        // depends on that order.
        assertEquals(List.of(me._id, bob.user._id), members(bob, group));
    }

    @Test
    public void groupDetailsRenameAddAndRemoveMembersThenLeave() throws Exception {
        // a group this user made earlier with Bob
        RetrofitClient.room().createNewRoom("Climbers", false, "[\"" + bob.user._id + "\"]",
                NetworkUtils.getHeaders(RuntimeEnvironment.getApplication())).execute();
        // Home is launched after the group exists on the server, so its chat list already shows
        // the Climbers row.
        HomeActivity home = next(launch(), HomeActivity.class);
        PhoneBook.found(bob, carl);
        row(home.findViewById(R.id.rvChats), "Climbers").performClick();
        ChatActivity chat = next(home, ChatActivity.class);
        menu(chat, R.id.menuDetails);
        GroupDetailsActivity details = next(chat, GroupDetailsActivity.class);

        menu(details, R.id.menuEdit);
        EnterTextActivity rename = next(details, EnterTextActivity.class);
        ((EditText) rename.findViewById(R.id.etText)).setText("Summits");
        click(rename, R.id.btnOk);
        // Returns from the rename screen to the details screen before the next menu action.
        back(rename, details);
        // The rename is confirmed by polling Bob's room list until the new name appears.
        waitFor(() -> room(bob, "Summits") != null);

        menu(details, R.id.menuAddMembers);
        AddGroupMembersActivity add = next(details, AddGroupMembersActivity.class);
        click(row(add.findViewById(R.id.rvUsers), "Carl Phonebook"), R.id.parentView);
        click(add, R.id.fabAddMembers);
        // The add screen finishes once the addition is done; only then is Carl's view of the
        // members read.
        waitFor(add::isFinishing);
        assertEquals(List.of(me._id, bob.user._id, carl.user._id), members(carl, room(carl, "Summits")));

        click(row(details.findViewById(R.id.rvGroupMembers), "Bob Phonebook"), R.id.parentView);
        choose(details.getString(R.string.remove_user, "Bob"));
        // When Bob is removed, the room drops out of his list, which signals the removal is done.
        waitFor(() -> room(bob, "Summits") == null);
        assertEquals(List.of(me._id, carl.user._id), members(carl, room(carl, "Summits")));

        click(details, R.id.rlLeaveGroup);
        next(details, HomeActivity.class);
        // After this user leaves, Carl is the only member.
        assertEquals(List.of(carl.user._id), members(carl, room(carl, "Summits")));
    }

    /** The group of that name as the user's rooms list it on the server, or null. */
    private static JsonObject room(OtherUser user, String name) {
        try {
            // Only the first page of the user's rooms is searched, and names must match exactly.
            // Exceptions become AssertionError so the waitFor lambdas can call this.
            for (var r : user.get("room/search/1").getAsJsonObject("data").getAsJsonArray("list"))
                if (name.equals(r.getAsJsonObject().get("name").getAsString())) return r.getAsJsonObject();
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> members(OtherUser user, JsonObject room) throws Exception {
        List<String> ids = new ArrayList<>();
        // Ids come back in the server's order, which the exact-list assertions compare against.
        for (var u : user.get("room/users/" + room.get("_id").getAsString() + "/all").getAsJsonObject("data").getAsJsonArray("list"))
            ids.add(u.getAsJsonObject().get("_id").getAsString());
        return ids;
    }
}
