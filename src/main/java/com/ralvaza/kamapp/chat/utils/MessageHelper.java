/*
 * Builds outgoing chat messages for a room (text, sticker, file, location, forwarded copies and
 * forwarded statuses) and delivers them over the enterprise socket when it is connected, or over
 * REST calls when it is not. Each public send method fills a new Message with a numeric type code
 * through fillMessageForSend, then hands it to sendMessageWithSocket or sendMessagesWithSocket,
 * which choose the transport. Only the API path reports back: it tells the optional listener,
 * writes the server id and timestamps into MessageJsonDB, refreshes the recent-chats table and
 * broadcasts the change. The shouldFinishOnDone flag, set before sending, makes every API
 * completion finish the hosting Activity; the socket path never finishes it.
 */
package com.ralvaza.kamapp.chat.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.api.BackgroundSendingBroadcastReceiver;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.CustomResponse;
import com.ralvaza.kamapp.api.retrofit.CustomResponseNoNewToken;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.database.tables.MessageJsonDB;
import com.ralvaza.kamapp.database.tables.RecentJsonDB;
import com.ralvaza.kamapp.managers.socket.SocketManager;
import com.ralvaza.kamapp.models.Attributes;
import com.ralvaza.kamapp.models.ChatsModel;
import com.ralvaza.kamapp.models.FileModel;
import com.ralvaza.kamapp.models.GetMessageModel;
import com.ralvaza.kamapp.models.GetMessagesModel;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.models.ParsedUrlData;
import com.ralvaza.kamapp.models.User;
import com.ralvaza.kamapp.models.post_models.ForwardMessagesPostModel;
import com.ralvaza.kamapp.models.post_models.SendMessageModel;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.status.models.Status;
import com.ralvaza.kamapp.status.models.StatusForwardPost;
import com.ralvaza.kamapp.status.models.StatusForwardPostResponse;
import com.ralvaza.kamapp.utils.EmitJsonCreator;
import com.ralvaza.kamapp.utils.ParseUrlLinkMetadata;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.cryptor.Cryptor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class MessageHelper {

    /**
     * Used for request headers, for the Retrofit callbacks and by finishActivity, which finishes
     * it only when it is an Activity.
     */
    private Context context;
    /**
     * May be null, so every call on it is guarded; it is called only from the API callbacks, never
     * after a socket emit.
     */
    private OnSendMessageListener sendMessageListener;
    /**
     * Defaults to false and is read only inside the API callbacks, after success and failure
     * alike.
     */
    private boolean shouldFinishOnDone = false;
    /**
     * One Gson instance, reused for every socket emit payload this helper builds.
     */
    private Gson gson;

    /**
     * A new sender model is built for each message, so messages sent to different rooms each carry
     * that room's user data.
     */
    private User getActiveUser(String roomId) {
        return UserSingleton.getInstance().generateChatUserModel(roomId);
    }
    public MessageHelper(Context context, @Nullable OnSendMessageListener sendMessageListener) {
        this.context = context;
        this.sendMessageListener = sendMessageListener;
        gson = new Gson();
    }

    public void sendTextMessage(String textToSend, String roomId) {
        sendTextMessage(textToSend, roomId, null);
    }

    public void sendMessage(final Message message) {
        sendMessageWithSocket(message);
    }

    public void sendMessages(final List<Message> messagesToSend) {
        sendMessagesWithSocket(messagesToSend);
    }

    /**
     * The link check runs on the plain text, while the message body is the encrypted text. When
     * Utils.checkForLink returns non-null, sending waits for the link metadata parse on the thread
     * pool. Otherwise the message is sent at once. A linked status is attached on both paths.
     */
    public void sendTextMessage(String textToSend, String roomId, Status status) {
        final String textToCheck = Utils.checkForLink(textToSend);
        final boolean isText = textToCheck != null;

        final Message message = new Message();
        // Type 1 with no file and no location; only this text path encrypts the body, while
        // stickers, file captions and location addresses go as given.
        message.fillMessageForSend(getActiveUser(roomId), Cryptor.getInstance().
                        encryptString(textToSend), 1,
                null, null);

        if (isText) {
            // The message leaves only from onReturnParsed, so it is not sent until the parse calls
            // back.
            new ParseUrlLinkMetadata(textToCheck, new ParseUrlLinkMetadata.OnFinishParse() {
                @Override
                public void onReturnParsed(ParsedUrlData parsedUrlData) {
                    Attributes attributes = new Attributes();
                    attributes.linkData = parsedUrlData;
                    message.attributes = attributes;
                    // The status is attached after the link attributes are set, so the sent
                    // message carries both.
                    if (status != null) {
                        message.addLinkedStatus(status);
                    }
                    sendMessageWithSocket(message);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            if (status != null) {
                message.addLinkedStatus(status);
            }
            sendMessageWithSocket(message);
        }
    }
    /**
     * The sticker URL becomes the message body, with type 5.
     */
    public void sendSticker(String stickerUrl, String roomId) {
        final Message message = new Message();
        message.fillMessageForSend(getActiveUser(roomId), stickerUrl,
                5, null, null);
        sendMessageWithSocket(message);
    }
    /**
     * Type 2 with the file model; the caption is not encrypted.
     */
    public void sendFile(FileModel file, String textToSend, String roomId) {
        final Message message = new Message();
        message.fillMessageForSend(getActiveUser(roomId), textToSend,
                2, file, null);
        sendMessageWithSocket(message);
    }

    /**
     * Same as the captioned overload, with an empty string as the body.
     */
    public void sendFile(FileModel file, String roomId) {
        final Message message = new Message();
        message.fillMessageForSend(getActiveUser(roomId), "",
                2, file, null);
        sendMessageWithSocket(message);
    }

    public void sendLocation(String address, LatLng location, String roomId) {
        sendLocation(address, location, roomId, null);
    }

    /**
     * The address is the body and the coordinates travel as the location, with type 3.
     */
    public void sendLocation(String address, LatLng location, String roomId, Status status) {
        Message message = new Message();
        message.fillMessageForSend(getActiveUser(roomId), address,
                3, null, location);
        if (status != null) {
            message.addLinkedStatus(status);
        }
        sendMessageWithSocket(message);
    }

    /**
     * Makes one new message for each pair of selected message and room, ordered message by
     * message: 2 messages and 3 rooms give 6 sends. The whole list is stored locally first, then
     * sent as one socket batch or one forward request.
     */
    public void forwardMultipleMessages(List<Message> messagesSelected, List<ChatsModel> selectedRooms) {
        List<Message> messageList = new ArrayList<>();
        for (Message item: messagesSelected) {
            for (ChatsModel chat : selectedRooms) {
                Message messageFinalForSend = new Message();
                // Types 2, 3, 4 and 5 keep their type. Any other type is re-sent as type 1 (text)
                // and keeps the original attributes.
                if (item.type == 2) {
                    messageFinalForSend.fillMessageForSend(
                            getActiveUser(chat.getRoomId()),
                            item.message,
                            2,
                            item.file,
                            null);
                } else if (item.type == 3){
                    // The location is rebuilt as a LatLng from the stored lat and lng, so
                    // item.location must be set for type 3.
                    messageFinalForSend.fillMessageForSend(
                            getActiveUser(chat.getRoomId()),
                            item.message,
                            3,
                            null,
                            new LatLng(item.location.lat, item.location.lng));
                } else if (item.type == 4){
                    // Only the hasApp flag is carried over, into a fresh Attributes object created
                    // before fillMessageForSend; a missing source attributes object gives false.
                    messageFinalForSend.attributes = new Attributes();
                    messageFinalForSend.attributes.hasApp = (item.attributes != null && item.attributes.hasApp);
                    messageFinalForSend.fillMessageForSend(
                            getActiveUser(chat.getRoomId()),
                            item.message,
                            4,
                            null,
                            null);
                } else if (item.type == 5) {
                    messageFinalForSend.fillMessageForSend(
                            getActiveUser(chat.getRoomId()),
                            item.message,
                            5,
                            null,
                            null);
                } else {//TEXT
                    messageFinalForSend.fillMessageForSend(
                            getActiveUser(chat.getRoomId()),
                            item.message,
                            1,
                            null,
                            null);
                    // Assigns the same attributes object the original holds, not a copy, so later
                    // changes to it show in both messages.
                    messageFinalForSend.attributes = item.attributes;
                }
                messageList.add(messageFinalForSend);
            }
        }
        // Writing before sending keeps the forwarded copies in the database even if the send later
        // fails.
        MessageJsonDB.addMessagesList(messageList, null);
        sendMessagesWithSocket(messageList);
    }

    /**
     * The server performs the forward from one request holding the status id and all room ids. It
     * returns the created messages, which are marked status 2, pushed into the recent table and
     * stored. For image and video statuses, the locally cached status file is also copied under
     * the name the server gave each message.
     */
    public void forwardStatus(Status statusMessage, List<ChatsModel> selectedRooms) {
        List<String> roomIds = new ArrayList<>();
        for (ChatsModel chat: selectedRooms) {
            roomIds.add(chat.getRoomId());
        }
        StatusForwardPost postModel = new StatusForwardPost(statusMessage._id, roomIds);
        RetrofitClient.users().forwardStatus(postModel, NetworkUtils.getHeaders(context)).
                enqueue(new CustomResponseNoNewToken<StatusForwardPostResponse>(context,
                        false, true) {
                    @Override
                    public void onCustomSuccess(Call<StatusForwardPostResponse> call, Response<StatusForwardPostResponse> response) {
                        super.onCustomSuccess(call, response);
                        // Location of the cached status media, built from the status folder and
                        // the status fileId.
                        File statusFile = new File(Utils.getStatusFolderPath() +"/"+statusMessage.fileId);
                        List<Message> messages = response.body().data.messages;
                            for (Message item: messages) {
                                item.status = 2;
                                updateMessageInRecent(item);
                                String filePath = null;
                                // Status type 2 maps to the video folder and 1 to the image
                                // folder; other types leave filePath null, so no copy is made.
                                if (statusMessage.type == 2) {
                                    filePath = Utils.getVideoFolderPath()+"/"+item.file.file.name;
                                } else if (statusMessage.type == 1) {
                                    filePath = Utils.getImageFolderPath()+"/"+item.file.file.name;
                                }

                                if (!TextUtils.isEmpty(filePath)) {
                                    File newFile = new File(filePath);
                                    // Copies only a non-empty existing source, and never over a
                                    // file already at the target, so forwarding twice does not
                                    // rewrite it.
                                    if (statusFile.exists() && statusFile.length() > 0 && !newFile.exists()) {
                                        Utils.copyFileAsync(statusFile, newFile, null);
                                    }
                                }
                            }
                        // Stored after the loop, so every message is saved with status 2.
                        MessageJsonDB.addMessagesList(messages, null);
                        }

                    @Override
                    public void onFailure(Call<StatusForwardPostResponse> call, Throwable t) {
                        super.onFailure(call, t);
                    }

                    @Override
                    public void onCustomFailed(Call<StatusForwardPostResponse> call, Response<StatusForwardPostResponse> response) {
                        super.onCustomFailed(call, response);

                    }
                });
    }


    //SEND MESSAGE WITH SOCKET - IF NOT CONNECTED FALLBACK TO API
    public void sendMessagesWithSocket(final List<Message> messages) {
        // When the socket is connected, each message is emitted separately as "sendMessage", with
        // no listener call and no database write here; otherwise all of them go in a single
        // forward request.
        if (SocketManager.getInstance().isEnterpriseSocketConnect()) {
            for (Message item: messages) {
                JSONObject jsonObject = EmitJsonCreator.createEmitSendMessage(item, gson);
                SocketManager.getInstance().emitEnterpriseMessage("sendMessage", jsonObject);
            }
        } else {
            sendMessagesWithApi(messages);
        }
    }

    /**
     * Single-message form of the same choice; an empty socket connection check sends this one
     * message through sendMessageWithApi instead.
     */
    public void sendMessageWithSocket(final Message message) {
        if (SocketManager.getInstance().isEnterpriseSocketConnect()) {
            JSONObject jsonObject = EmitJsonCreator.createEmitSendMessage(message, gson);
            SocketManager.getInstance().emitEnterpriseMessage("sendMessage", jsonObject);
        } else {
            sendMessageWithApi(message);
        }
    }
    //SEND MESSAGE WITH API IF SOCKET NOT CONNECTED
    private void sendMessageWithApi(final Message message) {

        final String textToSend = message.message;
        final int type = message.type;
        final String roomId = message.roomID;
        final SendMessageModel sendMessage = new SendMessageModel(roomId, textToSend, type, message.localID);
        if (message.file != null) {
            sendMessage.file = message.file;
        }
        if (message.location != null) {
            sendMessage.location = message.location;
        }
        if (message.attributes != null) {
            sendMessage.attributes = message.attributes;
        }

        sendMessage.localID = message.localID;

        RetrofitClient.message().sendMessage(sendMessage, NetworkUtils.getHeaders(context)).
                enqueue(new CustomResponse<GetMessageModel>(context, false, false) {
                    @Override
                    public void onNewToken() {
                        sendMessageWithApi(message);
                    }

                    @Override
                    public void onCustomSuccess(Call<GetMessageModel> call, Response<GetMessageModel> response) {
                        super.onCustomSuccess(call, response);
                        // The listener hears of success before onMessageSentFromApi gives the
                        // message its server id and status 2.
                        if (sendMessageListener != null) {
                            sendMessageListener.onSendMessageApiSuccess(message);
                        }
                        onMessageSentFromApi(message, response.body().data.message);
                        if (shouldFinishOnDone) {
                            finishActivity();
                        }
                    }

                    @Override
                    public void onCustomFailed(Call<GetMessageModel> call, Response<GetMessageModel> response) {
                        super.onCustomFailed(call, response);
                        // -2 marks the message as failed; it is saved under its room so it stays
                        // in the database in that state.
                        message.status = -2;
                        if (sendMessageListener != null) {
                            sendMessageListener.onSendMessageFailure(message);
                        }
                        MessageJsonDB.addMessage(roomId, message);
                        if (shouldFinishOnDone) {
                            finishActivity();
                        }
                    }

                    @Override
                    public void onFailure(Call<GetMessageModel> call, Throwable t) {
                        super.onFailure(call, t);
                        message.status = -2;
                        if (sendMessageListener != null) {
                            sendMessageListener.onSendMessageFailure(message);
                        }
                        MessageJsonDB.addMessage(roomId, message);
                        if (shouldFinishOnDone) {
                            finishActivity();
                        }
                    }
                });
    }

    /**
     * Batch form of sendMessageWithApi: all messages become SendMessageModels in a single forward
     * request. The reply's messages are then matched back to the local ones.
     */
    private void sendMessagesWithApi(final List<Message> messagesToForward) {
        List<SendMessageModel> options = new ArrayList<>();
        for (Message message : messagesToForward) {
            final String textToSend = message.message;
            final int type = message.type;
            final String roomId = message.roomID;
            final SendMessageModel sendMessage = new SendMessageModel(roomId, textToSend, type, message.localID);
            if (message.file != null) {
                sendMessage.file = message.file;
            }
            if (message.location != null) {
                sendMessage.location = message.location;
            }
            if (message.attributes != null) {
                sendMessage.attributes = message.attributes;
            }

            sendMessage.localID = message.localID;
            options.add(sendMessage);
        }

        ForwardMessagesPostModel forwardMessagesPostModel = new ForwardMessagesPostModel(options);
        RetrofitClient.message().forwardMessages(forwardMessagesPostModel, NetworkUtils.getHeaders(context)).
                enqueue(new CustomResponse<GetMessagesModel>(context, false, false) {
                    @Override
                    public void onNewToken() {
                        // Re-sends the entire batch, not only the messages that might have failed.
                        sendMessagesWithApi(messagesToForward);
                    }

                    @Override
                    public void onCustomSuccess(Call<GetMessagesModel> call, Response<GetMessagesModel> response) {
                        super.onCustomSuccess(call, response);

                        // A server message updates the first local message it equals, if any.
                        // Locals with no match keep their old state, but the listener still
                        // receives the whole list.
                        for (Message messageFromApi : response.body().data.messages) {
                            for (Message message : messagesToForward) {
                                if (messageFromApi.equals(message)) {
                                    onMessageSentFromApi(message, messageFromApi);
                                    break;
                                }
                            }
                        }
                        if (sendMessageListener != null) {
                            sendMessageListener.onSendMessagesApiSuccess(messagesToForward);
                        }
                        if (shouldFinishOnDone) {
                            finishActivity();
                        }
                    }

                    @Override
                    public void onCustomFailed(Call<GetMessagesModel> call, Response<GetMessagesModel> response) {
                        super.onCustomFailed(call, response);
                        // Every message in the batch is marked -2 and stored with a null room id;
                        // this handler does not tell partial from full failure.
                        for (Message message : messagesToForward) {
                            message.status = -2;
                            MessageJsonDB.addMessage(null, message);
                        }
                        if (sendMessageListener != null) {
                            sendMessageListener.onSendMessagesFailure(messagesToForward);
                        }
                        if (shouldFinishOnDone) {
                            finishActivity();
                        }
                    }

                    @Override
                    public void onFailure(Call<GetMessagesModel> call, Throwable t) {
                        super.onFailure(call, t);
                        for (Message message : messagesToForward) {
                            message.status = -2;
                            MessageJsonDB.addMessage(null, message);
                        }
                        if (sendMessageListener != null) {
                            sendMessageListener.onSendMessagesFailure(messagesToForward);
                        }
                        if (shouldFinishOnDone) {
                            finishActivity();
                        }
                    }
                });
    }

    //CALL ON RESPONSE FROM API
    private void onMessageSentFromApi(Message oldMessage, Message returnedMessage) {
        oldMessage.status = 2;
        oldMessage._id = returnedMessage._id;
        oldMessage.created = returnedMessage.created;
        oldMessage.timestampFormatted = "";
        // An upload progress holder, if present, is told the message is sent.
        if (oldMessage.progressHolder != null ) {
            oldMessage.progressHolder.uploadListenerForChanged.onSent();
        }

        // The broadcast and the recent update run only after the write returns the stored message,
        // so they use the database copy.
        MessageJsonDB.addMessage(oldMessage, new MessageJsonDB.OnReturnMessage() {
            @Override
            public void onGetMessage(Message message) {
                BackgroundSendingBroadcastReceiver.sendMessageUpdated(KamappApplication.getAppContext(), message);
                //update recent in db
                updateMessageInRecent(message);
            }
        });

    }


    /**
     * Updates the recent row for this message, then sends a local broadcast through the
     * application context, which does not depend on this helper's context.
     */
    private void updateMessageInRecent(Message message) {
        RecentJsonDB.updateRecentWithMessageModel(message, null);
        //REFRESH RECENT
        LocalBroadcastManager.getInstance(KamappApplication.getAppContext()).
                sendBroadcast(new Intent("REFRESH_RECENT_FROM_DB"));
    }



    /**
     * Must be called before a send to take effect, and only API sends read it.
     */
    public void setShouldFinishOnDone(boolean shouldFinishOnDone) {
        this.shouldFinishOnDone = shouldFinishOnDone;
    }

    /**
     * Does nothing for a non-Activity context, such as the application context.
     */
    public void finishActivity() {
        if (context instanceof Activity) {
            ((Activity)context).finish();
        }
    }

    /**
     * Callbacks for the outcome of API sends; onSendMessageSocketSuccess and
     * onSendMessagesSocketSuccess are never called by MessageHelper.
     */
    public interface OnSendMessageListener {
        void onSendMessageSocketSuccess(Message message);
        void onSendMessageApiSuccess(Message message);
        void onSendMessagesSocketSuccess(List<Message> message);
        void onSendMessagesApiSuccess(List<Message> message);

        ///CALL FAILURE
        void onSendMessageFailure(Message messageFailed);
        /**
         * Receives the full batch, each message already marked -2 and stored.
         */
        void onSendMessagesFailure(List<Message> messagesFailed);

    }


}
