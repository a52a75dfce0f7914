/*
 * Builds a call-log entry from a call's outcome, stores it and signals the UI to refresh, and
 * opens outgoing calls through CallActivity. Each public save method fixes a status code and
 * whether the local user started the call, then hands off to saveCall. A call with status 6 also
 * becomes a chat message, which updates the recent-chats list before its own refresh broadcast.
 */
package com.ralvaza.kamapp.utils;

import android.app.Activity;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.api.BackgroundSendingBroadcastReceiver;
import com.ralvaza.kamapp.call.webrtc.apprtc.CallActivity;
import com.ralvaza.kamapp.database.tables.CallLogJsonDB;
import com.ralvaza.kamapp.database.tables.MessageJsonDB;
import com.ralvaza.kamapp.database.tables.RecentJsonDB;
import com.ralvaza.kamapp.models.CallLogModel;
import com.ralvaza.kamapp.models.ChatsModel;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.models.UserModel;

import java.util.List;

public class UtilsCalls {

    // call type: 2 for video, 1 for audio

    public static void saveIncomingRejected(boolean isVideo, long timeOfCall, UserModel withUser) {
        // Status 4 is also used by saveOutgoingUserRejected; only the byMe flag, false here, tells
        // the two apart.
        saveCall(4, false, timeOfCall, withUser, 0, isVideo ? 2 : 1);
    }

    public static void saveIncomingCanceled(boolean isVideo, long timeOfCall, UserModel withUser) {
        saveCall(6, false, timeOfCall, withUser, 0, isVideo ? 2 : 1);
    }

    public static void saveOutgoingCancelCall(boolean isVideo, long timeOfCall, UserModel withUser) {
        saveCall(3, true, timeOfCall, withUser, 0, isVideo ? 2 : 1);
    }

    public static void saveOutgoingUserBusy(boolean isVideo, long timeOfCall, UserModel withUser) {
        saveCall(2, true, timeOfCall, withUser, 0, isVideo ? 2 : 1);
    }

    public static void saveOutgoingUserUnreachable(boolean isVideo, long timeOfCall, UserModel withUser) {
        saveCall(7, true, timeOfCall, withUser, 0, isVideo ? 2 : 1);
    }

    public static void saveOutgoingUserRejected(boolean isVideo, long timeOfCall, UserModel withUser) {
        saveCall(4, true, timeOfCall, withUser, 0, isVideo ? 2 : 1);
    }

    /**
     * Only the two success methods pass a real duration; every other outcome logs 0.
     */
    public static void saveOutgoingSuccessCall(boolean isVideo, long timeOfCall, UserModel withUser, long callDuration) {
        saveCall(1, true, timeOfCall, withUser, callDuration, isVideo ? 2 : 1);
    }

    public static void saveIncomingSuccessCall(boolean isVideo, long timeOfCall, UserModel withUser, long callDuration) {
        saveCall(1, false, timeOfCall, withUser, callDuration, isVideo ? 2 : 1);
    }

    private static void saveCall(
            int callStatus,
            boolean byMe,
            long timeOfCall,
            UserModel callingUser,
            long callDuration,
            int callType
    ) {
        // A zero timeOfCall is replaced with the current time, which then also serves as the
        // entry's _id below.
        if (timeOfCall == 0) {
            timeOfCall = System.currentTimeMillis();
        }

        CallLogModel callLogModel = new CallLogModel();
        callLogModel.timeOfCall = timeOfCall;
        callLogModel.callDuration = callDuration;
        callLogModel.isMeInitiator = byMe;
        callLogModel.callStatus = callStatus;
        callLogModel.targetUser = callingUser;
        callLogModel.callType = callType;
        callLogModel._id = String.valueOf(timeOfCall);
        // an incoming call cancelled by the caller counts as a new missed call
        callLogModel.isNewMissedCall = callStatus == 6;

        if (callLogModel.isNewMissedCall) {
            Message message = new Message();
            message.createCallMessage(callLogModel);

            // The recent-chats update and the local-message notice run only inside this callback,
            // so they work with the stored message bMessage.
            MessageJsonDB.addMessage(message, new MessageJsonDB.OnReturnMessage() {
                @Override
                public void onGetMessage(Message bMessage) {
                    RecentJsonDB.updateRecentWithMessageModel(bMessage, new RecentJsonDB.OnDatabaseFinish() {
                        @Override
                        public void onAllGetRecent(List<ChatsModel> chatsModelList) {
                            // LocalBroadcastManager delivers only to receivers in this app process
                            // registered for that action.
                            LocalBroadcastManager
                                    .getInstance(KamappApplication.getAppContext())
                                    .sendBroadcast(new Intent("REFRESH_RECENT_FROM_DB"));
                        }
                    });
                    BackgroundSendingBroadcastReceiver
                            .sendLocalMessageAdded(KamappApplication.getAppContext(), bMessage);
                }
            });
        }

        // Runs for every outcome, missed or not; the REFRESH_CALL_LOGS broadcast is sent from the
        // database callback.
        CallLogJsonDB.addCallLog(callLogModel, new CallLogJsonDB.OnDatabaseFinish() {
            @Override
            public void onGetCallLogs(List<CallLogModel> callLogModelList) {
                LocalBroadcastManager
                        .getInstance(KamappApplication.getAppContext())
                        .sendBroadcast(new Intent("REFRESH_CALL_LOGS"));
            }
        });
    }

    /**
     * Plain delegate to CallActivity.startOutgoingCall; no call-log entry is written here.
     */
    public static void startOutgoingCall(Activity activity, UserModel user, boolean isVideoCall) {
        CallActivity.startOutgoingCall(
                activity,
                user,
                isVideoCall
        );
    }
}
