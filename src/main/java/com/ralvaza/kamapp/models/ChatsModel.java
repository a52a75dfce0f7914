/*
 * Holds one entry of the chat list and serves it to SearchAdapter.SearchableModel, so list and
 * search screens can ask it for a name, preview text, time, avatar and icons. The other side of
 * the chat sits in user, room or group, and most getters test them in that order, so user wins
 * when several are set. Preview text and icons are worked out again on each call from lastMessage,
 * and lastUpdateUser and chatType decide whether the preview gets a sender prefix. For a user
 * chat, getRoomId reads the signed-in account from UserSingleton, which must hold a user by then.
 */
package com.ralvaza.kamapp.models;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.adapters.SearchAdapter;
import com.ralvaza.kamapp.contacts.ContactModel;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.cryptor.Cryptor;

import java.util.ArrayList;
import java.util.List;

public class ChatsModel implements SearchAdapter.SearchableModel {
    public String _id;
    public String chatId;
    public int chatType;
    public int isUnread;
    public LastMessageModel lastMessage;
    public long lastUpdate;
    public UserModel lastUpdateUser;
    /**
     * Starts as an empty list rather than null, so callers can add to it right after construction;
     * toString leaves it out.
     */
    public List<SendTyping> typingList = new ArrayList<>();
    public String userId;
    public RoomModel room;
    public UserModel user;
    public GroupModel group;
    public int unreadCount;
    public long isDeleted;
    public String displayName;
    public boolean muted;
    public boolean pinned;
    public long archivedTimestamp;
    public ContactModel contact;
    /**
     * Marked transient, so serializers that honour the modifier skip it; equals, hashCode and
     * toString ignore it too.
     */
    public transient boolean isSelected = false;

    /**
     * Leaves out typingList, displayName, archivedTimestamp, contact and isSelected.
     */
    @Override
    public String toString() {
        return "ChatsModel{" +
                "_id='" + _id + '\'' +
                ", chatId='" + chatId + '\'' +
                ", chatType=" + chatType +
                ", isUnread=" + isUnread +
                ", lastMessage=" + lastMessage +
                ", lastUpdate=" + lastUpdate +
                ", lastUpdateUser=" + lastUpdateUser +
                ", userId='" + userId + '\'' +
                ", room=" + room +
                ", user=" + user +
                ", group=" + group +
                ", unreadCount=" + unreadCount +
                ", isDeleted=" + isDeleted +
                ", muted=" + muted +
                ", pinned=" + pinned +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChatsModel that = (ChatsModel) o;

        // Identity rests on _id alone, so two chats with different messages but the same _id are
        // equal, and two chats whose _id is null are also equal.
        return _id != null ? _id.equals(that._id) : that._id == null;

    }

    @Override
    public int hashCode() {
        // Uses the same field as equals, with 0 for a null _id, so hashed collections agree with
        // equals; changing _id while the object sits in a HashSet or HashMap key leaves it
        // unreachable.
        return _id != null ? _id.hashCode() : 0;
    }

    /**
     * Checks user, then room, then group, and returns an empty string when none is set; a chat
     * with both user and room gets the user-based id.
     */
    public String getRoomId() {
        String roomId = "";
        if (user != null) {
            // getUser() is dereferenced with no null check, so a signed-in user must already be
            // stored.
            roomId = Utils.generateRoomIdWithMe(user, UserSingleton.getInstance().getUser().created, UserSingleton.getInstance().getUser()._id);
        } else if (room != null) {
            roomId = Utils.generateRoomIdWithRoom(room);
        } else if (group != null) {
            roomId = Utils.generateRoomIdWithGroup(group);
        }
        return roomId;
    }

    @Override
    public String getName() {
        // An explicit displayName beats everything else. For a user chat the order is the user's
        // displayName, then phoneNumber, then null without looking at room. Group chats give null
        // unless displayName is set. Example: displayName null, user.displayName null,
        // user.phoneNumber set gives the phone number.
        if (displayName != null) {
            return displayName;
        } else if (user != null) {
            if (user.displayName != null) {
                return user.displayName;
            } else if (user.phoneNumber != null) {
                return user.phoneNumber;
            }
        } else if (room != null) {
            return room.name;
        }
        return null;
    }

    @Override
    public String getDescription() {
        // Returns null when the message text is null, even for types whose preview would come from
        // string resources.
        if (lastMessage != null && lastMessage.message != null) {
            return generateLastMessageText();
        } else {
            return null;
        }
    }

    @Override
    public long getTime() {
        if (lastMessage != null) {
            return lastMessage.created;
        } else {
            // -1 stands for no last message, which sets such chats apart from any real created
            // value.
            return -1;
        }
    }

    @Override
    public String getAvatarUrl() {
        // Group chats and empty chats both return null here.
        if (user != null) {
            return Utils.getAvatarUrl(user);
        } else if (room != null) {
            return Utils.getRoomUrl(room);
        } else {
            return null;
        }
    }

    @Override
    public String getSearchString() {
        // Search matches on the shown name and gets null when getName finds none.
        return getName();
    }

    @Override
    public int getMediaIconDrawable() {
        // Gives -1 when the last message has no type icon.
        return getLastMessageIcon();
    }

    @Override
    public int getDefaultAvatarDrawable() {
        // Only a room chat gets the group avatar; group chats and chats with nothing set fall back
        // to the contact avatar.
        if (user != null) {
            return R.drawable.ic_avatar_contact;
        } else if (room != null) {
            return R.drawable.ic_avatar_group;
        } else {
            return R.drawable.ic_avatar_contact;
        }
    }

    @Override
    public int getMessageStatusDrawable() {
        // Checks run in a fixed order: call entry, seen, delivered, then status. A message both
        // seen and delivered shows the seen icon. Statuses 1, -2 and -1 all show the clock icon,
        // any other status shows the sent icon, and no last message gives 0.
        if (lastMessage != null) {
            // type 7 is a call entry, which has no delivery status
            if (lastMessage.type == 7) {
                return 0;
            } else if (lastMessage.seen) {
                return R.drawable.chat_seen_icon;
            } else if (lastMessage.delivered) {
                return R.drawable.chat_delivered_icon;
            } else if (lastMessage.status == 1) {
                return R.drawable.chat_time_icon;
            } else if (lastMessage.status == -2) {
                return R.drawable.chat_time_icon;
            } else if (lastMessage.status == -1) {
                return R.drawable.chat_time_icon;
            } else {
                return R.drawable.chat_sent_icon;
            }
        }
        return 0;
    }

    /**
     * Dereferences lastMessage without a check, so callers must make sure it is non-null, as
     * getDescription does. The base text is picked by the deleted flag first, then by type; a
     * sender prefix may be added afterwards.
     */
    public String generateLastMessageText() {
        String lastMessageStr = "";
        // A nonzero deleted value wins over the type. Without a lastUpdateUser the text falls back
        // to the other-person wording.
        if (lastMessage.deleted != 0) {
            if (lastUpdateUser != null) {
                if (UserSingleton.userIsMe(lastUpdateUser)) {
                    lastMessageStr = KamappApplication.getAppContext().getString(R.string.message_deleted_you);
                } else {
                    lastMessageStr = KamappApplication.getAppContext().getString(R.string.message_deleted_other);
                }
            } else {
                lastMessageStr = KamappApplication.getAppContext().getString(R.string.message_deleted_other);
            }
        } else if (lastMessage.type == 2) {
            // Type 2 is sorted by MIME type in the order video, audio, image, and anything
            // unmatched, null included, gets the document text.
            if (Utils.isMimeTypeVideo(lastMessage.mimeType)) {
                lastMessageStr = KamappApplication.getAppContext().getString(R.string.last_message_video);
            } else if (Utils.isMimeTypeAudio(lastMessage.mimeType)) {
                lastMessageStr = KamappApplication.getAppContext().getString(R.string.last_message_voice);
            } else if (Utils.isMimeTypeImage(lastMessage.mimeType)) {
                lastMessageStr = KamappApplication.getAppContext().getString(R.string.last_message_photo);
            } else {
                lastMessageStr = KamappApplication.getAppContext().getString(R.string.last_message_document);
            }
        } else if (lastMessage.type == 4) {
            lastMessageStr = KamappApplication.getAppContext().getString(R.string.contact);
        } else if (lastMessage.type == 3) {
            lastMessageStr = KamappApplication.getAppContext().getString(R.string.last_message_location);
        } else if (lastMessage.type == 5) {
            lastMessageStr = KamappApplication.getAppContext().getString(R.string.sticker);
        } else if (lastMessage.type == 1) {
            // text messages are stored encrypted
            lastMessageStr = Cryptor.getInstance().decryptString(lastMessage.message);
        } else if (lastMessage.type == 7) {
            // A type 7 entry with a callType other than 1 or 2 keeps the empty string.
            if (lastMessage.callType == 1) {
                lastMessageStr = KamappApplication.getAppContext().getString(R.string.voice_call_missed);
            } else if (lastMessage.callType == 2) {
                lastMessageStr = KamappApplication.getAppContext().getString(R.string.video_call_missed);
            }
        } else {
            // Any type not handled above shows its raw message text.
            lastMessageStr = lastMessage.message;
        }

        // outside one-to-one chats, prefix the message with the sender's name
        if (chatType != 1) {
            // The prefix is skipped for your own messages, for deleted messages and when the
            // sender is unknown.
            if (lastUpdateUser != null && !UserSingleton.userIsMe(lastUpdateUser) && lastMessage.deleted == 0) {
                String boldPart;
                // TextUtils.isEmpty covers both null and "", so name is used in either case.
                if (!TextUtils.isEmpty(lastUpdateUser.displayName)) {
                    boldPart = lastUpdateUser.displayName;
                } else {
                    boldPart = lastUpdateUser.name;
                }
                // Example: boldPart "Team lead" and text "hi" give "Team lead: hi".
                String wholeLine = boldPart + ": " + lastMessageStr;
                Spannable spannable = new SpannableString(wholeLine);
                // The span runs from 0 to boldPart.length(), 9 in the example, so it covers the
                // name but not the colon.
                spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, boldPart.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                lastMessageStr = spannable.toString();
            }
        }
        return lastMessageStr;
    }

    /**
     * Returns -1 rather than 0 when there is no icon, unlike getMessageStatusDrawable. The deleted
     * check comes first, so a deleted message shows the deleted icon whatever its type.
     */
    public int getLastMessageIcon() {
        if (lastMessage != null && lastMessage.deleted != 0) {
            return R.drawable.ic_deleted_gray_18;
        }

        LastMessageModel currentMessage = lastMessage;
        if (currentMessage != null) {
            // Only types 2, 3, 4 and 7 can get an icon; type 1, type 5 and every other type return
            // -1.
            if (currentMessage.type == 2 || currentMessage.type == 3 || currentMessage.type == 4 || lastMessage.type == 7) {
                // A type 2 message with a null mimeType matches none of these branches and returns
                // -1. When mimeType is present the checks run image, video, audio, then the file
                // icon.
                if (lastMessage.type == 2 && lastMessage.mimeType != null) {
                    if (Utils.isMimeTypeImage(lastMessage.mimeType)) {
                        return R.drawable.ic_camera_gray_18;
                    } else if (Utils.isMimeTypeVideo(lastMessage.mimeType)) {
                        return R.drawable.ic_video_gray_18;
                    } else if (Utils.isMimeTypeAudio(lastMessage.mimeType)) {
                        return R.drawable.ic_mic_gray_18;
                    } else {
                        return R.drawable.ic_file_gray_18;
                    }
                } else if (lastMessage.type == 3) {
                    return R.drawable.ic_location_gray_18;
                } else if (lastMessage.type == 4) {
                    return R.drawable.ic_contact_gray_18;
                } else if (lastMessage.type == 7) {
                    // A call entry with a callType other than 1 or 2 falls through to -1.
                    if (lastMessage.callType == 1) {
                        return R.drawable.ic_missed_voice_call_18;
                    } else if (lastMessage.callType == 2) {
                        return R.drawable.ic_missed_video_call_18;
                    }
                }
            }
        }
        return -1;
    }
}
