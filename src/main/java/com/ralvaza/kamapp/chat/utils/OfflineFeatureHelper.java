/*
 * Resends messages stored as undelivered, one at a time, through a Retrofit client built for the
 * run. A message that has a local path but no server file is uploaded first. A shared-preferences
 * flag plus timestamp works as a lock: a new run is refused while the flag is set and the
 * timestamp is less than ten minutes old, and each step refreshes the timestamp.
 * sendMessagesWithApi walks the list through its own callbacks, dropping the head after each
 * success or failure and broadcasting start, progress, sent and not-sent intents per message. When
 * it reaches an empty list it clears the flag, and it sends a final intent when the run came from
 * the connectivity path.
 */
package com.ralvaza.kamapp.chat.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.CustomResponse;
import com.ralvaza.kamapp.api.retrofit.interfaces.MessageRetroApiInterface;
import com.ralvaza.kamapp.database.tables.MessageJsonDB;
import com.ralvaza.kamapp.models.GetMessageModel;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.models.UploadFileResult;
import com.ralvaza.kamapp.models.post_models.SendMessageModel;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import timber.log.Timber;

public class OfflineFeatureHelper {

    /**
     * With calledFromConnectivity false the method checks the active network itself and stops when
     * offline; with true that check is skipped.
     */
    public void sendUndeliveredMessages(Context context, final boolean calledFromConnectivity) {
        if (!calledFromConnectivity) {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null network, one not available, or one not connected all stop the run before the
            // lock is touched.
            if (cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isAvailable() || !cm.getActiveNetworkInfo().isConnected()) {
                Timber.i("NOT CONNECTED FOR RESENDING");
                return;
            } else {
                Timber.i("CONNECTED FOR RESENDING");
            }
        }
        if (KamappApplication.getEnterpriseSharedPreferences().getCustomBoolean("START_OFFLINE_FEATURE_BOOLEAN")) {
            long date = KamappApplication.getEnterpriseSharedPreferences().getCustomLong("START_OFFLINE_FEATURE_LONG");
            // a previous run started less than 10 minutes ago is considered still in progress
            if ((date + (1000 * 60 * 10)) > System.currentTimeMillis()) {
                Timber.i("SENDING IN PROGRESS: %s", Utils.generateDate("d.M.yyyy. HH:mm:ss", date));
                return;
            }
        }
        // Flag and timestamp are set before the database read, so a second call arriving meanwhile
        // returns early. A read with nothing pending clears the flag again.
        KamappApplication.getEnterpriseSharedPreferences().setCustomBoolean("START_OFFLINE_FEATURE_BOOLEAN", true);
        KamappApplication.getEnterpriseSharedPreferences().setCustomLong("START_OFFLINE_FEATURE_LONG", System.currentTimeMillis());
        MessageJsonDB.getUnDeliveredMessagesAsync(new MessageJsonDB.OnDatabaseFinish() {
            @Override
            public void onGetMessages(final ArrayList<Message> messages) {
                // Status -1 and type 7 messages are filtered out. If all are removed, the empty
                // list still reaches sendMessagesWithApi, which clears the flag.
                if (messages.size() > 0) {
                    List<Message> messagesForRetrofit = new ArrayList<>();
                    for (Message message : messages) {
                        if (message.status != -1) {
                            if (message.type != 7) {
                                messagesForRetrofit.add(message);
                            }
                        }
                    }

                    // The client is built once per run from the current base URL, with the scalars
                    // converter registered before the Gson one.
                    Retrofit client = new Retrofit.Builder()
                            .baseUrl(UserSingleton.getInstance().getBaseUrl())
                            .addConverterFactory(ScalarsConverterFactory.create())
                            .addConverterFactory(GsonConverterFactory.create())
                            .build();
                    sendMessagesWithApi(messagesForRetrofit, client, context, calledFromConnectivity);



                } else {
                    KamappApplication.getEnterpriseSharedPreferences().setCustomBoolean("START_OFFLINE_FEATURE_BOOLEAN", false);
                }
            }
        });


    }
    /**
     * Sends only the head of the list. The next call happens from that send's callback, so at most
     * one request from a run is in flight, and the list is shrunk as it goes.
     */
    private void sendMessagesWithApi(final List<Message> messages, final Retrofit client, final Context context,
                                     final boolean fromConnectivity) {

        // The flag is cleared here when the queue is empty. The broadcast fires only for runs
        // started from the connectivity path.
        if (messages.size() == 0) {
            KamappApplication.getEnterpriseSharedPreferences().setCustomBoolean("START_OFFLINE_FEATURE_BOOLEAN", false);

            if (fromConnectivity) {
                Timber.w("ALL MESSAGES PENDING");
                LocalBroadcastManager.getInstance(context).
                        sendBroadcast(new Intent("UNDELIVERED_MESSAGES_SENT_FROM_CONNECTIVITY_RECEIVER"));
            }
            return;
        }

        // Refreshed on each step, so the ten-minute window counts from the last message handled,
        // not from the start of a long run.
        KamappApplication.getEnterpriseSharedPreferences().setCustomLong("START_OFFLINE_FEATURE_LONG", System.currentTimeMillis());

        // Only the head is taken; the callbacks remove it from the same list before recursing.
        final Message message = messages.get(0);
        LocalBroadcastManager.getInstance(context).
                sendBroadcast(new Intent("UNDELIVERED_MESSAGE_START_SENDING_FROM_CONNECTIVITY_RECEIVER")
                        .putExtra("MESSAGE_MODEL", message));


        final String textToSend = message.message;
        final int type = message.type;
        final String roomId = message.roomID;
        // Uses the client built for this run rather than a shared one.
        MessageRetroApiInterface messageApi = client.create(MessageRetroApiInterface.class);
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


        // local file not uploaded yet: upload it first, then resend
        if (!TextUtils.isEmpty(message.localPath) && message.file == null) {
            // Upload type codes: 4 for an image path, 2 for video, 1 for audio, 3 for anything
            // else.
            int uploadType = 3;
            if (Utils.isPathImage(message.localPath)) {
                uploadType = 4;
            } else if (Utils.isPathVideo(message.localPath)) {
                uploadType = 2;
            } else if (Utils.isPathAudio(message.localPath)) {
                uploadType = 1;
            }


            // Returns so the message is not sent without its file; upload success sets
            // message.file, and on re-entry this branch is skipped.
            firstUploadFile(message, messages, client, context, uploadType, fromConnectivity);
            return;
        }

        messageApi.sendMessage(sendMessage, NetworkUtils.getHeaders(context)).
                enqueue(new CustomResponse<GetMessageModel>(KamappApplication.getAppContext(), false, false) {
                    @Override
                    public void onNewToken() {
                        sendMessagesWithApi(messages, client, context, fromConnectivity);
                    }

                    @Override
                    public void onCustomSuccess(Call<GetMessageModel> call, Response<GetMessageModel> response) {
                        super.onCustomSuccess(call, response);
                        Timber.i("MESSAGE PENDING => %s", message.getDecryptedMessage());
                        // The server id and created time are copied and status set to 2. The next
                        // message starts only after this database write finishes.
                        message.created = response.body().data.message.created;
                        message._id = response.body().data.message._id;
                        message.status = 2;
                        MessageJsonDB.addMessage(message.roomID, message, new MessageJsonDB.OnDatabaseFinish() {
                            @Override
                            public void onGetMessages(ArrayList<Message> messagesRemaining) {
                                LocalBroadcastManager.getInstance(context).
                                        sendBroadcast(new Intent("UNDELIVERED_MESSAGE_SENT_FROM_CONNECTIVITY_RECEIVER")
                                                .putExtra("MESSAGE_MODEL", message));

                                // Continues with the in-memory list, dropping its first entry as
                                // the message just sent.
                                messages.remove(0);
                                sendMessagesWithApi(messages, client, context, fromConnectivity);

                            }
                        });
                    }

                    @Override
                    public void onCustomFailed(Call<GetMessageModel> call, Response<GetMessageModel> response) {
                        // The head is dropped without changing its stored record, so it remains
                        // undelivered in the database for a later run.
                        super.onCustomFailed(call, response);
                        LocalBroadcastManager.getInstance(context).
                                sendBroadcast(new Intent("UNDELIVERED_MESSAGE_NOT_SENT_FROM_CONNECTIVITY_RECEIVER")
                                        .putExtra("MESSAGE_MODEL", message));
                        // Guards the remove, then recurses so an empty list still ends the run and
                        // clears the flag.
                        if (messages.size() > 0) {
                            messages.remove(0);
                        }
                        sendMessagesWithApi(messages, client, context, fromConnectivity);
                    }


                    @Override
                    public void onFailure(Call<GetMessageModel> call, Throwable t) {
                        // A network-level failure is handled like a rejected response: a not-sent
                        // broadcast, the head dropped, then the next message.
                        super.onFailure(call, t);

                        LocalBroadcastManager.getInstance(context).
                                sendBroadcast(new Intent("UNDELIVERED_MESSAGE_NOT_SENT_FROM_CONNECTIVITY_RECEIVER")
                                        .putExtra("MESSAGE_MODEL", message));

                        if (messages.size() > 0) {
                            messages.remove(0);
                        }
                        sendMessagesWithApi(messages, client, context, fromConnectivity);
                    }
                });
    }

    /**
     * Uploads the message's local file through ChatHelper and relays upload progress as
     * broadcasts. On success it stores the returned file on the message and re-enters
     * sendMessagesWithApi with the same list. On error it drops the head and moves on.
     */
    private void firstUploadFile(final Message messageEntity,
                                 final List<Message> messages,
                                 final Retrofit client,
                                 final Context context,
                                 final int fileType, final boolean fromConnectivity) {

        ChatHelper.uploadFile(messageEntity.localPath, fileType, new ChatHelper.ResponseUploadWithProgress() {

            @Override
            public void onResponseWithData(UploadFileResult fileResponse) {
                Timber.e("UPLOAD SUCCESS %s", fileType);
                // The message is the list head, so setting its file makes the re-entered call send
                // it instead of uploading again.
                messageEntity.file = fileResponse.data;
                sendMessagesWithApi(messages, client, context, fromConnectivity);
            }

            @Override
            public void onResponseError(String errorMessage) {
                Timber.e("UPLOAD FAILED");

                LocalBroadcastManager.getInstance(context).
                        sendBroadcast(new Intent("UNDELIVERED_MESSAGE_NOT_SENT_FROM_CONNECTIVITY_RECEIVER")
                                .putExtra("MESSAGE_MODEL", messageEntity));

                // A failed upload skips the message like a failed send, leaving its stored record
                // as it was.
                if (messages != null && messages.size() > 0) {
                    messages.remove(0);
                }
                sendMessagesWithApi(messages, client, context, fromConnectivity);
            }

            @Override
            public void onProgress(int progress) {
                // Each progress value is broadcast with the message so listeners can show it
                // against that message.
                LocalBroadcastManager.getInstance(context).
                        sendBroadcast(new Intent("UNDELIVERED_MESSAGE_PROGRESS_FROM_CONNECTIVITY_RECEIVER")
                                .putExtra("MESSAGE_MODEL", messageEntity).putExtra("PROGRESS", progress));



            }
        }, context);
    }
}
