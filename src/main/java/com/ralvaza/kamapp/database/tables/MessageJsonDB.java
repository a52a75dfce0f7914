/*
 * Stores chat messages in a DBFlow table and reads them back as Message objects. Each row keeps a
 * JSON copy of the whole Message, plus a few columns copied out for queries: ids, room, creation
 * time, status, type, text and local file paths. Message inserts and updates go through
 * saveMessage, which finds an existing row by _id and then by localId, merges seen and delivered
 * receipts with the stored copy, applies the status rules and re-serializes. Most public methods
 * hand one WorkType to startAsyncTask, which runs the blocking work in the background and passes
 * the result to an OnDatabaseFinish or OnReturnMessage listener. Most list queries skip rows
 * flagged locallyDeleted, and parseMessage always replaces the JSON status with the status column.
 */
package com.ralvaza.kamapp.database.tables;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.queriable.StringQuery;
import com.raizlabs.android.dbflow.structure.BaseModel;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;
import com.raizlabs.android.dbflow.structure.database.transaction.QueryTransaction;
import com.ralvaza.kamapp.contacts.ContactModel;
import com.ralvaza.kamapp.database.KamappDatabase;
import com.ralvaza.kamapp.models.ChatsModel;
import com.ralvaza.kamapp.models.DeliveredToModel;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.models.SeenByModel;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * One row per message: jsonData carries the whole Message, while roomID, created, status, type,
 * messageText and locallyDeleted are copied out so queries can filter and sort on them without
 * parsing JSON.
 */
@Table(name = "MessageJsonDB",
        database = KamappDatabase.class)
public class MessageJsonDB extends BaseModel {

    /**
     * Integer types for message Human Readable types
     */
    public static final int DB_TYPE_TEXT = 1;
    public static final int DB_TYPE_IMAGE = 2;
    public static final int DB_TYPE_AUDIO = 3;
    public static final int DB_TYPE_VIDEO = 4;
    public static final int DB_TYPE_FILE = 5;
    public static final int DB_TYPE_LOCATION = 6;
    public static final int DB_TYPE_STICKER = 7;
    public static final int DB_TYPE_CALL = 8;
    public static final int DB_TYPE_LINK = 9;
    public static final int DB_TYPE_GIF = 10;
    public static final int DB_TYPE_CONTACT = 11;
    public static final int DB_TYPE_INFO = 12;

    /**
     * Local auto-increment row key; lookups never use it, they go by _id or localId.
     */
    @PrimaryKey(autoincrement = true)
    long id;

    /**
     * Written only when saveMessage inserts the row, so a row created before its _id was known
     * keeps the _local_ form after _id is filled in.
     */
    @Column
    String primaryDBId;  // either _id, or "_local_" + localId if _id is null

    /**
     * Filled on the first save that carries a non-empty _id and never overwritten afterwards; rows
     * where it is still null are what the undelivered-message queries return.
     */
    @Column
    String _id;

    /**
     * Like _id, filled once from the message's localID and then kept; saveMessage falls back to it
     * when no row matches _id, and markMessagesUnsent and getMessagesByLocaId select on it.
     */
    @Column
    String localId;

    @Column
    String roomID;

    /**
     * Creation time copied at insert; every list query here orders by it, and updateMessagesList
     * uses it to pick out older messages of a room.
     */
    @Column
    long created;

    /**
     * The status callers see: parseMessage overwrites the JSON's status with this value, and
     * saveMessage only changes it under the rules there.
     */
    @Column
    int status;

    /**
     * Text from getDecryptedMessage, kept so searchMessages can run LIKE over it; refreshed only
     * when the incoming message has a non-null message field.
     */
    @Column
    public String messageText;

    /**
     * One of the DB_TYPE_ constants from getMessageType, set only when the row is inserted, so a
     * later save of the same message keeps the first classification.
     */
    @Column
    int type; //Message Human Readable types

    /**
     * Gson form of the Message as last saved, including the merged seenBy and deliveredTo lists.
     */
    @Column
    String jsonData;

    /**
     * Wall-clock millis of the last saveMessage; batch writers note the time before saving and
     * re-read rows with lastModified at or after it to get what they wrote.
     */
    @Column
    long lastModified;


    /**
     * 0 or 1; deleteMessageLocallyById sets 1, which hides the row from most list queries while it
     * stays in the table.
     */
    @Column
    int locallyDeleted;

    /**
     * Device file paths, replaced only by non-empty values so a later save without a path keeps
     * the stored one; getMessageType also falls back to localPath.
     */
    @Column
    String localPath, localThumbPath;

    ///********************Parse messages to/from database*****************************///


    public static List<Message> parseAllMessages(List<MessageJsonDB> messageJsonDBList) {
        // One Gson instance is shared by the loop; rows whose JSON fails to parse come back null
        // from parseMessage and are dropped, so the result can be shorter than the input while
        // keeping its order.
        Gson gson = new Gson();
        List<Message> messageList = new ArrayList<>();
        for (MessageJsonDB messageJsonDB : messageJsonDBList) {
            Message message = parseMessage(messageJsonDB, gson);
            if(message != null) messageList.add(message);
        }
        return messageList;
    }

    public static Message parseMessage(MessageJsonDB messageJsonDB, Gson gson) {
        Message message;
        try {
            // A null row, or JSON that Gson maps to null so that the status assignment throws, is
            // caught here and yields null instead of an exception.
            message = gson.fromJson(messageJsonDB.jsonData, Message.class);
            message.status = messageJsonDB.status;   // always use the status stored in the database
            return message;
        } catch (Exception e) {
            Timber.e("JSON_MESSAGE_ERROR: %s", e.toString());
            return null;
        }
    }

    private static List<Message> parseAllAttachments(List<MessageJsonDB> messageJsonDBList) {
        Gson gson = new Gson();
        List<Message> messageList = new ArrayList<>();
        for (MessageJsonDB messageJsonDB : messageJsonDBList) {
            Message message = parseMessage(messageJsonDB, gson);
            if (message != null) {
                // Keeps only messages whose JSON type is 2 and that carry a file object, the case
                // getMessageType sorts into image, video, audio or file.
                if(message.type == 2 && message.file != null) {
                    messageList.add(message);
                }
            }
        }
        return messageList;
    }

    public static void repopulateTable(){
        // Re-saves every non-deleted message on a background thread, rewriting jsonData,
        // messageText and lastModified from the stored JSON; no listener is called.
        startAsyncTask(WorkType.REPOPULATE_TABLE, null, null, null, null, -1, -1 ,null);

    }

    private static void saveMessageList(List<Message> messageList) {
        // Each message gets its own lookup and write; a failure in one is logged inside
        // saveMessage and the rest still go through.
        Gson gson = new Gson();
        for (Message message : messageList) {
            saveMessage(message, gson);
        }
    }

    /**
     * Upserts one message: new rows get the insert-only columns, then receipts are merged, status
     * is settled and the JSON is written. It runs blocking queries and is only called from
     * background work here; any exception is logged and that message is not written.
     */
    private static void saveMessage(Message message, Gson gson) {
        try {
            int operation;
            // Lookup by _id first, then by localID, so a message saved before it had an _id is
            // matched by localID and updated instead of inserted twice.
            MessageJsonDB messageJsonDB = getMessageById(message._id);
            if (messageJsonDB == null)
                messageJsonDB = getMessageByLocalId(message.localID);

            // insert if operation = 1 , or else update
            if (messageJsonDB == null) {
                operation = 1;
                messageJsonDB = new MessageJsonDB();
                if (message._id == null)
                    messageJsonDB.primaryDBId = "_local_" + message.localID;
                else
                    messageJsonDB.primaryDBId = message._id;

                messageJsonDB.roomID = message.roomID;
                messageJsonDB.created = message.created;
                messageJsonDB.localId = message.localID;
                messageJsonDB.type = getMessageType(message);
            } else
                operation = 0;

            //Attach the sender's contact, or fall back to the phone number as display name
            if(message.getUser() != null && message.contactModel == null){
                // Blocking contact lookup by the sender's _id; when none is found, the phone
                // number is copied into the sender's displayName. Either change ends up in the
                // JSON written below.
                ContactModel contactModel = ContactsJsonDB.getContactModelByIdSync(message.getUser()._id);
                if(contactModel != null){
                    message.contactModel = contactModel;
                }else{
                    message.getUser().displayName = message.getUser().phoneNumber;
                }
            }

            // These only fill missing ids, so an existing _id or localId is never replaced by a
            // later message's value.
            if (messageJsonDB._id == null || messageJsonDB._id.length() < 1)
                messageJsonDB._id = message._id;

            if (messageJsonDB.localId == null || messageJsonDB.localId.length() < 1)
                messageJsonDB.localId = message.localID;

            if (message.message != null)
                messageJsonDB.messageText = message.getDecryptedMessage();

            if (!TextUtils.isEmpty(message.localPath))
                messageJsonDB.localPath = message.localPath;

            if (!TextUtils.isEmpty(message.localThumbPath))
                messageJsonDB.localThumbPath = message.localThumbPath;

            //Keep the seenBy and deliveredTo entries already stored in the database
            Message databaseMessage  = gson.fromJson(messageJsonDB.jsonData, Message.class);

            // For a new row jsonData is null, so Gson returns null and an empty Message is used,
            // adding nothing. Stored entries missing from the incoming list, judged by equals, are
            // appended to the incoming list itself, which is what gets serialized. If the incoming
            // seenBy is null, nothing is merged and the JSON written below has none.
            if(message.seenBy != null){

                if(databaseMessage == null) databaseMessage = new Message();

                if(databaseMessage.seenBy == null){
                    databaseMessage.seenBy = new ArrayList<>();
                }

                for(SeenByModel s: databaseMessage.seenBy){
                    if(!message.seenBy.contains(s))
                        message.seenBy.add(s);
                }

            }

            // Same merge for deliveredTo: stored [A, B] and incoming [B, C] leave the incoming
            // list as [B, C, A].
            if(message.deliveredTo != null){

                if(databaseMessage == null) databaseMessage = new Message();

                if(databaseMessage.deliveredTo == null){
                    databaseMessage.deliveredTo = new ArrayList<>();
                }

                for(DeliveredToModel d: databaseMessage.deliveredTo){
                    if(!message.deliveredTo.contains(d))
                        message.deliveredTo.add(d);
                }

            }

            // A higher incoming status wins, and so does a negative one while the stored status is
            // below 2: stored 2 with incoming 4 gives 4; stored 1 with incoming -2 gives -2;
            // stored 4 with incoming -2 keeps 4. Otherwise, an incoming 0 on a message from the
            // current user becomes 5 if isSeen, 4 if isDelivered, else 2.
            if (message.status > messageJsonDB.status || (messageJsonDB.status < 2 && message.status < 0)) {
                messageJsonDB.status = message.status;
            }else if (message.status == 0 && message.isFromUser(UserSingleton.getInstance().getUser())) {
                if (message.isSeen())
                    messageJsonDB.status = 5;
                else if (message.isDelivered())
                    messageJsonDB.status = 4;
                else
                    messageJsonDB.status = 2;
            }
            // The JSON keeps the incoming message's own status, but parseMessage replaces it with
            // the column value on read, so the column is what callers get.
            messageJsonDB.jsonData = gson.toJson(message);
            // Stamped after the status is settled; batch callers rely on this being at or after
            // the time they noted before saving.
            messageJsonDB.lastModified = System.currentTimeMillis();
            // save for a new row, update for one found by lookup.
            if (operation == 1)
                messageJsonDB.save();
            else
                messageJsonDB.update();
        } catch (Exception e) {
            Timber.e("DATABASE_MESSAGE_ERROR: %s", e.toString());
        }
    }

    ///********************Pick messages types*****************************///


    public static int getMessageType(Message message) {
        // JSON type 2 is split by the file's mimeType when file info is present, otherwise by the
        // Utils path checks on localPath. Unknown types, and a type 2 with neither file info nor a
        // local path, fall through to DB_TYPE_TEXT.
        if (message.type == 1) {
            // Text with link data in its attributes is filed as a link, which searchMessages still
            // includes.
            if(message.attributes != null && message.attributes.linkData != null){
                return DB_TYPE_LINK;
            }
            return DB_TYPE_TEXT;
        }

        else if (message.type == 2) {
            if (message.file != null && message.file.file != null) {        //Message with file info from the server
                if (Utils.isMimeTypeImage(message.file.file.mimeType)) {
                    return DB_TYPE_IMAGE;
                } else if (Utils.isMimeTypeVideo(message.file.file.mimeType)) {
                    return DB_TYPE_VIDEO;
                } else if (Utils.isMimeTypeAudio(message.file.file.mimeType)) {
                    return DB_TYPE_AUDIO;
                }
                return DB_TYPE_FILE;
            } else if (!TextUtils.isEmpty(message.localPath)){       //No file info yet, fall back to the local path
                if (Utils.isPathImage(message.localPath)) {
                    return DB_TYPE_IMAGE;
                } else if (Utils.isPathVideo(message.localPath)) {
                    return DB_TYPE_VIDEO;
                } else if (Utils.isPathAudio(message.localPath)) {
                    return DB_TYPE_AUDIO;
                }
                return DB_TYPE_FILE;
            }
        } else if (message.type == 3) {
            return DB_TYPE_LOCATION;

        } else if (message.type == 4) {
            return DB_TYPE_CONTACT;

        } else if (message.type == 5) {
            return DB_TYPE_STICKER;

        } else if (message.type == 7) {
            return DB_TYPE_CALL;

        } else if (message.type == 6) {
            return DB_TYPE_GIF;

        } else if(message.type == 1000 ||
                message.type == 1001){
            return DB_TYPE_INFO;
        }

        return DB_TYPE_TEXT;
    }

    ///********************Blocking database read/ write*****************************///


    private static MessageJsonDB getMessageById(String id) {
        // querySingle gives the first matching row or null, and callers treat null as not stored;
        // locally deleted rows match too.
        return new Select().from(MessageJsonDB.class)
                .where(MessageJsonDB_Table._id.eq(id))
                .querySingle();
    }

    private static MessageJsonDB getMessageByLocalId(String localID) {
        // Same as getMessageById but on localId; used when _id finds nothing.
        return new Select().from(MessageJsonDB.class)
                .where(MessageJsonDB_Table.localId.eq(localID))
                .querySingle();
    }

    private static void removeAllMessages() {
        // Deletes every row, locally deleted ones included.
        new Delete().from(MessageJsonDB.class).query();
    }

    private static void removeMessagesFromRoom(String roomID) {
        // Removes the room's rows from the table, unlike deleteMessageLocallyById, which only
        // flags them.
        new Delete().from(MessageJsonDB.class)
                .where(MessageJsonDB_Table.roomID.eq(roomID))
                .query();
    }

    private static void removeMessageById(String _id) {
        new Delete().from(MessageJsonDB.class)
                .where(MessageJsonDB_Table._id.eq(_id))
                .query();
    }

    private static void removeMessageByLocalId(String localId) {
        new Delete().from(MessageJsonDB.class)
                .where(MessageJsonDB_Table.localId.eq(localId))
                .query();
    }

    // Doubles single quotes so the value can't end an SQL string literal
    private static String escapeQuotes(String value) {
        // For example, it's becomes it''s inside the quoted SQL literal.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Blocking search across all rooms: joins each message to its RecentJsonDB row by room id and
     * returns matches newest first, each carrying that chat's room or user.
     */
    private static List<Message> searchMessages(String keyword){
        List<Message> list = new ArrayList<>();
        Gson gson = new Gson();
        // Location, sticker, call, gif, contact and info rows are excluded, so text, link, image,
        // audio, video and file messages stay searchable; the keyword sits inside LIKE '%...%'
        // after escapeQuotes.
        String query = "SELECT m.jsonData,  r.jsonData AS jsonDataChat " +
                "FROM MessageJsonDB AS m " +
                "JOIN RecentJsonDB AS r " +
                "WHERE m.roomID = r.roomId " +
                "AND m.locallyDeleted = 0 " +
                "AND type NOT IN ("+DB_TYPE_LOCATION+", "+DB_TYPE_STICKER+", "+DB_TYPE_CALL+", "+DB_TYPE_GIF+", " +
                ""+DB_TYPE_CONTACT+", "+DB_TYPE_INFO+") AND messageText LIKE \'%"+escapeQuotes(keyword)+"%\' " +
                "ORDER BY created DESC";

        // StringQuery runs the raw SQL; the cursor columns are read by the names given in the
        // SELECT, so renaming jsonDataChat there means renaming it below too.
        @SuppressLint("Recycle") FlowCursor cursor = new StringQuery<>(MessageJsonDB.class, query).query();

        // Reads one row per pass until moveToNext fails; the cursor is then closed after the loop.
        while (cursor != null && !cursor.isClosed()) {

            if (cursor.moveToNext()) {
                String jsonData = cursor.getStringOrDefault("jsonData");
                String jsonDataChat = cursor.getStringOrDefault("jsonDataChat");

                Message message = gson.fromJson(jsonData, Message.class);
                ChatsModel chatsModel = gson.fromJson(jsonDataChat, ChatsModel.class);

                // A chat with a room gives the message that room; otherwise a chat with a user
                // gives that user; a chat with neither drops the message.
                if(chatsModel.room != null){
                    message.room = chatsModel.room;
                }else if(chatsModel.user != null){
                    message.user = chatsModel.user;
                }else{
                    continue;
                }

                list.add(message);

            } else {
                break;
            }
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return list;
    }

    /**
     * Soft delete: the row keeps its data and only the flag hides it from most list queries; an
     * unknown _id does nothing.
     */
    private static void deleteMessageLocallyById(String _id) {
        MessageJsonDB messageJsonDB = getMessageById(_id);
        if (messageJsonDB == null)
            return;
        messageJsonDB.locallyDeleted = 1;
        messageJsonDB.save();
    }

    /**
     * Stamps Message.deleted with the current time in the stored JSON and writes it back through
     * saveMessage, which finds the same row by _id; an unknown _id parses to null and nothing
     * happens.
     */
    private static void updateDeletedMessageById(String _id) {

        Gson gson = new Gson();
        Message message = parseMessage(getMessageById(_id), gson);
        if (message == null)
            return;
        message.deleted = System.currentTimeMillis();
        saveMessage(message, gson);
    }

    ////*****************Async methods**************************////

    /***
     * add list of messages asynchronously
     *
     * @param messageList
     */
    public static void addMessagesList(List<Message> messageList, @Nullable MessageJsonDB.OnDatabaseFinish listener) {
        startAsyncTask(WorkType.ADD_MESSAGE_LIST, null, null, messageList, null, -1, -1, listener);
    }

    public static void addMessage(Message message, MessageJsonDB.OnReturnMessage listener) {
        // The listener gets the message as read back from the table after saving, or null if it
        // could not be found or parsed.
        startAsyncTask(WorkType.ADD_MESSAGE, null, message, null, null, -1L, -1, -1, listener);
    }

    /***
     * update an already added message
     *
     * @param message
     * @param listener
     */
    public static void updateMessage(Message message, MessageJsonDB.OnDatabaseFinish listener) {
        // Wraps the single message so it takes the same path as updateMessagesList.
        List<Message> messageList = new ArrayList<>();
        messageList.add(message);
        updateMessagesList(messageList, listener);
    }

    /***
     * update list of already added messages (get last record)
     *
     * @param messageList
     * @param listener
     */
    public static void updateMessagesList(List<Message> messageList, MessageJsonDB.OnDatabaseFinish listener) {
        // Pushes a receipt status down a room: the newest message in the list decides, and older
        // rows of its room whose status is at least 2 but below the newest's are raised to it
        // before everything is saved. If the newest message is neither seen nor delivered, the
        // task returns early, nothing in the list is saved and the listener gets an empty list.
        @SuppressLint("StaticFieldLeak")
        AsyncTask<Void, Void, Void> updateMessagesList = new AsyncTask<Void, Void, Void>() {

            String lastMessageLocalID = null;
            Message lastMessage = null;
            long lastCreated = -1;

            List<Message> resultList;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Strictly greater, so among equal created times the first in the list is kept; an
                // empty list leaves lastMessage null and the task does nothing.
                for (Message message : messageList) {
                    if (message.created > lastCreated) {
                        lastCreated = message.created;
                        lastMessageLocalID = message.localID;

                        lastMessage = message;
                    }
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {

                long currentTimestamp = System.currentTimeMillis();

                // Seen takes precedence over delivered, so a message that is both gets 5.
                if (lastMessage != null) {
                    if (lastMessage.isSeen()) {
                        lastMessage.status = 5;
                    } else if (lastMessage.isDelivered()) {
                        lastMessage.status = 4;
                    } else
                        return null;
                } else
                    return null;


                // For example, if the newest message was created at 1000 and is seen (5), the
                // query loads that room's rows created at or before 1000 with status 2, 3 or 4;
                // rows below 2 and rows already at 5 are left alone.
                resultList = parseAllMessages(new Select().from(MessageJsonDB.class)
                        .where(MessageJsonDB_Table.roomID.eq(lastMessage.roomID))
                        .and(MessageJsonDB_Table.created.lessThanOrEq(lastMessage.created))
                        .and(MessageJsonDB_Table.status.lessThan(lastMessage.status))
                        .and(MessageJsonDB_Table.status.greaterThanOrEq(2))
                        .orderBy(MessageJsonDB_Table.created, false)
                        .queryList());


                //Raise older messages to the newest message's status
                for (Message message : resultList) {

                    // The raised status reaches the table through saveMessage, whose first status
                    // rule accepts it because it is higher than the stored one.
                    if (lastMessage.status >= message.status) {
                        message.status = lastMessage.status;
                    }
                }

                //add unadded message
                for (Message message : messageList) {
                    // contains uses Message.equals, so a list message equal to a loaded row is
                    // saved through the loaded copy rather than added twice.
                    if (!resultList.contains(message)) {
                        resultList.add(message);
                    }
                }

                saveMessageList(resultList);

                // With a listener, re-reads every non-deleted row stamped since the task started,
                // newest first.
                if (listener == null)
                    resultList = new ArrayList<>();
                else
                    resultList = parseAllMessages(new Select().from(MessageJsonDB.class)
                            .where(MessageJsonDB_Table.lastModified.greaterThanOrEq(currentTimestamp))
                            .and(MessageJsonDB_Table.locallyDeleted.is(0))
                            .orderBy(MessageJsonDB_Table.created, false)
                            .queryList());

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (listener != null && resultList != null)
                    listener.onGetMessages(new ArrayList<>(resultList));
                else if (listener != null)
                    listener.onGetMessages(new ArrayList<>());
            }
        };
        // execute runs on AsyncTask's serial executor, unlike the other tasks here, which use
        // THREAD_POOL_EXECUTOR, so these update tasks run one after another.
        updateMessagesList.execute();
    }

    public static void addMessage(String roomID, Message message, MessageJsonDB.OnReturnMessage listener) {
        startAsyncTask(WorkType.ADD_MESSAGE, roomID, message, null, null, -1L, -1, -1, listener);
    }

    /**
     * Same save as the other overloads, but this listener gets an empty list, since the
     * ADD_MESSAGE branch fills resultMessage and leaves resultList null.
     */
    public static void addMessage(String roomID, Message message, MessageJsonDB.OnDatabaseFinish listener) {
        startAsyncTask(WorkType.ADD_MESSAGE, roomID, message, null, null, -1L, -1, -1, listener);
    }

    public static void addMessage(String roomID, Message message) {
        startAsyncTask(WorkType.ADD_MESSAGE, roomID, message, null, null, -1L, -1, -1, null);
    }

    /***
     * search messages whose text contains the keyword, asynchronously
     *
     * @param name keyword to search for
     * @param listener
     */
    public static void searchMessagesAsync(String name, MessageJsonDB.OnDatabaseFinish listener){
        // The keyword travels in the roomID slot, which the SEARCH_MESSAGES branch hands to
        // searchMessages.
        startAsyncTask(WorkType.SEARCH_MESSAGES, name, null, null, null, -1, -1 ,listener);
    }

    /***
     * returns all messages that aren't locally deleted, blocking the calling thread
     */
    public static List<Message> getAllMessages() {
        // Blocking, and oldest first, unlike the async room queries, which list newest first.
        return parseAllMessages(new Select().from(MessageJsonDB.class)
                .where(MessageJsonDB_Table.locallyDeleted.is(0))
                .orderBy(MessageJsonDB_Table.created, true)
                .queryList());
    }

    /***
     * get messages of a room asynchronously, newest first
     *
     * @param roomID room's id
     * @param listener
     */
    public static void getMessagesAsync(String roomID, MessageJsonDB.OnDatabaseFinish listener) {
        // GET_MESSAGES has no branch of its own and runs the final else query: the room's
        // non-deleted rows, newest first.
        startAsyncTask(WorkType.GET_MESSAGES, roomID, null, null, null, -1, -1 ,listener);
    }

    public static void getUnDeliveredMessagesAsync(OnDatabaseFinish listener){
        // Returns rows still without an _id, across all rooms, oldest first.
        startAsyncTask(WorkType.GET_UN_DELIVERED_MESSAGES, null, null, null, null, -1, -1 ,listener);
    }

    public static void getUnDeliveredMessagesAsync(String roomID, OnDatabaseFinish listener){
        // Same query limited to one room; a null roomID falls back to all rooms.
        startAsyncTask(WorkType.GET_UN_DELIVERED_MESSAGES, roomID, null, null, null, -1, -1 ,listener);
    }

    public static void removeAllMessagesAsync() {
        startAsyncTask(WorkType.REMOVE_ALL_MESSAGES, null, null, null, null, -1, -1 ,null);
    }

    public static void removeAllMessagesFromRoomAsync(String roomID, @Nullable MessageJsonDB.OnDatabaseFinish listener) {
        startAsyncTask(WorkType.REMOVE_MESSAGES_FROM_ROOM, roomID, null, null, null, -1, -1 ,listener);
    }

    /***
     * Get all available attachments from room (as a list of messages)
     *
     * @param roomId room Id to get attachments for
     * @param listener
     */
    public static void getAttachmentsAsync(String roomId, @Nullable OnDatabaseFinish listener) {
        // -1 means no limit.
        getAttachmentsAsync(roomId,-1, listener);
    }

    /***
     * Get n attachments from roomID (as a list of messages) (0 to n)
     *
     * @param roomId  room Id to get attachments for
     * @param n the limitation of message count to be retrieved
     * @param listener
     */
    public static void getAttachmentsAsync(String roomId, int n, @Nullable OnDatabaseFinish listener) {
        // n limits the rows read before parseAllAttachments filters them, so fewer than n
        // attachments can come back.
        startAsyncTask(WorkType.GET_ATTACHMENTS, roomId, null, null, null, n, -1 ,listener);
    }

    public static void getMessagesByType(String roomId, int type, int n, OnDatabaseFinish listener){
        // type is compared with the type column, so it takes a DB_TYPE_ constant, not the Message
        // JSON type.
        startAsyncTask(WorkType.GET_MESSAGES_BY_TYPE, roomId, null, null, null, n, type ,listener);
    }

    public static void getMessagesByType(String roomId, int type, @Nullable OnDatabaseFinish listener){
        startAsyncTask(WorkType.GET_MESSAGES_BY_TYPE, roomId, null, null, null, -1, type ,listener);
    }

    public static void getMediaMessages(String roomId, int n , OnDatabaseFinish listener){
        // Media here means the room's image, gif and video rows, newest first.
        startAsyncTask(WorkType.GET_MEDIA_MESSAGES, roomId, null, null, null, n, -1 ,listener);
    }

    public static void getMediaMessages(String roomId, @Nullable OnDatabaseFinish listener){
        startAsyncTask(WorkType.GET_MEDIA_MESSAGES, roomId, null, null, null, -1, -1 ,listener);
    }

    public static void removeMessageByIdAsync(String _id, @Nullable MessageJsonDB.OnDatabaseFinish listener) {
        startAsyncTask(WorkType.REMOVE_MESSAGE_BY_ID, null, null, null, _id, -1, -1 ,listener);
    }

    public static void removeMessageByLocalIdAsync(String localId, @Nullable MessageJsonDB.OnDatabaseFinish listener) {
        // The localId rides in the _id slot, and the REMOVE_MESSAGE_BY_LOCAL_ID branch deletes by
        // the localId column.
        startAsyncTask(WorkType.REMOVE_MESSAGE_BY_LOCAL_ID, null, null, null, localId, -1, -1 ,listener);
    }

    public static void updateDeletedMessageByIdAsync(String _id, @Nullable MessageJsonDB.OnDatabaseFinish listener) {
        // Keeps the row listed but records a deletion time in its JSON, unlike
        // deleteMessageLocallyByIdAsync, which hides the row.
        startAsyncTask(WorkType.UPDATE_DELETED_MESSAGE_BY_ID, null, null, null, _id, -1, -1 ,listener);
    }

    public static void deleteMessageLocallyByIdAsync(String _id, @Nullable MessageJsonDB.OnDatabaseFinish listener) {
        startAsyncTask(WorkType.DELETE_MESSAGE_LOCALLY_BY_ID, null, null, null, _id, -1, -1 ,listener);
    }

    /**
     * Selects the branch in startAsyncTask's doInBackground; GET_MESSAGES, and any value without
     * its own branch, runs the final room query.
     */
    private enum WorkType {
        ADD_MESSAGE_LIST,
        ADD_MESSAGE,
        REMOVE_ALL_MESSAGES,
        REMOVE_MESSAGES_FROM_ROOM,
        GET_MESSAGES,
        GET_UN_DELIVERED_MESSAGES,
        GET_ATTACHMENTS,
        REMOVE_MESSAGE_BY_ID,
        REMOVE_MESSAGE_BY_LOCAL_ID,
        UPDATE_DELETED_MESSAGE_BY_ID,
        DELETE_MESSAGE_LOCALLY_BY_ID,
        GET_MESSAGES_BY_TYPE,
        GET_MEDIA_MESSAGES,
        SEARCH_MESSAGES,
        REPOPULATE_TABLE
    }


    /**
     * Fetches non-deleted rows whose localId is in the list, with no explicit order; without a
     * listener the query is skipped.
     */
    public static void getMessagesByLocaId(List<String> localIds, OnDatabaseFinish listener) {
        @SuppressLint("StaticFieldLeak")
        AsyncTask<Void, Void, Void> workAsyncTask = new AsyncTask<Void, Void, Void>() {

            List<Message> resultList;

            @Override
            protected Void doInBackground(Void... voids) {

                if (listener != null) {
                    resultList = parseAllMessages(new Select().from(MessageJsonDB.class)
                            .where(MessageJsonDB_Table.localId.in(localIds))
                            .and(MessageJsonDB_Table.locallyDeleted.is(0))
                            .queryList());
                } else {
                    resultList = new ArrayList<>();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (listener != null && resultList != null)
                    listener.onGetMessages(new ArrayList<>(resultList));
                else if (listener != null)
                    listener.onGetMessages(new ArrayList<>());
            }
        };
        workAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sets status -2 on the listed rows that are not locally deleted and have a status below 5, so
     * rows at 5 keep theirs. The listener then gets every non-deleted listed row, changed or not.
     */
    public static void markMessagesUnsent(List<String> localIds, OnDatabaseFinish listener){

        @SuppressLint("StaticFieldLeak")
        AsyncTask<Void, Void, Void> workAsyncTask = new AsyncTask<Void, Void, Void>() {

            List<Message> resultList = null;

            @Override
            protected Void doInBackground(Void... voids) {

                // A direct SQL update that leaves jsonData and lastModified as they were;
                // parseMessage reads status from the column, so readers still see -2.
                SQLite.update(MessageJsonDB.class)
                        .set(MessageJsonDB_Table.status.eq(-2))
                        .where(MessageJsonDB_Table.localId.in(localIds))
                        .and(MessageJsonDB_Table.locallyDeleted.is(0))
                        .and(MessageJsonDB_Table.status.lessThan(5))
                        .execute();

                if (listener != null) {
                    resultList = MessageJsonDB.parseAllMessages(new Select().from(MessageJsonDB.class)
                            .where(MessageJsonDB_Table.localId.in(localIds))
                            .and(MessageJsonDB_Table.locallyDeleted.is(0))
                            .queryList());
                } else {
                    resultList = new ArrayList<>();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (listener != null && resultList != null)
                    listener.onGetMessages(new ArrayList<>(resultList));
                else if (listener != null)
                    listener.onGetMessages(new ArrayList<>());
            }
        };
        workAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static void startAsyncTask(WorkType type, String roomID, Message message, List<Message> messageList, String _id, int n, int messageType, MessageJsonDB.BaseListener listener) {
        // Convenience overload that passes -1L as the timestamp.
        startAsyncTask(type, roomID, message, messageList, _id, -1L, n , messageType,listener);
    }

    @SuppressLint("StaticFieldLeak")
    private static void startAsyncTask(WorkType type, String roomID, Message message, List<Message> messageList, String _id, long timestamp, int n, int messageType, MessageJsonDB.BaseListener listener) {

        // One background task per call: doInBackground picks the branch by type and fills
        // resultList or resultMessage, and onPostExecute, on the UI thread, picks the callback by
        // listener interface.
        AsyncTask<Void, Void, Void> workAsyncTask = new AsyncTask<Void, Void, Void>() {

            List<Message> resultList;
            // Initialized when the task object is built on the calling thread, before any save, so
            // the lastModified query after saveMessageList finds this task's rows and any others
            // stamped in the same window.
            long currentTimestamp = System.currentTimeMillis();
            Message resultMessage;
            @Override
            protected Void doInBackground(Void... voids) {

                if (type == WorkType.ADD_MESSAGE_LIST) {

                        saveMessageList(messageList);

                    if (listener != null) {
                        resultList = parseAllMessages(new Select().from(MessageJsonDB.class)
                                .where(MessageJsonDB_Table.lastModified.greaterThanOrEq(currentTimestamp))
                                .and(MessageJsonDB_Table.locallyDeleted.is(0))
                                .orderBy(MessageJsonDB_Table.created, false)
                                .queryList());
                    } else {
                        resultList = new ArrayList<>();
                    }

                } else if (type == WorkType.ADD_MESSAGE) {

                        saveMessage(message, new Gson());

                        // Read back by localID first, then _id, so the caller gets the merged
                        // status and receipts; with both ids null, resultMessage stays null.
                        if (message.localID != null) {
                            resultMessage = parseMessage(MessageJsonDB.getMessageByLocalId(message.localID ), new Gson());
                        } else if (message._id != null) {
                            resultMessage = parseMessage(MessageJsonDB.getMessageById(message._id), new Gson());
                        }

                } else if (type == WorkType.REMOVE_ALL_MESSAGES) {

                    removeAllMessages();
                    resultList = new ArrayList<>();

                } else if (type == WorkType.REMOVE_MESSAGES_FROM_ROOM) {

                    removeMessagesFromRoom(roomID);
                    resultList = new ArrayList<>();

                }  else if (type == WorkType.GET_ATTACHMENTS) {

                    if(n != -1) {
                        resultList = parseAllAttachments(new Select().from(MessageJsonDB.class)
                                .where(MessageJsonDB_Table.roomID.eq(roomID))
                                .and(MessageJsonDB_Table.locallyDeleted.is(0))
                                .limit(n)
                                .orderBy(MessageJsonDB_Table.created, false)
                                .queryList());
                    }else {
                        resultList = parseAllAttachments(new Select().from(MessageJsonDB.class)
                                .where(MessageJsonDB_Table.roomID.eq(roomID))
                                .and(MessageJsonDB_Table.locallyDeleted.is(0))
                                .orderBy(MessageJsonDB_Table.created, false)
                                .queryList());
                    }

                } else if (type == WorkType.GET_MESSAGES_BY_TYPE) {

                    if(n!=-1) {
                        resultList = parseAllMessages(new Select().from(MessageJsonDB.class)
                                .where(MessageJsonDB_Table.roomID.eq(roomID))
                                .and(MessageJsonDB_Table.locallyDeleted.is(0))
                                .and(MessageJsonDB_Table.type.eq(messageType))
                                .limit(n)
                                .orderBy(MessageJsonDB_Table.created, false)
                                .queryList());
                    }else {
                        resultList = parseAllMessages(new Select().from(MessageJsonDB.class)
                                .where(MessageJsonDB_Table.roomID.eq(roomID))
                                .and(MessageJsonDB_Table.locallyDeleted.is(0))
                                .and(MessageJsonDB_Table.type.eq(messageType))
                                .orderBy(MessageJsonDB_Table.created, false)
                                .queryList());
                    }

                }  else if (type == WorkType.GET_MEDIA_MESSAGES) {

                        // roomID is escaped and quoted as an SQL string; the query returns image,
                        // gif and video rows only, newest first.
                        String query = "SELECT * FROM MessageJsonDB " +
                                "WHERE roomID = '"+escapeQuotes(roomID)+"' " +
                                "AND locallyDeleted = 0 " +
                                "AND (type = "+DB_TYPE_IMAGE+" OR type = "+DB_TYPE_GIF+" OR type = "+DB_TYPE_VIDEO+") " +
                                "ORDER BY created DESC";

                        resultList = parseAllMessages(new StringQuery<>(MessageJsonDB.class, query).queryList());
                    }



                 else if (type == WorkType.REMOVE_MESSAGE_BY_ID) {

                    removeMessageById(_id);
                    resultList = new ArrayList<>();

                } else if (type == WorkType.SEARCH_MESSAGES){
                    resultList = searchMessages(roomID);

                } else if (type == WorkType.REMOVE_MESSAGE_BY_LOCAL_ID) {

                    removeMessageByLocalId(_id);
                    resultList = new ArrayList<>();

                } else if (type == WorkType.UPDATE_DELETED_MESSAGE_BY_ID) {

                    updateDeletedMessageById(_id);
                    resultList = new ArrayList<>();

                } else if (type == WorkType.DELETE_MESSAGE_LOCALLY_BY_ID) {

                    deleteMessageLocallyById(_id);
                    resultList = new ArrayList<>();

                } else if (type == WorkType.REPOPULATE_TABLE){

                    // Each message read is matched back to its own row by saveMessage, which
                    // rewrites its JSON, text and lastModified.
                    saveMessageList(getAllMessages());
                    resultList = new ArrayList<>();

                } else if (type == WorkType.GET_UN_DELIVERED_MESSAGES) {

                    if(roomID != null) {
                        resultList = parseAllMessages(new Select().from(MessageJsonDB.class)
                                .where(MessageJsonDB_Table._id.isNull())
                                .and(MessageJsonDB_Table.roomID.eq(roomID))
                                .and(MessageJsonDB_Table.locallyDeleted.is(0))
                                .orderBy(MessageJsonDB_Table.created, true)
                                .queryList());
                    }else {
                        resultList = parseAllMessages(new Select().from(MessageJsonDB.class)
                                .where(MessageJsonDB_Table._id.isNull())
                                .and(MessageJsonDB_Table.locallyDeleted.is(0))
                                .orderBy(MessageJsonDB_Table.created, true)
                                .queryList());
                    }

                } else {

                    resultList = parseAllMessages(new Select().from(MessageJsonDB.class)
                            .where(MessageJsonDB_Table.roomID.eq(roomID))
                            .and(MessageJsonDB_Table.locallyDeleted.is(0))
                            .orderBy(MessageJsonDB_Table.created, false)
                            .queryList());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // OnDatabaseFinish always gets a list, empty when the branch left resultList null.
                // OnReturnMessage gets resultMessage, which only ADD_MESSAGE sets, so other work
                // types pass it null. A null listener, or one of another BaseListener type, gets
                // no callback.
                if(listener instanceof OnDatabaseFinish){
                    if (resultList != null)
                        ((OnDatabaseFinish) listener).onGetMessages(new ArrayList<>(resultList));
                    else
                        ((OnDatabaseFinish) listener).onGetMessages(new ArrayList<>());
                } else if(listener instanceof OnReturnMessage){
                    ((OnReturnMessage) listener).onGetMessage(resultMessage);
                }

            }
        };
        workAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Single-message callback; startAsyncTask calls it with resultMessage.
     */
    public interface OnReturnMessage extends BaseListener {
        void onGetMessage(Message message);
    }

    /**
     * List callback; each call receives a fresh ArrayList copy.
     */
    public interface OnDatabaseFinish extends BaseListener{
        void onGetMessages(ArrayList<Message> messages);
    }

    public interface OnReturnFinished extends  BaseListener {
        void onFinished();
    }
    /**
     * Marker type so startAsyncTask can take either callback; it has no methods, and dispatch is
     * by instanceof.
     */
    public interface BaseListener {	}
}
