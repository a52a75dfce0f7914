/*
 * Handles taps on notification action buttons sent as NOTIFICATION_ACTION_BROADCAST, reading an
 * action code and call details from the intent extras. Answer, decline, hang-up and resume each
 * open CallActivity and forward the action code in NOTIFICATION_ACTION_TYPE. Decline and hang-up
 * also cancel their notification, emit a socket event and store a call-history entry. Call-back
 * reconnects the socket and waits for a local "SOCKET_CONNECT" broadcast before starting the
 * outgoing call. Every handled action ends by asking the system to close open system dialogs,
 * which collapses the notification shade.
 */
package com.ralvaza.kamapp.notifications;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvaza.kamapp.call.EmitCallJsonCreator;
import com.ralvaza.kamapp.call.webrtc.apprtc.CallActivity;
import com.ralvaza.kamapp.chat.ChatActivity;
import com.ralvaza.kamapp.managers.socket.SocketManager;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.utils.UtilsCalls;

import org.json.JSONObject;

public class NotificationActionReceiver extends BroadcastReceiver {


    /**
     * Action string this receiver accepts; intents with any other action, or none, are ignored.
     */
    public static final String NOTIFICATION_ACTION_BROADCAST = "com.ralvaza.kamapp.NOTIFICATION_ACTION";
    /**
     * Extra key holding one of the codes below; the same key is reused on the intents sent to
     * CallActivity.
     */
    public static final String NOTIFICATION_ACTION_TYPE = "NOTIFICATION_ACTION_TYPE";

    /**
     * Action codes carried in NOTIFICATION_ACTION_TYPE. An intent without that extra reads as 0,
     * which matches no case, so nothing happens.
     */
    public static final int NOTIFICATION_CALL_BACK = 111;
    public static final int NOTIFICATION_REPLY = 112;
    public static final int NOTIFICATION_ANSWER = 113;
    public static final int NOTIFICATION_DECLINE = 114;
    public static final int NOTIFICATION_HANG_UP = 115;
    public static final int NOTIFICATION_RESUME_CALL_SCREEN = 116;

    @Override
    public void onReceive(Context context, Intent intent) {

        // The null check comes first so a broadcast without an action does not throw on equals.
        if (intent.getAction() != null && intent.getAction().equals(NOTIFICATION_ACTION_BROADCAST)) {
            int action = intent.getIntExtra(NOTIFICATION_ACTION_TYPE, 0);
            boolean isVideoCall = intent.getBooleanExtra("IS_VIDEO", false);
            boolean fromPush = intent.getBooleanExtra("FROM_PUSH", false);
            UserModel userModel = intent.getParcelableExtra("USER");
            // A missing TIME_CREATED extra reads as -1 and is passed on unchanged to the
            // call-history helpers.
            long timeCreated = intent.getLongExtra("TIME_CREATED", -1);

            // The manager can be null, so each cancel below is guarded.
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            switch (action) {

                case NOTIFICATION_CALL_BACK:
                    // The outgoing call starts later, from onCallBack's socket receiver, but the
                    // notification is dismissed right away.
                    onCallBack(context, userModel, isVideoCall);
                    if (manager != null) {
                        // Cancels by tag and id, with the user's _id as the tag, so only this
                        // user's notification with id 93 is removed.
                        manager.cancel(userModel._id, 93);
                    }
                    // Collapses the notification shade so the screen just opened is visible.
                    context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    break;
                case NOTIFICATION_REPLY:
                    // Opens the chat with this user. Reply and call-back both cancel id 93 under
                    // the same tag, so either action removes the same entry.
                    ChatActivity.startChatActivityWithTargetUser(context, userModel, null, null, false, true, null);
                    if (manager != null) {
                        manager.cancel(userModel._id, 93);
                    }
                    context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    break;
                case NOTIFICATION_ANSWER:
                    Intent callIntent = new Intent(context, CallActivity.class);
                    // NEW_TASK is required to start an activity from a receiver context. CLEAR_TOP
                    // brings an existing CallActivity to the front and drops activities above it
                    // instead of stacking another one.
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    callIntent.putExtra(NOTIFICATION_ACTION_TYPE, NOTIFICATION_ANSWER);
                    callIntent.putExtra("USER", userModel);
                    callIntent.putExtra("IS_VIDEO", isVideoCall);
                    callIntent.putExtra("FROM_PUSH", fromPush);
                    callIntent.putExtra("IS_INCOMING", true);
                    context.startActivity(callIntent);
                    if (manager != null) {
                        // Answer and decline both cancel id 91 under this user's tag, so either
                        // action removes the same notification.
                        manager.cancel(userModel._id, 91);
                    }
                    context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    break;
                case NOTIFICATION_DECLINE:
                    Intent callRejectIntent = new Intent(context, CallActivity.class);
                    callRejectIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    callRejectIntent.putExtra(NOTIFICATION_ACTION_TYPE, NOTIFICATION_DECLINE);
                    callRejectIntent.putExtra("USER", userModel);
                    context.startActivity(callRejectIntent);
                    // Runs after CallActivity has been started. It cancels the notification, emits
                    // "call_reject" on the socket and saves a rejected incoming call.
                    sendRejectCall(manager, userModel, isVideoCall, timeCreated);
                    context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    break;
                case NOTIFICATION_HANG_UP:
                    Intent callCancelIntent = new Intent(context, CallActivity.class);
                    callCancelIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    callCancelIntent.putExtra(NOTIFICATION_ACTION_TYPE, NOTIFICATION_HANG_UP);
                    callCancelIntent.putExtra("USER", userModel);
                    context.startActivity(callCancelIntent);
                    // Same sequence as decline, but through sendCallCancel.
                    sendCallCancel(manager, userModel, isVideoCall, timeCreated);
                    context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    break;
                case NOTIFICATION_RESUME_CALL_SCREEN:
                    Intent resumeCallScreenIntent = new Intent(context, CallActivity.class);
                    resumeCallScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    resumeCallScreenIntent.putExtra(NOTIFICATION_ACTION_TYPE, NOTIFICATION_RESUME_CALL_SCREEN);
                    // Only the action code is sent, with no user or call flags, and no
                    // notification is cancelled.
                    context.startActivity(resumeCallScreenIntent);
                    context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    break;
            }
        }
    }

    /**
     * Initialises the socket and asks it to reconnect, then registers a receiver so that the call
     * starts only after a "SOCKET_CONNECT" broadcast arrives.
     */
    private void onCallBack(final Context receiverContext, final UserModel userModel, final boolean isVideoCall) {

        SocketManager.getInstance().initSocketManager();
        SocketManager.getInstance().tryToReconnectToEnterprise();

        // start the outgoing call once the socket has connected
        BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Unregisters itself on the first broadcast, so a later reconnect does not start a
                // second call. It uses receiverContext because that is the context it was
                // registered with.
                LocalBroadcastManager.getInstance(receiverContext).unregisterReceiver(this);
                CallActivity.startOutgoingCallFromPush(context, userModel, isVideoCall);
            }
        };

        // Registered only on the LocalBroadcastManager, so only in-app "SOCKET_CONNECT" broadcasts
        // reach it.
        LocalBroadcastManager.getInstance(receiverContext).registerReceiver(connectionReceiver, new IntentFilter("SOCKET_CONNECT"));
    }

    private void sendRejectCall(NotificationManager manager, UserModel userModel, boolean isVideoCall, long timeCreated) {

        if (manager != null) {
            manager.cancel(userModel._id, 91);
        }
        // The payload is built from the caller's _id and the fixed value 3.
        JSONObject json = EmitCallJsonCreator.createEmitCallRejectedMessage(userModel._id, 3);
        SocketManager.getInstance().emitEnterpriseMessage("call_reject", json);
        // Stores a rejected incoming call with timeCreated, which is -1 when the notification
        // intent carried none.
        UtilsCalls.saveIncomingRejected(isVideoCall, timeCreated, userModel);
    }

    /**
     * Counterpart of sendRejectCall for hanging up. It cancels id 92 under the user's tag, emits
     * "call_cancel" and stores an outgoing cancelled-call entry.
     */
    private void sendCallCancel(NotificationManager manager, UserModel userModel, boolean isVideoCall, long timeCreated) {

        if (manager != null) {
            manager.cancel(userModel._id, 92);
        }
        JSONObject json = EmitCallJsonCreator.createEmitCallCancelMessage(userModel._id);
        SocketManager.getInstance().emitEnterpriseMessage("call_cancel", json);
        UtilsCalls.saveOutgoingCancelCall(isVideoCall, timeCreated, userModel);
    }
}
