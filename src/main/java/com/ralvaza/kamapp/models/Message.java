/*
 * Models one chat message from creation to display: fillMessageForSend or createCallMessage builds
 * a local copy, copyMessage merges in the server's copy of the same message, and the getters
 * derive the shown text, time labels and search fields. Identity rests on _id, with localID as the
 * fallback, so a pending message and its acknowledged copy compare equal. Decrypted text and the
 * formatted clock time are cached in transient fields and cleared when their source changes. The
 * Parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.ralvaza.kamapp.models;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.adapters.SearchAdapter;
import com.ralvaza.kamapp.chat.utils.UploadFileManager;
import com.ralvaza.kamapp.contacts.ContactModel;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.status.models.Status;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.cryptor.Cryptor;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;

/**
 * A chat message as the server, the socket, the database (Gson JSON) and intents (Parcel) carry it.
 * Field names are the JSON keys. Transient fields are screen state only and stay out of the JSON
 * and the parcel.
 */
public class Message implements Parcelable, SearchAdapter.SearchableModel {

    /**
     * Server id, unset on a locally built message until copyMessage takes it from the server's
     * copy; equals prefers it whenever both sides have one.
     */
    public String _id;
    /**
     * Set by fillMessageForSend to 32 random characters, or by createCallMessage to "call_" plus
     * the call log id, so equals can pair copies before a server id exists.
     */
    public String localID;
    /**
     * getSenderId reads this first and falls back to user._id, so isFromUser works on copies that
     * carry only one of the two.
     */
    public String userID;
    public String roomID;
    public int type;
    /** Text messages (type 1) hold ciphertext; the other types hold plain text. */
    public String message;
    public FileModel file;
    public LocationModel location;
    public Attributes attributes;
    /**
     * Epoch milliseconds; copyMessage treats 0 on the incoming copy as unknown and keeps the local
     * time.
     */
    public long created;
    public long deleted;
    /** Local send state: 1 sending, 2 sent, 4 delivered, 5 seen, -1/-2 not sent. */
    public int status;
    /**
     * copyMessage overwrites this only when isFavorite changed, so a local value survives a merge
     * whose isFavorite is unchanged.
     */
    public int favorite;
    public int isFavorite;
    public UserModel user;
    public RoomModel room;
    public GroupModel group;
    public UserModel userModelTarget;
    public List<SeenByModel> seenBy;
    public List<DeliveredToModel> deliveredTo;
    public List<String> sentTo;
    /**
     * Kept through copyMessage once set; the incoming path is used only while this one is empty.
     */
    public String localPath;
    public String localThumbPath;
    public ContactModel contactModel;
    public int rotation;

    /**
     * Empty means not yet formatted: getTimeCreated fills it, and copyMessage empties it when
     * created changes.
     */
    public transient String timestampFormatted = "";
    public transient int currentProgress;
    public transient int sectionHeader;
    public transient int yearOfCreated = -1;
    public transient int dayOfYearCreated = -1;
    public transient boolean isSelected;
    public transient boolean isDownloading;
    public transient boolean isUploading;
    public transient boolean isCanceled;
    public transient boolean isPlayingItem;
    public transient boolean checkForAutoDownload;
    public transient UploadFileManager.UploadProgressHolder progressHolder;
    public transient Call retrofitCall;
    /**
     * Null means not decrypted yet; fillMessageForSend and copyMessage reset it when message is
     * replaced, so the cache follows the new text.
     */
    private transient String decryptedMessage = null;

    public Message() {
    }

    /**
     * Fills a new outgoing message: sender and room from the chat user, a fresh localID, the send
     * time and status 1 (sending). Attributes already set are kept.
     */
    public void fillMessageForSend(User chatUser, String message, int type, FileModel file, LatLng location) {
        this.userID = chatUser.userID;
        this.roomID = chatUser.roomID;
        // The sender object is the signed-in user from UserSingleton, while userID and roomID come
        // from chatUser.
        this.user = UserSingleton.getInstance().getUser();
        this.message = message;
        this.type = type;
        this.file = file;
        // With no location given, the field keeps any earlier value.
        if (location != null)
            this.location = new LocationModel(location.latitude, location.longitude);
        this.localID = Utils.generateRandomString(32);
        // Local clock time; copyMessage later replaces it with the server's value when that
        // differs and is not 0.
        this.created = System.currentTimeMillis();
        this.status = 1;
        // message was just replaced, so a cached decryption would belong to the old text.
        this.decryptedMessage = null;
    }

    /**
     * Local missed-call entry (type 7) in the private chat with the other party of the call.
     */
    public void createCallMessage(CallLogModel callLogModel) {
        UserModel me = UserSingleton.getInstance().getUser();
        this.type = 7;
        this.message = "";
        this.user = callLogModel.targetUser;
        this.userID = callLogModel.targetUser._id;
        // Derived by Utils.generateRoomIdWithMe from the other party and the signed-in user's
        // created time and id.
        this.roomID = Utils.generateRoomIdWithMe(callLogModel.targetUser, me.created, me._id);
        // A call log with id abc gives localID call_abc, so building the entry again for that call
        // yields a message that equals the first while neither has an _id.
        this.localID = "call_" + callLogModel._id;
        this.created = callLogModel.timeOfCall;
        this.attributes = new Attributes();
        this.attributes.callData = callLogModel;
    }

    public void addLinkedStatus(Status status) {
        // Created on demand so a status can be linked to a message without attributes; other
        // attribute values already present stay.
        if (attributes == null)
            attributes = new Attributes();
        attributes.statusData = status;
    }

    /**
     * Takes the server-side state of the same message (id, time, text, delivery, deletion);
     * local paths and screen state stay.
     */
    public void copyMessage(Message other) {
        // Each guarded field is taken only when the incoming copy has it, so a null there keeps
        // the local value.
        if (other._id != null)
            this._id = other._id;
        // Example: local created 1000 and server created 1500 give created 1500 and an empty
        // timestampFormatted, so the next getTimeCreated formats the server time.
        if (other.created != 0 && other.created != this.created) {
            this.created = other.created;
            this.timestampFormatted = "";
        }
        if (other.message != null && !other.message.equals(this.message)) {
            this.message = other.message;
            this.decryptedMessage = null;
        }
        if (other.file != null)
            this.file = other.file;
        if (other.location != null)
            this.location = other.location;
        if (other.attributes != null)
            this.attributes = other.attributes;
        if (other.user != null)
            this.user = other.user;
        if (other.seenBy != null)
            this.seenBy = other.seenBy;
        if (other.deliveredTo != null)
            this.deliveredTo = other.deliveredTo;
        if (other.sentTo != null)
            this.sentTo = other.sentTo;
        // Unlike the guarded fields above, deleted and status are copied even when 0, so the
        // server copy alone decides them.
        this.deleted = other.deleted;
        this.status = other.status;
        if (other.isFavorite != this.isFavorite) this.favorite = other.isFavorite; // the star follows a change made elsewhere
        this.isFavorite = other.isFavorite;
        if (TextUtils.isEmpty(this.localPath))
            this.localPath = other.localPath;
        if (TextUtils.isEmpty(this.localThumbPath))
            this.localThumbPath = other.localThumbPath;
    }

    public UserModel getUser() {
        return user;
    }

    /**
     * Decrypts once and caches the result. Text that is not ciphertext comes back unchanged.
     */
    public String getDecryptedMessage() {
        if (decryptedMessage != null)
            return decryptedMessage;
        decryptedMessage = Cryptor.getInstance().decryptString(message);
        return decryptedMessage;
    }

    /**
     * As a search result: the sender's name over the message text.
     */
    @Override
    public String getName() {
        if (user == null)
            return null;
        // An empty displayName falls back to name.
        return !TextUtils.isEmpty(user.displayName) ? user.displayName : user.name;
    }

    @Override
    public String getDescription() {
        // Search shows and matches the decrypted text, not the stored ciphertext.
        return getDecryptedMessage();
    }

    @Override
    public long getTime() {
        return created;
    }

    @Override
    public String getAvatarUrl() {
        return user != null ? Utils.getAvatarUrl(user) : null;
    }

    @Override
    public int getDefaultAvatarDrawable() {
        return R.drawable.ic_avatar_contact;
    }

    @Override
    public int getMessageStatusDrawable() {
        return -1;
    }

    @Override
    public int getMediaIconDrawable() {
        return -1;
    }

    @Override
    public String getSearchString() {
        return getDecryptedMessage();
    }

    private String getSenderId() {
        if (userID != null)
            return userID;
        // Null when neither userID nor user is set, which makes both isFromUser variants return
        // false.
        return user != null ? user._id : null;
    }

    public boolean isFromUser(UserModel userModel) {
        String senderId = getSenderId();
        return userModel != null && senderId != null && senderId.equals(userModel._id);
    }

    public boolean isFromUser(User chatUser) {
        String senderId = getSenderId();
        return chatUser != null && senderId != null && senderId.equals(chatUser.userID);
    }

    public boolean isSeen() {
        // Any single entry in seenBy counts; an empty or null list means not seen.
        return seenBy != null && seenBy.size() > 0;
    }

    public boolean isDelivered() {
        return deliveredTo != null && deliveredTo.size() > 0;
    }

    public boolean hasReplyMessage() {
        return attributes != null && attributes.replyMessageData != null;
    }

    public boolean hasStatus() {
        return attributes != null && attributes.statusData != null;
    }

    /**
     * Clock time of the message (HH:mm), cached in timestampFormatted until that is emptied.
     */
    public String getTimeCreated(Resources resources) {
        // Formats in the locale of the given resources; for example, a message created at 14:05
        // local time gives "14:05".
        if (TextUtils.isEmpty(timestampFormatted)) {
            Locale locale = resources.getConfiguration().locale;
            timestampFormatted = new SimpleDateFormat("HH:mm", locale).format(new Date(created));
        }
        return timestampFormatted;
    }

    /**
     * "Today", "Yesterday" or the date, for the day separator above a message.
     */
    public String getTimeDateSeparator(Context context) {
        Calendar messageDay = Calendar.getInstance();
        messageDay.setTimeInMillis(created);
        Calendar day = Calendar.getInstance();
        // Compares with the current day, then moves that calendar back one day for the yesterday
        // check; Calendar.add rolls over month and year, so a message from the last day of a year,
        // read on the first day of the next, still shows Yesterday.
        if (isSameDay(messageDay, day))
            return context.getString(R.string.today);
        day.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(messageDay, day))
            return context.getString(R.string.yesterday);
        return new SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).format(new Date(created));
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        // YEAR is compared too, because DAY_OF_YEAR alone repeats every year.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Date and time of an info message (joined/left).
     */
    public String getTimeInfoCreated() {
        return new SimpleDateFormat("d.M.yyyy. HH:mm", Locale.getDefault()).format(new Date(created));
    }

    /**
     * The same message: equal server ids, else equal local ids (a sent message before and after
     * the server gave it an id).
     */
    public boolean equals(Message other) {
        if (other == null)
            return false;
        // When both copies have a server id, it alone decides, whatever their localIDs are.
        if (_id != null && other._id != null)
            return _id.equals(other._id);
        // Otherwise localID decides; a null localID on this copy makes the result false.
        return localID != null && localID.equals(other.localID);
    }

    @Override
    public boolean equals(Object obj) {
        // Routes Object comparisons to the Message rule, so collection lookups match by id.
        return obj instanceof Message && equals((Message) obj);
    }

    /**
     * The same for every message: equal copies may match by server id or by local id, and either
     * id may be missing on one copy, so no id gives a hash that agrees with equals.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Transient fields are not written, so an unparceled message starts with empty caches and
        // the transient fields' initial values.
        dest.writeString(this._id);
        dest.writeString(this.localID);
        dest.writeString(this.userID);
        dest.writeString(this.roomID);
        dest.writeInt(this.type);
        dest.writeString(this.message);
        // writeParcelable accepts null and the matching readParcelable returns null, so optional
        // objects arrive unset.
        dest.writeParcelable(this.file, flags);
        dest.writeParcelable(this.location, flags);
        dest.writeParcelable(this.attributes, flags);
        dest.writeLong(this.created);
        dest.writeLong(this.deleted);
        dest.writeInt(this.status);
        dest.writeInt(this.favorite);
        dest.writeInt(this.isFavorite);
        dest.writeParcelable(this.user, flags);
        dest.writeParcelable(this.room, flags);
        dest.writeParcelable(this.group, flags);
        dest.writeParcelable(this.userModelTarget, flags);
        // A null list is written as a null marker, and createTypedArrayList reads it back as null,
        // not as an empty list.
        dest.writeTypedList(this.seenBy);
        dest.writeTypedList(this.deliveredTo);
        dest.writeStringList(this.sentTo);
        dest.writeString(this.localPath);
        dest.writeString(this.localThumbPath);
        dest.writeParcelable(this.contactModel, flags);
        dest.writeInt(this.rotation);
    }

    /**
     * Each read mirrors one write in writeToParcel; a new field must go at the same position in
     * both.
     */
    protected Message(Parcel in) {
        this._id = in.readString();
        this.localID = in.readString();
        this.userID = in.readString();
        this.roomID = in.readString();
        this.type = in.readInt();
        this.message = in.readString();
        // Each model's class loader is passed so the nested Parcelable can be rebuilt.
        this.file = in.readParcelable(FileModel.class.getClassLoader());
        this.location = in.readParcelable(LocationModel.class.getClassLoader());
        this.attributes = in.readParcelable(Attributes.class.getClassLoader());
        this.created = in.readLong();
        this.deleted = in.readLong();
        this.status = in.readInt();
        this.favorite = in.readInt();
        this.isFavorite = in.readInt();
        this.user = in.readParcelable(UserModel.class.getClassLoader());
        this.room = in.readParcelable(RoomModel.class.getClassLoader());
        this.group = in.readParcelable(GroupModel.class.getClassLoader());
        this.userModelTarget = in.readParcelable(UserModel.class.getClassLoader());
        this.seenBy = in.createTypedArrayList(SeenByModel.CREATOR);
        this.deliveredTo = in.createTypedArrayList(DeliveredToModel.CREATOR);
        this.sentTo = in.createStringArrayList();
        this.localPath = in.readString();
        this.localThumbPath = in.readString();
        this.contactModel = in.readParcelable(ContactModel.class.getClassLoader());
        this.rotation = in.readInt();
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
