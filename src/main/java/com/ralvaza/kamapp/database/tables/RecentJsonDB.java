/*
 * Keeps a local cache of chat-list entries, one DBFlow row per chat, with the full ChatsModel
 * stored as JSON beside a few queryable columns (room id, last message id and time, pinned flag,
 * archive timestamp, sort time). Every public entry point except repopulateContactNames queues an
 * AsyncTask through one of the startAsyncTask overloads, which runs a private synchronous helper
 * in the background and reports back on the main thread through OnDatabaseFinish (with a chat
 * list) or OnDatabaseFinishWithoutData. All writes go through saveRecent, which merges an incoming
 * ChatsModel with the stored row. All reads go through parseRecent, which rebuilds the model from
 * JSON and adds contact data from ContactsJsonDB. Room ids and unread logic depend on
 * UserSingleton already holding the signed-in user.
 */
package com.ralvaza.kamapp.database.tables;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.BaseModel;
import com.ralvaza.kamapp.chat.ChatActivity;
import com.ralvaza.kamapp.contacts.ContactModel;
import com.ralvaza.kamapp.models.ChatsModel;
import com.ralvaza.kamapp.models.GroupModel;
import com.ralvaza.kamapp.models.LastMessageModel;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.models.PrivacyModel;
import com.ralvaza.kamapp.models.RoomModel;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

/**
 * One row per chat entry; only the JSON column holds the full model, the other columns exist for
 * lookups, ordering and archive/pin filtering.
 */
public class RecentJsonDB extends BaseModel {

    public static final String TAG = "RecentJsonDB";

    /**
     * _id is the key saveRecent looks rows up by, chatId is what removal by chat id matches,
     * lastMessageId is matched by seen/delivered updates, roomId is computed once when the row is
     * first created, and name overrides the display name when the row is parsed.
     */
    String _id, chatId, lastMessageId, jsonData, roomId, name;
    @PrimaryKey(autoincrement = true)
    long id;
    /**
     * lastMessageCreated stops an older last message from replacing a newer one; archivedTimestamp
     * is 0 for a live chat and positive for an archived one, and both list queries filter on that.
     */
    long lastUpdate, lastMessageCreated, archivedTimestamp;
    /**
     * Stored as 1 or 0 because getAllRecent splits rows with is(1) and isNot(1).
     */
    int pinned, chatType;

    /**
     * Upserts one chat: looks up the row by _id, merges name, last message and archive state, then
     * writes the model back as JSON. Any exception is logged and swallowed, so callers get no
     * signal that a save failed.
     */
    private static void saveRecent(ChatsModel chatsModel, Gson gson) {

        try {

            boolean isNew = false;

            // roomId is derived only on first insert from whichever of user, group or room is set;
            // later saves never recompute it, and a model with none of the three leaves it null.
            RecentJsonDB recentJsonDB = getRecentByRecentId(chatsModel._id);
            if (recentJsonDB == null) {
                recentJsonDB = new RecentJsonDB();
                recentJsonDB._id = chatsModel._id;
                recentJsonDB.chatId = chatsModel.chatId;
                if (chatsModel.user != null) {
                    // For one-to-one chats the room id also depends on the signed-in user's
                    // created value and _id, so UserSingleton must already hold a user here.
                    recentJsonDB.roomId = Utils.generateRoomIdWithMe(chatsModel.user, UserSingleton.getInstance().getUser().created, UserSingleton.getInstance().getUser()._id);
                } else if (chatsModel.group != null) {
                    recentJsonDB.roomId = Utils.generateRoomIdWithGroup(chatsModel.group);

                } else if (chatsModel.room != null) {
                    recentJsonDB.roomId = Utils.generateRoomIdWithRoom(chatsModel.room);
                }
                isNew = true;
            }

            // For user chats the locally saved contact's name wins over the server name, and the
            // contact is written back with the fresh server user attached.
            if (chatsModel.user != null) {

                //put contact name
                ContactModel contactModel = ContactsJsonDB.getContactModelByIdSync(chatsModel.user._id);
                if (contactModel != null) {
                    if (contactModel.displayName != null) {
                        chatsModel.user.displayName = contactModel.displayName;
                        contactModel.userFromServer = chatsModel.user;
                        ContactsJsonDB.addContact(contactModel, null, -1);
                    } else {
                        // A known contact without a display name shows the phone number instead.
                        chatsModel.user.displayName = chatsModel.user.phoneNumber;
                    }
                }

                // Fills in default privacy so the JSON saved for a user chat always carries a
                // privacy object.
                if (chatsModel.user.privacy == null) {
                    chatsModel.user.privacy = PrivacyModel.getDefault();
                }


                // Column name takes the display name first, then the phone number; room chats use
                // the room name, and group chats leave the column unchanged.
                if (chatsModel.user.displayName != null) {
                    recentJsonDB.name = chatsModel.user.displayName;
                } else if (chatsModel.user.phoneNumber != null) {
                    recentJsonDB.name = chatsModel.user.phoneNumber;
                }




            } else if (chatsModel.room != null) {
                if (chatsModel.room.name != null) {
                    recentJsonDB.name = chatsModel.room.name;
                }
            }

            if (chatsModel.lastMessage != null) {
                // The last message only moves forward: stored created 1000 and incoming 1500
                // replace the id and time. With incoming 900 and a different id, the stored JSON
                // is parsed, and if its last message has status 1, -1, -2 or -3, that stored
                // message and its sender replace the incoming ones in the JSON written below. A
                // new row has lastMessageId null, so it never reaches the second branch.
                if (recentJsonDB.lastMessageCreated < chatsModel.lastMessage.created) {
                    recentJsonDB.lastMessageId = chatsModel.lastMessage.messageId;
                    recentJsonDB.lastMessageCreated = chatsModel.lastMessage.created;
                } else if (recentJsonDB.lastMessageId != null && !recentJsonDB.lastMessageId.equals(chatsModel.lastMessage.messageId)) {

                    ChatsModel chatFromDB = parseRecent(recentJsonDB, gson);
                    if (chatFromDB != null && chatFromDB.lastMessage != null && (chatFromDB.lastMessage.status == 1 || chatFromDB.lastMessage.status == -1 || chatFromDB.lastMessage.status == -2 || chatFromDB.lastMessage.status == -3)) {
                        chatsModel.lastMessage = chatFromDB.lastMessage;
                        chatsModel.lastUpdateUser = chatFromDB.lastUpdateUser;
                    }
                }

                // For chat type 3 the sender of the last message is renamed from contacts, falling
                // back to the phone number; lastUpdateUser must be set here, otherwise the
                // exception lands in the catch below and nothing is saved.
                if (chatsModel.chatType == 3) {
                    ContactModel lastMessageUserContact = ContactsJsonDB.getContactModelByIdSync(chatsModel.lastUpdateUser._id);
                    if (lastMessageUserContact != null) {
                        if (!TextUtils.isEmpty(lastMessageUserContact.displayName)) {
                            chatsModel.lastUpdateUser.displayName = lastMessageUserContact.displayName;
                        } else {
                            chatsModel.lastUpdateUser.displayName = chatsModel.lastUpdateUser.phoneNumber;
                        }
                    } else {
                        chatsModel.lastUpdateUser.displayName = chatsModel.lastUpdateUser.phoneNumber;
                    }
                }
            }

            // lastUpdate is always taken from the incoming model; it orders both list queries and
            // is used by the archive check just below.
            recentJsonDB.lastUpdate = chatsModel.lastUpdate;

            recentJsonDB.pinned = chatsModel.pinned ? 1 : 0;


            // Archive rules: a stored positive timestamp is cleared once lastUpdate passes it
            // (archived 5000, lastUpdate 6000 gives 0), and an incoming -1 always clears it.
            // Otherwise a positive incoming value archives the chat, and an incoming 0 keeps the
            // stored value.
            if ((recentJsonDB.archivedTimestamp > 0 && recentJsonDB.lastUpdate > recentJsonDB.archivedTimestamp) || chatsModel.archivedTimestamp == -1) {
                //un archive if last message date is greater than archived date
                recentJsonDB.archivedTimestamp = 0;
            } else if (chatsModel.archivedTimestamp > 0) {
                recentJsonDB.archivedTimestamp = chatsModel.archivedTimestamp;
            }


            // Serialized only after every merge above, so the JSON includes contact names, default
            // privacy and any restored last message.
            recentJsonDB.jsonData = gson.toJson(chatsModel);

            // save inserts the new row; update writes the existing one by the primary key carried
            // over from the loaded row.
            if (isNew) {
                recentJsonDB.save();
            } else {
                recentJsonDB.update();
            }


        } catch (Exception e) {
            Timber.e("DATABASE_RECENT_ERROR: %s", e.toString());
        }
    }

    //region getAll
    private static List<ChatsModel> getAllRecent() {
        // Builds the live chat list: pinned rows first, then all others (any pinned value other
        // than 1), each block newest lastUpdate first, and archived rows are left out of both.
        List<RecentJsonDB> pinned = new Select().from(RecentJsonDB.class).where(RecentJsonDB_Table.pinned.is(1)).
                and(RecentJsonDB_Table.archivedTimestamp.eq(0L)).orderBy(RecentJsonDB_Table.lastUpdate, false).queryList();
        List<RecentJsonDB> unPinned = new Select().from(RecentJsonDB.class).where(RecentJsonDB_Table.pinned.isNot(1)).
                and(RecentJsonDB_Table.archivedTimestamp.eq(0L)).orderBy(RecentJsonDB_Table.lastUpdate, false).queryList();

        ArrayList<RecentJsonDB> allRecent = new ArrayList<>();
        allRecent.addAll(pinned);
        allRecent.addAll(unPinned);
        // Rows whose JSON fails to parse are dropped from the result.
        return parseAllRecent(allRecent);
    }

    public static void getAllRecentAsync(OnDatabaseFinish onDatabaseFinish) {
        // GET_RECENT has no branch of its own; it reaches the final else, which loads
        // getAllRecent.
        startAsyncTask(WorkType.GET_RECENT, null, null, null, null, onDatabaseFinish);
    }

    public static void updateRecentWithMessageModel(Message message, OnDatabaseFinish onDatabaseFinish) {
        // The listener is an OnDatabaseFinish, but this work type never fills the result list, so
        // onAllGetRecent receives null.
        startAsyncTask(WorkType.UPDATE_RECENT_WITH_MESSAGE_MODEL, null, null, message, null, onDatabaseFinish);
    }

    public static void updateSeenAndDelivered(ArrayList<Message> messages, OnDatabaseFinishWithoutData onDatabaseFinish) {
        startAsyncTask(messages, onDatabaseFinish);
    }

    public static void updateUnreadToZero(String roomID, OnDatabaseFinish onDatabaseFinish) {
        // roomID travels in the key slot; the listener again receives a null list because
        // UPDATE_UNREAD sets none.
        startAsyncTask(WorkType.UPDATE_UNREAD, roomID, null, null, null, onDatabaseFinish);
    }

    public static void removeRecentByChatIds(ArrayList<String> chatIds, OnDatabaseFinishWithoutData onDatabaseFinish) {
        // Handled by the two-argument overload, the only one that knows this work type.
        startAsyncTask(WorkType.REMOVE_RECENT_BY_CHAT_IDS, chatIds, onDatabaseFinish);
    }

    /**
     * Re-parses the row and saves it through saveRecent, so names and the contact are refreshed
     * along with the new count. Nothing happens when no row has this room id.
     */
    private static void updateUnread(int count, String roomId) {

        RecentJsonDB recentJsonDB = getRecentByRoomId(roomId);

        if (recentJsonDB != null) {
            Gson gson = new Gson();
            ChatsModel chatsModel = parseRecent(recentJsonDB, gson);
            if (chatsModel != null) {
                chatsModel.unreadCount = count;
                saveRecent(chatsModel, gson);
            }
        }
    }

    /**
     * Iterates over a copy of the list taken when the background task starts.
     */
    private static void updateSeenAndDelivered(ArrayList<Message> messageModels) {

        Gson gson = new Gson();

        ArrayList<Message> tempMessageModel = new ArrayList<>();
        tempMessageModel.addAll(messageModels);
        for (Message messageModel : tempMessageModel) {

            // Matches on the server message id first, then on the "_local_" + localID form, which
            // is how a last message is stored before it gets a server id.
            RecentJsonDB recentJsonDB = getRecentByMessageId(messageModel._id);
            if (recentJsonDB == null) {
                recentJsonDB = getRecentByLocalMessageId("_local_" + messageModel.localID);
            }

            if (recentJsonDB != null) {
                ChatsModel chatsModel = parseRecent(recentJsonDB, gson);

                // Flags are only ever set, never cleared, and any non-empty deliveredTo or seenBy
                // list counts.
                if (messageModel.deliveredTo != null && messageModel.deliveredTo.size() > 0 && chatsModel.lastMessage != null) {
                    chatsModel.lastMessage.delivered = true;
                }

                if (messageModel.seenBy != null && messageModel.seenBy.size() > 0 && chatsModel.lastMessage != null) {
                    chatsModel.lastMessage.seen = true;
                }

                saveRecent(chatsModel, gson);
            }
        }
    }

    private static void removeRecent(ChatsModel chatsModel) {
        // Deletes every row with this _id.
        new Delete().from(RecentJsonDB.class).where(RecentJsonDB_Table._id.eq(chatsModel._id)).query();
    }

    private static void removeMultipleRecent(List<ChatsModel> chatsModels) {
        for (ChatsModel chatsModel : chatsModels) {
            removeRecent(chatsModel);
        }
    }

    private static void removeRecent(String chatId) {
        // Deletes every row whose chatId matches.
        new Delete().from(RecentJsonDB.class).where(RecentJsonDB_Table.chatId.eq(chatId)).query();
    }

    /**
     * Raw list: entries that are not Strings are skipped silently.
     */
    private static void removeRecentByChatList(ArrayList objects) {

        for (Object object : objects) {

            if (object instanceof String) {
                removeRecent((String) object);
            }

        }
    }

    private static void updatePinChat(List<ChatsModel> chatsModels) {
        // Pinning is an ordinary save; each model's pinned boolean becomes the 1/0 column inside
        // saveRecent.
        saveRecentList(chatsModels);
    }

    private static void removeAllRecent() {
        new Delete().from(RecentJsonDB.class).query();
    }
    //endregion

    //region getByIds
    private static RecentJsonDB getRecentByRecentId(String recentId) {
        // querySingle returns null when nothing matches, which saveRecent treats as a new chat.
        return new Select().from(RecentJsonDB.class).where(RecentJsonDB_Table._id.eq(recentId)).querySingle();
    }

    private static RecentJsonDB getRecentByMessageId(String messageId) {
        return new Select().from(RecentJsonDB.class).where(RecentJsonDB_Table.lastMessageId.eq(messageId)).querySingle();
    }

    private static RecentJsonDB getRecentByLocalMessageId(String messageId) {
        // Same query as getRecentByMessageId; the caller passes in the id with the "_local_"
        // prefix already added.
        return new Select().from(RecentJsonDB.class).where(RecentJsonDB_Table.lastMessageId.eq(messageId)).querySingle();
    }

    private static RecentJsonDB getRecentByRoomId(String roomId) {
        return new Select().from(RecentJsonDB.class).where(RecentJsonDB_Table.roomId.eq(roomId)).querySingle();
    }
    //endregion

    //region others methods

    private static ChatsModel parseRecent(RecentJsonDB recentJsonDB, Gson gson) {
        // Rebuilds a ChatsModel from the stored JSON; contact lookup is synchronous, so this must
        // run off the main thread like its callers.
        try {
            ChatsModel chatsModel = gson.fromJson(recentJsonDB.jsonData, ChatsModel.class);

            if (chatsModel.user != null) {
                // The attached contact is null when the user is not in the contacts table.
                chatsModel.contact = ContactsJsonDB.getContactModelByIdSync(chatsModel.user._id);
            }
            // A non-empty stored name overrides the displayName in the JSON; an empty or null name
            // leaves it as is.
            if (!TextUtils.isEmpty(recentJsonDB.name)) {
                chatsModel.displayName = recentJsonDB.name;
            }

            return chatsModel;
        } catch (Exception e) {
            Timber.e("JSON_RECENT_ERROR: %s", e.toString());
            // Callers get null on malformed JSON; parseAllRecent skips such rows.
            return null;
        }
    }

    private static List<ChatsModel> parseAllRecent(List<RecentJsonDB> list) {

        List<ChatsModel> ret = new ArrayList<>();
        // One Gson instance is reused for the whole batch.
        Gson gson = new Gson();
        for (RecentJsonDB recentJsonDB : list) {
            ChatsModel temp = parseRecent(recentJsonDB, gson);
            if (temp != null) {
                ret.add(temp);
            }
        }
        return ret;
    }

    /**
     * Saves each model on its own; since saveRecent catches its own errors, one bad model does not
     * stop the rest.
     */
    private static void saveRecentList(List<ChatsModel> chatsModels) {
        Gson gson = new Gson();
        for (ChatsModel chatsModel : chatsModels) {
            saveRecent(chatsModel, gson);
        }
    }

    public static void addRecentList(List<ChatsModel> chatsModels, OnDatabaseFinish onDatabaseFinish) {
        // Saves the list and then hands back the full live list from getAllRecent, not only the
        // saved models.
        startAsyncTask(WorkType.ADD_RECENT_LIST, null, null, null, chatsModels, onDatabaseFinish);
    }

    public static void searchRecent(String key, OnDatabaseFinish onDatabaseFinish) {
        // The SEARCH_RECENT branch ignores the key and returns every row parsed, archived ones
        // included, in plain query order.
        startAsyncTask(WorkType.SEARCH_RECENT, key, null, null, null, onDatabaseFinish);
    }

    public static void removeRecent(ChatsModel chatsModel, OnDatabaseFinishWithoutData onDatabaseFinish) {
        startAsyncTask(WorkType.REMOVE_RECENT_BY_MODEL, null, chatsModel, null, null, onDatabaseFinish);
    }

    public static void removeAllRecent(OnDatabaseFinishWithoutData onDatabaseFinish) {
        startAsyncTask(WorkType.REMOVE_ALL_RECENT, null, null, null, null, onDatabaseFinish);
    }

    public static void removeMultipleRecent(List<ChatsModel> chatsModels, OnDatabaseFinishWithoutData onDatabaseFinish) {
        startAsyncTask(WorkType.REMOVE_MULTIPLE_RECENT_BY_MODEL, null, null, null, chatsModels, onDatabaseFinish);
    }

    public static void repopulateTable() {
        // Re-saves every live chat through saveRecent so contact names are refreshed; no listener
        // is told when it ends.
        startAsyncTask(WorkType.REPOPULATE_TABLE, null, null, null, null, null);
    }

    public static void leaveRecent(String chatId, OnDatabaseFinishWithoutData onDatabaseFinish) {
        // Deletes by chatId rather than by _id.
        startAsyncTask(WorkType.REMOVE_RECENT_BY_CHAT_ID, chatId, null, null, null, onDatabaseFinish);
    }

    /**
     * Runs on the calling thread. Room chats are removed from the list before saving, so only user
     * and group chats are rewritten, and archived chats are never touched because getAllRecent
     * leaves them out.
     */
    public static void repopulateContactNames() {
        List<ChatsModel> chats = getAllRecent();
        Iterator<ChatsModel> chatsModelIterator = chats.iterator();
        while (chatsModelIterator.hasNext()) {
            ChatsModel chatsModel = chatsModelIterator.next();
            if (chatsModel.room != null) {
                chatsModelIterator.remove();
            }
        }
        saveRecentList(chats);
    }

    /**
     * Folds a new or changed message into its room's row; nothing happens when no row has the
     * message's room id.
     */
    private static void updateRecentWithMessageModel(Message message) {

        Gson gson = new Gson();
        RecentJsonDB recentJsonDB = new Select().from(RecentJsonDB.class).where(RecentJsonDB_Table.roomId.eq(message.roomID)).querySingle();
        if (recentJsonDB != null) {
            ChatsModel chatsModel = parseRecent(recentJsonDB, gson);
            //1. update last message with newer last Message
            if (chatsModel.lastMessage == null || chatsModel.lastMessage.created < message.created) {
                chatsModel.lastMessage = LastMessageModel.generateModelFromMessageModel(message);
                chatsModel.lastUpdate = message.created;
                chatsModel.lastUpdateUser = message.getUser();
            }
            // if message status changed is not new store status
            else if (chatsModel.lastMessage != null && chatsModel.lastMessage.messageId.equals("_local_" + message.localID)) {
                chatsModel.lastMessage.status = message.status;
            }

            //2. increase unread count
            if (UserSingleton.getInstance().activeActivityClassName != null && UserSingleton.getInstance().activeActivityClassName.equals(ChatActivity.class.getName())) {
                Object object = UserSingleton.getInstance().objectForChatActivity;
                // Stays empty if the open chat object is none of the three known types, so the
                // comparison fails and the increment path is taken.
                String roomId = "";
                if (object instanceof UserModel) {
                    roomId = Utils.generateRoomIdWithMe(((UserModel) object), UserSingleton.getInstance().getUser().created, UserSingleton.getInstance().getUser()._id);
                } else if (object instanceof RoomModel) {
                    roomId = Utils.generateRoomIdWithRoom(((RoomModel) object));
                } else if (object instanceof GroupModel) {
                    roomId = Utils.generateRoomIdWithGroup(((GroupModel) object));
                }
                if (roomId.equals(message.roomID)) {
                    chatsModel.unreadCount = 0;
                } else if (!message.userID.equals(UserSingleton.getInstance().getUser()._id)) {
                    chatsModel.unreadCount++;
                }
            } else {
                if (!message.userID.equals(UserSingleton.getInstance().getUser()._id)) {
                    chatsModel.unreadCount++;
                }
            }
            //3. save again
            saveRecent(chatsModel, gson);
        }
    }
    //endregion

    //region AsyncTask
    private static void startAsyncTask(ArrayList<Message> messageModels, OnDatabaseFinishWithoutData onDatabaseFinish) {

        // Runs the seen/delivered update in the background, then calls onFinish on the main
        // thread.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {

                updateSeenAndDelivered(messageModels);


                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (onDatabaseFinish != null) {
                    onDatabaseFinish.onFinish();
                }
            }
        }.execute();

    }

    /**
     * Acts only for REMOVE_RECENT_BY_CHAT_IDS; any other work type does nothing but still reports
     * finish.
     */
    private static void startAsyncTask(WorkType workType, ArrayList<String> ids, OnDatabaseFinishWithoutData onDatabaseFinish) {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {

                if (workType == WorkType.REMOVE_RECENT_BY_CHAT_IDS) {
                    removeRecentByChatList(ids);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (onDatabaseFinish != null) {
                    onDatabaseFinish.onFinish();
                }
            }
        }.execute();

    }
    //endregion

    //region archive
    public static void getArchivedChats(OnDatabaseFinish onDatabaseFinish) {
        startAsyncTask(WorkType.GET_ARCHIVED_CHATS, null, null, null, null, onDatabaseFinish);
    }
    //endregion

    //region pin
    public static void updateChatsPinned(List<ChatsModel> chatsModels, OnDatabaseFinish onDatabaseFinish) {
        startAsyncTask(WorkType.UPDATE_PIN, null, null, null, chatsModels, onDatabaseFinish);
    }
    //endregion

    private enum WorkType {
        /**
         * Picks the branch inside the main startAsyncTask; REMOVE_RECENT_BY_CHAT_IDS is served by
         * the other overload, and GET_RECENT or any value without a branch falls to the final
         * else.
         */
        ADD_RECENT_LIST, UPDATE_RECENT_WITH_MESSAGE_MODEL, REMOVE_RECENT_BY_MODEL, REMOVE_MULTIPLE_RECENT_BY_MODEL, REMOVE_RECENT_BY_CHAT_ID, REMOVE_ALL_RECENT, GET_RECENT, GET_ARCHIVED_CHATS, UPDATE_PIN, UPDATE_UNREAD, REMOVE_RECENT_BY_CHAT_IDS, SEARCH_RECENT, REPOPULATE_TABLE
    }

    //region Async
    private static void startAsyncTask(WorkType workType, String key, ChatsModel chatModel,
                                       Message messageModel, List<ChatsModel> chatsModels, final BaseListener finishListener) {
        // Shared dispatcher: the work type picks the helper, and only the read branches and
        // ADD_RECENT_LIST fill list. For every other work type an OnDatabaseFinish listener
        // receives null.
        new AsyncTask<Void, Void, Void>() {
            // Written on the background thread and read in onPostExecute after doInBackground
            // returns.
            List<ChatsModel> list;

            @Override
            protected Void doInBackground(Void... voids) {

                if (workType == WorkType.REMOVE_RECENT_BY_CHAT_ID) {
                    removeRecent(key);
                } else if (workType == WorkType.REMOVE_ALL_RECENT) {
                    removeAllRecent();
                } else if (workType == WorkType.UPDATE_UNREAD) {
                    updateUnread(0, key);
                } else if (workType == WorkType.REMOVE_RECENT_BY_MODEL) {
                    removeRecent(chatModel);
                } else if (workType == WorkType.UPDATE_RECENT_WITH_MESSAGE_MODEL) {
                    updateRecentWithMessageModel(messageModel);
                } else if (workType == WorkType.REMOVE_MULTIPLE_RECENT_BY_MODEL) {
                    removeMultipleRecent(chatsModels);
                } else if (workType == WorkType.UPDATE_PIN) {
                    updatePinChat(chatsModels);
                } else if (workType == WorkType.REPOPULATE_TABLE) {
                    // getAllRecent skips archived rows, so those are not rewritten.
                    List<ChatsModel> chatsModel = getAllRecent();
                    saveRecentList(chatsModel);
                } else if (workType == WorkType.SEARCH_RECENT) {
                    list = parseAllRecent(new Select().from(RecentJsonDB.class).queryList());
                } else if (workType == WorkType.GET_ARCHIVED_CHATS) {
                    // Archived chats are the rows with a positive timestamp, newest first, with no
                    // pinned-first split.
                    List<RecentJsonDB> recentJsonDBSs = new Select().from(RecentJsonDB.class).where(RecentJsonDB_Table.archivedTimestamp.greaterThan(0L)).orderBy(RecentJsonDB_Table.lastUpdate, false).queryList();
                    list = parseAllRecent(recentJsonDBSs);
                } else if (workType == WorkType.ADD_RECENT_LIST) {
                    saveRecentList(chatsModels);
                    list = getAllRecent();
                } else {
                    list = getAllRecent();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Dispatches on the listener's interface; a BaseListener that implements neither
                // sub-interface is never called.
                if (finishListener != null && finishListener instanceof OnDatabaseFinish) {
                    ((OnDatabaseFinish) finishListener).onAllGetRecent(list);
                } else if (finishListener != null && finishListener instanceof OnDatabaseFinishWithoutData) {
                    ((OnDatabaseFinishWithoutData) finishListener).onFinish();
                }
            }
        }.execute();
    }

    /**
     * Marker type that lets one startAsyncTask accept either callback kind.
     */
    public interface BaseListener {
    }

    public interface OnDatabaseFinish extends BaseListener {
        /**
         * Receives the chat list, or null when the work type produced none.
         */
        void onAllGetRecent(List<ChatsModel> users);
    }

    public interface OnDatabaseFinishWithoutData extends BaseListener {
        /**
         * Called on the main thread once the background work ends, whether or not the work did
         * anything.
         */
        void onFinish();
    }
    //endregion
}
