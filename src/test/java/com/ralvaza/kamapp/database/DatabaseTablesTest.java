/*
 * Exercises the message, recent-chat, call-log, contact and status tables through static methods
 * that report their results to a listener. await turns each listener call into a return value by
 * pumping the main looper until the listener fires, so every test reads as a straight sequence of
 * steps. Factory methods build models with fixed room, user and type values, which lets the
 * assertions vary only the fields under test. The last test writes a version-6 database file by
 * hand, initialises the framework again, and checks that the upgrade adds columns and keeps the
 * old message row readable.
 */
package com.ralvaza.kamapp.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.ralvaza.kamapp.contacts.ContactModel;
import com.ralvaza.kamapp.contacts.PhoneModel;
import com.ralvaza.kamapp.database.tables.CallLogJsonDB;
import com.ralvaza.kamapp.database.tables.ContactsJsonDB;
import com.ralvaza.kamapp.database.tables.MessageJsonDB;
import com.ralvaza.kamapp.database.tables.RecentJsonDB;
import com.ralvaza.kamapp.database.tables.StatusDB;
import com.ralvaza.kamapp.models.CallLogModel;
import com.ralvaza.kamapp.models.ChatsModel;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.models.RoomModel;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.status.models.Status;
import com.ralvaza.kamapp.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** The five tables through their own methods, on the DBFlow stand-in over Robolectric's SQLite. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseTablesTest {

    @Before
    public void openDatabase() {
        // Runs before every test so the tables are open; the upgrade test resets this database and
        // initialises it again itself.
        FlowManager.init(RuntimeEnvironment.getApplication());
    }

    /** Starts a table call with a listener and idles the main looper until the listener is called. */
    private static <T> T await(Consumer<Consumer<T>> call) {
        // Atomic holders carry the value out of the listener, whichever thread calls it, since a
        // lambda cannot assign to locals.
        AtomicReference<T> result = new AtomicReference<>();
        AtomicBoolean done = new AtomicBoolean();
        // If the call completes synchronously, done is already set and the loop below never runs.
        call.accept(value -> {
            result.set(value);
            done.set(true);
        });
        // The deadline is ten seconds; once it passes, the assertion fails with its message
        // instead of the test hanging.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.get()) {
            assertTrue("table call did not finish", System.currentTimeMillis() < deadline);
            // Runs any tasks posted to the main looper, where listeners may be delivered; the
            // short sleep gives background work time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // This can be null, for example when a wrapper passes null for a Runnable-style callback.
        return result.get();
    }

    /**
     * Every message is in room r1 from user "me" with type 1. A null id with status 1 marks one
     * that exists only locally, like l1 and l3 below.
     */
    private static Message message(String id, String localId, long created, int status) {
        Message message = new Message();
        message._id = id;
        message.localID = localId;
        message.roomID = "r1";
        message.userID = "me";
        message.type = 1;
        message.created = created;
        message.status = status;
        return message;
    }

    @Test
    public void messagesAreStoredAcknowledgedHiddenAndRemoved() {
        List<Message> saved = await(done -> MessageJsonDB.addMessagesList(
                List.of(message(null, "l1", 10, 1), message("m2", "l2", 20, 2), message(null, "l3", 30, 1)), done::accept));
        assertEquals(3, saved.size());
        // Only l1 and l3 have status 1. l1 (created 10) comes before l3 (created 30).
        List<Message> undelivered = await(done -> MessageJsonDB.getUnDeliveredMessagesAsync("r1", done::accept));
        assertEquals("l1", undelivered.get(0).localID);
        assertEquals(2, undelivered.size());

        // the server's copy of l1 updates its row (found by localId) instead of adding one
        Message acked = await(done -> MessageJsonDB.addMessage(message("m1", "l1", 10, 2), done::accept));
        // The same row now carries server id m1 and status 2.
        assertEquals("m1", acked._id);
        assertEquals(2, acked.status);
        List<Message> unsent = await(done -> MessageJsonDB.markMessagesUnsent(List.of("l3"), done::accept));
        // Messages marked unsent come back with status -2.
        assertEquals(-2, unsent.get(0).status);

        // m2 is removed by its server id and l3 by its local id, which leaves only m1 in r1.
        await(done -> MessageJsonDB.deleteMessageLocallyByIdAsync("m2", done::accept));
        await(done -> MessageJsonDB.removeMessageByLocalIdAsync("l3", done::accept));
        List<Message> room = await(done -> MessageJsonDB.getMessagesAsync("r1", done::accept));
        assertEquals(1, room.size());
        assertEquals("m1", room.get(0)._id);
    }

    /**
     * unreadCount starts at 3 so that resetting it to zero is visible.
     */
    private static ChatsModel chat(String id, String name, long lastUpdate, boolean pinned) {
        ChatsModel chat = new ChatsModel();
        chat._id = id;
        chat.chatId = id;
        chat.chatType = 2;
        chat.room = new RoomModel();
        chat.room._id = id;
        chat.room.name = name;
        chat.lastUpdate = lastUpdate;
        chat.pinned = pinned;
        chat.unreadCount = 3;
        return chat;
    }

    @Test
    public void recentChatsListPinnedFirstAndUpdateAndLeave() {
        List<ChatsModel> all = await(done -> RecentJsonDB.addRecentList(
                List.of(chat("c1", "Team", 100, true), chat("c2", "Club", 200, false)), done::accept));
        // c1 is pinned, so it comes first even though its lastUpdate of 100 is older than c2's
        // 200.
        assertEquals("c1", all.get(0)._id);
        // displayName is filled in from room.name.
        assertEquals("Club", all.get(1).displayName);

        // The unread reset is addressed by the room id that Utils derives from the chat's room,
        // not by the chat id.
        await(done -> RecentJsonDB.updateUnreadToZero(Utils.generateRoomIdWithRoom(all.get(1).room), done::accept));
        // leaveRecent takes a Runnable, so null stands in as the awaited value.
        await(done -> RecentJsonDB.leaveRecent("c1", () -> done.accept(null)));
        List<ChatsModel> left = await(done -> RecentJsonDB.getAllRecentAsync(done::accept));
        assertEquals(1, left.size());
        // The chat that is left is Club, and its unread count is now 0 instead of 3.
        assertEquals(0, left.get(0).unreadCount);
    }

    /**
     * The target user's id is "u-" plus the log id, so "a" gives "u-a".
     */
    private static CallLogModel callLog(String id, long time, boolean missed) {
        CallLogModel log = new CallLogModel();
        log._id = id;
        log.timeOfCall = time;
        log.isNewMissedCall = missed;
        log.targetUser = new UserModel();
        log.targetUser._id = "u-" + id;
        return log;
    }

    @Test
    public void callLogsNewestFirstUpsertedMissedClearedAndRemoved() {
        List<CallLogModel> logs = await(done -> CallLogJsonDB.addCallLogsList(
                List.of(callLog("a", 100, true), callLog("b", 200, false)), done::accept));
        // b (time 200) comes before a (time 100): newest first.
        assertEquals("b", logs.get(0)._id);
        assertEquals("u-a", logs.get(1).targetUser._id);
        List<CallLogModel> missed = await(done -> CallLogJsonDB.getMissedActiveCountAsync(done::accept));
        // Only a was created as a new missed call.
        assertEquals("a", missed.get(0)._id);

        // This clears the new-missed flag, so the same query then returns an empty list.
        await(done -> CallLogJsonDB.updateMissedCallAsync(done::accept));
        List<CallLogModel> stillMissed = await(done -> CallLogJsonDB.getMissedActiveCountAsync(done::accept));
        assertEquals(0, stillMissed.size());
        CallLogModel longer = callLog("a", 100, false);
        longer.callDuration = 42;
        // Adding a log with the existing id "a" updates that row, so the count stays at 2.
        List<CallLogModel> afterUpsert = await(done -> CallLogJsonDB.addCallLog(longer, done::accept));
        assertEquals(2, afterUpsert.size());
        List<CallLogModel> left = await(done -> CallLogJsonDB.removeCallLogByIdAsync("b", done::accept));
        // After b is removed, the one left is a, carrying the duration 42 from the update.
        assertEquals(42, left.get(0).callDuration);
        assertEquals(1, left.size());
    }

    /**
     * Numbers are built from contactId: 1 gives "01" and "+34600000001".
     */
    private static ContactModel contact(String serverId, long contactId, String name) {
        ContactModel contact = new ContactModel();
        contact.userFromServer = new UserModel();
        contact.userFromServer._id = serverId;
        contact.contactId = contactId;
        contact.lookUpKey = "key-" + serverId;
        contact.displayName = name;
        contact.numbers = List.of(new PhoneModel("0" + contactId, "+3460000000" + contactId, "2"));
        return contact;
    }

    @Test
    public void contactsSortedSearchedMutedAndOldOnesRemoved() {
        ContactModel ann = contact("u1", 1, "Ann");
        // Both contacts are stamped with the timestamp 100_000.
        await(done -> ContactsJsonDB.addContactsList(List.of(contact("u2", 2, "Bob"), ann), 100_000, done::accept));
        List<ContactModel> all = await(done -> ContactsJsonDB.getContactsAsync(done::accept));
        // Sorted by name, Ann is first even though she was added second.
        assertEquals("Ann", all.get(0).displayName);
        // The caller supplies the % wildcard, so "B%" matches only Bob.
        List<ContactModel> found = await(done -> ContactsJsonDB.searchContactsAsync("B%", done::accept));
        assertEquals("Bob", found.get(0).displayName);
        assertEquals(1, found.size());

        // A synchronous call with no listener; the flag is stored on Bob's row.
        ContactsJsonDB.updateStatusUpdatesMuted("u2", true);
        // Adding Ann again stamps her with 200_000, while Bob keeps 100_000.
        await(done -> ContactsJsonDB.addContact(ann, done::accept, 200_000));
        assertTrue(ContactsJsonDB.getContactModelByIdSync("u2").areStatusUpdatesMuted);
        // Contacts stamped before 200_000 are removed: Bob (100_000) goes and Ann (200_000) stays.
        await(done -> ContactsJsonDB.removeOldContactsAsync(200_000, done::accept));
        List<ContactModel> left = await(done -> ContactsJsonDB.getContactsAsync(done::accept));
        assertEquals(1, left.size());
        assertEquals("Ann", left.get(0).displayName);
    }

    /**
     * Every status belongs to user u1 with type 1; the localFileId matches a status to its server
     * copy.
     */
    private static Status status(String id, String localId, long created, int state) {
        Status status = new Status();
        status._id = id;
        status.localFileId = localId;
        status.userId = "u1";
        status.type = 1;
        status.created = created;
        status.status = state;
        return status;
    }

    @Test
    public void statusesSentSeenExpiredAndRemoved() {
        long now = System.currentTimeMillis();
        // A null id marks a status that has not yet reached the server, found by its file id f1.
        await(done -> StatusDB.addStatus(status(null, "f1", now, 1), done::accept));
        List<Status> undelivered = await(done -> StatusDB.getUndeliveredStatusesList(done::accept));
        assertEquals("f1", undelivered.get(0).localFileId);
        // The sending status is looked up by file id and set to 3.
        Status sent = await(done -> StatusDB.updateStatusSendingStatus("f1", 3, done::accept));
        assertEquals(3, sent.status);

        // the server's copy, found by its local id, gets the server id in the same row
        await(done -> StatusDB.addStatus(status("s1", "f1", now, 3), done::accept));
        Status seen = await(done -> StatusDB.updateStatusSeenStatus("s1", true, done::accept));
        assertTrue(seen.seen);
        // adding a status purges those older than a day
        await(done -> StatusDB.addStatus(status("old", "f0", now - 2 * 86_400_000L, 3), done::accept));
        assertNull(await(done -> StatusDB.getStatusById("old", done::accept)));
        // removeStatusById takes a Runnable, so null is the awaited value.
        await(done -> StatusDB.removeStatusById("s1", () -> done.accept(null)));
        assertNull(await(done -> StatusDB.getStatusById("s1", done::accept)));
    }

    @Test
    public void upgradeFromVersion6RunsTheMigrationsAndKeepsOldRows() {
        Context context = RuntimeEnvironment.getApplication();
        // Drops the database opened by openDatabase so that the hand-built file can take its
        // place.
        FlowManager.getDatabase(KamappDatabase.class).reset();
        // The file name must match the one the framework opens on init.
        File file = context.getDatabasePath("KamappDatabase.db");
        // The databases directory may not exist yet in a fresh test sandbox.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The version-6 layout defines three tables and no StatusDB, so the upgrade must create
        // StatusDB for its deleted column to be found below.
        old.execSQL("CREATE TABLE `MessageJsonDB`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `_id` TEXT UNIQUE ON CONFLICT FAIL, `localId` TEXT UNIQUE ON CONFLICT FAIL, `roomID` TEXT, `created` INTEGER, `type` INTEGER, `jsonData` TEXT)");
        old.execSQL("CREATE TABLE `RecentJsonDB`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `_id` TEXT, `chatId` TEXT, `lastUpdate` INTEGER, `jsonData` TEXT)");
        old.execSQL("CREATE TABLE `ContactsJsonDB`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `lookupKey` TEXT, `nameFromBook` TEXT, `nameFromServer` TEXT, `idFromServer` TEXT, `favoritesNumbersInString` TEXT, `allJsonData` TEXT, `lastUpdatedTimestamp` INTEGER)");
        old.execSQL("INSERT INTO `MessageJsonDB`(`_id`,`localId`,`roomID`,`created`,`type`,`jsonData`) VALUES ('m0','l0','r1',5,1,'{\"_id\":\"m0\",\"roomID\":\"r1\",\"created\":5,\"type\":1}')");
        // Version 6 makes the next open run every migration from 6 up to the current version of
        // 14.
        old.setVersion(6);
        old.close();

        // Initialising again opens the old file and upgrades it.
        FlowManager.init(context);

        // A separate read-only connection inspects the upgraded schema directly.
        SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(14, upgraded.getVersion());
        for (String[] column : new String[][]{{"MessageJsonDB", "messageText"}, {"MessageJsonDB", "lastModified"}, {"RecentJsonDB", "name"},
                {"RecentJsonDB", "pinned"}, {"ContactsJsonDB", "contactId"}, {"ContactsJsonDB", "statusUpdatesMuted"}, {"StatusDB", "deleted"}}) {
            Cursor cursor = upgraded.rawQuery("SELECT * FROM " + column[0], null);
            // getColumnIndex returns -1 for an absent column, and the message names the missing
            // table.column.
            assertTrue(column[0] + "." + column[1], cursor.getColumnIndex(column[1]) != -1);
            cursor.close();
        }
        upgraded.close();
        // A new message is written through the table method after the upgrade.
        await(done -> MessageJsonDB.addMessagesList(List.of(message("m1", "l1", 10, 2)), done::accept));
        List<Message> room = await(done -> MessageJsonDB.getMessagesAsync("r1", done::accept));
        assertEquals(2, room.size());
        // The old row survived the upgrade: m0 (created 5) is listed after the new m1 (created
        // 10).
        assertEquals("m0", room.get(1)._id);
    }
}
