package com.ralvaza.kamapp.api;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvaza.kamapp.models.Message;

import java.util.ArrayList;

/**
 * Tells open screens about messages that changed outside them (sent, acknowledged, delivered,
 * seen, deleted, or added locally). Local broadcasts: MESSAGE_UPDATED with the list in
 * EXTRA_MESSAGES (the chat list reloads on it), LOCAL_MESSAGE_ADDED with one message in
 * EXTRA_MESSAGE.
 */
public class BackgroundSendingBroadcastReceiver {

    public static final String ACTION_MESSAGE_UPDATED = "MESSAGE_UPDATED";
    public static final String ACTION_LOCAL_MESSAGE_ADDED = "LOCAL_MESSAGE_ADDED";
    public static final String EXTRA_MESSAGES = "MESSAGES";
    public static final String EXTRA_MESSAGE = "MESSAGE";

    public static void sendLocalMessageAdded(Context context, Message message) {
        Intent intent = new Intent(ACTION_LOCAL_MESSAGE_ADDED);
        intent.putExtra(EXTRA_MESSAGE, message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendMessageUpdated(Context context, Message message) {
        ArrayList<Message> messages = new ArrayList<>();
        messages.add(message);
        sendMessagesUpdated(context, messages);
    }

    public static void sendMessagesUpdated(Context context, ArrayList<Message> messages) {
        Intent intent = new Intent(ACTION_MESSAGE_UPDATED);
        intent.putParcelableArrayListExtra(EXTRA_MESSAGES, messages);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
