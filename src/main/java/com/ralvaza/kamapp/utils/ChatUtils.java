/*
 * Builds the Intent that opens ChatActivity, choosing the conversation from whichever source the
 * caller has. The sources are checked in a fixed order: a chat list entry, then a first-sender
 * message, then a last-sender message, then bare user, room or group models. The first non-null
 * source alone decides the room id handed to UserSingleton.generateChatUserModel and the target
 * model put in the extras. One-to-one room ids read the current user from UserSingleton, so a
 * signed-in user must exist when those branches run. Optional extras such as a quoted message,
 * shared media or a shared file are added after the target.
 */
package com.ralvaza.kamapp.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ralvaza.kamapp.chat.ChatActivity;
import com.ralvaza.kamapp.gallery.models.GalleryFile;
import com.ralvaza.kamapp.models.ChatsModel;
import com.ralvaza.kamapp.models.GroupModel;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.models.RoomModel;
import com.ralvaza.kamapp.models.User;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.singletons.UserSingleton;

import java.util.ArrayList;

public class ChatUtils {
    /**
     * Convenience overload that passes shouldResetTop as false, so Intents built through it never
     * get the new-task and clear-top flags.
     */
    public static Intent parseChatIntent(Context context, UserModel intentUserModel, GroupModel intentGroupModel, RoomModel intentRoomModel,
                                   ChatsModel intentChatModel, Message intentFirstSenderMessage, Message intentLastSenderMessage,
                                   Message messageModel, String lastMessageID, boolean fromPush, String message, ArrayList<GalleryFile> imagesList,
                                   String sharedFile) {
        return parseChatIntent(context, intentUserModel, intentGroupModel, intentRoomModel,
                intentChatModel, intentFirstSenderMessage, intentLastSenderMessage,
                messageModel, lastMessageID, fromPush, false, message, imagesList,
                sharedFile);
    }



    /**
     * Each branch below computes a room id, turns it into the USER extra and may replace one
     * target model. The target extra is then written once, and the optional extras follow; a null
     * argument simply leaves its extra out.
     */
    public static Intent parseChatIntent(Context context, UserModel intentUserModel, GroupModel intentGroupModel, RoomModel intentRoomModel,
                                         ChatsModel intentChatModel, Message intentFirstSenderMessage, Message intentLastSenderMessage,
                                         Message messageModel, String lastMessageID, boolean fromPush, boolean shouldResetTop, String message, ArrayList<GalleryFile> imagesList,
                                         String sharedFile) {

        // Stays null when no branch matches, for example when every source is null or a chat
        // entry's type has a null matching field, and the USER extra is then put as null.
        User user = null;
        // The targets start as the direct arguments, so a branch that sets none of them keeps
        // whatever the caller passed.
        UserModel userModelTarget = intentUserModel;
        GroupModel groupModelTarget = intentGroupModel;
        RoomModel roomModelTarget = intentRoomModel;

        Intent intent = new Intent(context, ChatActivity.class);
        if (intentChatModel != null) {
            // chatType 3, 2 and 1 are paired with the room, group and user fields. A type whose
            // paired field is null matches no branch and leaves user null.
            if (intentChatModel.chatType == 3 && intentChatModel.room != null) {
                String roomId = Utils.generateRoomIdWithRoom(intentChatModel.room);
                user = UserSingleton.getInstance().generateChatUserModel(roomId);
                roomModelTarget = intentChatModel.room;
            } else if (intentChatModel.chatType == 2 && intentChatModel.group != null) {
                String roomId = Utils.generateRoomIdWithGroup(intentChatModel.group);
                user = UserSingleton.getInstance().generateChatUserModel(roomId);
                groupModelTarget = intentChatModel.group;
            } else if (intentChatModel.chatType == 1 && intentChatModel.user != null) {
                String roomId = Utils.generateRoomIdWithMe(intentChatModel.user, UserSingleton.getInstance().getUser().created, UserSingleton.getInstance().getUser()._id);
                user = UserSingleton.getInstance().generateChatUserModel(roomId);
                userModelTarget = intentChatModel.user;
                // This writes into the same UserModel object held by intentChatModel.user, so the
                // chat entry's display name is also visible through that model after the call.
                userModelTarget.displayName = intentChatModel.displayName;
            }

        } else if (intentFirstSenderMessage != null) {
            // Group is tried before room, then the explicit target, then the sender. For example,
            // a message with both a group and a user opens the group.
            if (intentFirstSenderMessage.group != null) {
                String roomId = Utils.generateRoomIdWithGroup(intentFirstSenderMessage.group);
                user = UserSingleton.getInstance().generateChatUserModel(roomId);
                groupModelTarget = intentFirstSenderMessage.group;
            } else if (intentFirstSenderMessage.room != null) {
                String roomId = Utils.generateRoomIdWithRoom(intentFirstSenderMessage.room);
                user = UserSingleton.getInstance().generateChatUserModel(roomId);
                roomModelTarget = intentFirstSenderMessage.room;

            } else if (intentFirstSenderMessage.userModelTarget != null) {
                String roomId = Utils.generateRoomIdWithMe(intentFirstSenderMessage.userModelTarget, UserSingleton.getInstance().getUser().created, UserSingleton.getInstance().getUser()._id);
                user = UserSingleton.getInstance().generateChatUserModel(roomId);
                userModelTarget = intentFirstSenderMessage.userModelTarget;

            } else if (intentFirstSenderMessage.user != null) {
                // The id is generated first and may then be replaced by the message's own roomID,
                // as the comment below explains.
                String roomId = Utils.generateRoomIdWithMe(intentFirstSenderMessage.getUser(), UserSingleton.getInstance().getUser().created, UserSingleton.getInstance().getUser()._id);

                // Without a creation time the generated id is unusable, so use the message's room id
                if (intentFirstSenderMessage.getUser().created <= 0) {
                    roomId = intentFirstSenderMessage.roomID;
                }

                user = UserSingleton.getInstance().generateChatUserModel(roomId);
                userModelTarget = intentFirstSenderMessage.getUser();
            }
        } else if (intentLastSenderMessage != null) {
            if (intentLastSenderMessage.group != null) {
                // Unlike the first-sender branch, the last-sender group, room and sender cases use
                // the message's roomID as is; only the explicit target builds its id from the
                // current user.
                user = UserSingleton.getInstance().generateChatUserModel(intentLastSenderMessage.roomID);
                groupModelTarget = intentLastSenderMessage.group;
            } else if (intentLastSenderMessage.room != null) {
                user = UserSingleton.getInstance().generateChatUserModel(intentLastSenderMessage.roomID);
                roomModelTarget = intentLastSenderMessage.room;

            } else if (intentLastSenderMessage.userModelTarget != null) {
                String roomId = Utils.generateRoomIdWithMe(intentLastSenderMessage.userModelTarget, UserSingleton.getInstance().getUser().created, UserSingleton.getInstance().getUser()._id);
                user = UserSingleton.getInstance().generateChatUserModel(roomId);
                userModelTarget = intentLastSenderMessage.userModelTarget;

            } else if (intentLastSenderMessage.user != null) {
                user = UserSingleton.getInstance().generateChatUserModel(intentLastSenderMessage.roomID);
                userModelTarget = intentLastSenderMessage.getUser();

            } else {
                // A last-sender message with no group, room or user still opens by its roomID, and
                // the targets keep the caller's arguments.
                user = UserSingleton.getInstance().generateChatUserModel(intentLastSenderMessage.roomID);
            }
        } else {

            // Reached only when no chat model or message is given, so the targets already equal
            // these arguments and are not reassigned here.
            if (intentUserModel != null) {
                String roomId = Utils.generateRoomIdWithMe(intentUserModel, UserSingleton.getInstance().getUser().created, UserSingleton.getInstance().getUser()._id);
                user = UserSingleton.getInstance().generateChatUserModel(roomId);
            } else if (intentRoomModel != null) {
                String roomId = Utils.generateRoomIdWithRoom(intentRoomModel);
                user = UserSingleton.getInstance().generateChatUserModel(roomId);

            } else if (intentGroupModel != null) {
                String roomId = Utils.generateRoomIdWithGroup(intentGroupModel);
                user = UserSingleton.getInstance().generateChatUserModel(roomId);

            }
        }
        intent.putExtra("USER", user);
        // At most one target extra is written: a user wins over a group, and a group wins over a
        // room.
        if (userModelTarget != null) {
            intent.putExtra("TARGET_USER", userModelTarget);
        } else if (groupModelTarget != null) {
            intent.putExtra("GROUP", groupModelTarget);
        } else if (roomModelTarget != null) {
            intent.putExtra("ROOM", roomModelTarget);
        }

        if (messageModel != null)
            intent.putExtra("MESSAGE_MODEL", messageModel);

        // Empty strings are skipped for LAST_MESSAGE_ID and SHARED_FILE, but MESSAGE_STRING below
        // is skipped only on null, so an empty message is still passed.
        if (!TextUtils.isEmpty(lastMessageID))
            intent.putExtra("LAST_MESSAGE_ID", lastMessageID);

        // FROM_PUSH is always present, so the receiving activity can read it without a default.
        intent.putExtra("FROM_PUSH", fromPush);

        if (message != null)
            intent.putExtra("MESSAGE_STRING", message);

        if (imagesList != null)
            intent.putParcelableArrayListExtra("SHARED_MEDIA", imagesList);

        if (!TextUtils.isEmpty(sharedFile))
            intent.putExtra("SHARED_FILE", sharedFile);

        // Only the longer overload can set these flags. They start the activity with
        // FLAG_ACTIVITY_NEW_TASK and clear any activities above an existing ChatActivity in its
        // task.
        if (shouldResetTop)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }

}
