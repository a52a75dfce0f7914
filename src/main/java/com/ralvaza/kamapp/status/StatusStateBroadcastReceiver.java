/*
 * Carries status upload events within the app through LocalBroadcastManager. Each static send
 * method builds an intent with one shared action string and a StatusStateBroadcastType extra. It
 * also attaches either a Status parcel under STATUS or an id under STATUS_ID. onReceive reads
 * these back and calls the matching StatusStateListener method. Only receivers registered with
 * LocalBroadcastManager in this process get the events.
 */
package com.ralvaza.kamapp.status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvaza.kamapp.status.models.Status;

public class StatusStateBroadcastReceiver extends BroadcastReceiver {
    /**
     * Used both as the action of every sent intent and as the filter subscribers register with.
     */
    public static final String STATUS_STATE_BROADCAST_INTENT = "com.ralvaza.kamapp.StatusStateBroadcast";
    public static final String STATUS_STATE_BROADCAST_TYPE = "StatusStateBroadcastType";
    /**
     * If this is null, every broadcast is ignored.
     */
    private StatusStateListener listener;

    public StatusStateBroadcastReceiver(StatusStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action check guards against registration with a broader filter; with no listener
        // there is nothing to call.
        if (intent.getAction() == null || !intent.getAction().equals(STATUS_STATE_BROADCAST_INTENT) || listener == null) {
            return;
        }

        // The type extra selects the callback. The keys STATUS and STATUS_ID must match those used
        // by the send methods below.
        StatusStateBroadcastType statusStateBroadcastType = (StatusStateBroadcastType) intent.getSerializableExtra(STATUS_STATE_BROADCAST_TYPE);
        Status status = intent.getParcelableExtra("STATUS");
        String statusId = intent.getStringExtra("STATUS_ID");

        switch (statusStateBroadcastType) {
            case STATUS_SENDING_UPDATED: {
                // Status events that arrive without a parcel are dropped rather than passing null
                // to the listener.
                if (status != null) {
                    listener.onStatusUpdated(status);
                }

                break;
            }
            case STATUS_SENDING_SUCCESS: {
                if (status != null) {
                    listener.onStatusSendingSuccess(status);
                }

                break;
            }
            case STATUS_SENDING_FAILED: {
                if (status != null) {
                    listener.onStatusSendingFailed(status);
                }

                break;
            }
            case STATUS_REFRESH: {
                // Refresh carries no payload, so it is always forwarded.
                listener.onStatusRefresh();

                break;
            }
            case STATUS_REMOVED: {
                // isEmpty treats both a null id and an empty id as missing, so neither reaches the
                // listener.
                if (!TextUtils.isEmpty(statusId)) {
                    listener.onStatusRemoved(statusId);
                }

                break;
            }
        }
    }

    /**
     * Only the id is attached, so receivers see status as null and act on STATUS_ID.
     */
    public static void sendStatusRemoved(Context context, String statusId) {
        Intent intent = new Intent(STATUS_STATE_BROADCAST_INTENT);
        intent.putExtra(STATUS_STATE_BROADCAST_TYPE, StatusStateBroadcastType.STATUS_REMOVED);
        intent.putExtra("STATUS_ID", statusId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendStatusUpdated(Context context, Status status) {
        Intent intent = new Intent(STATUS_STATE_BROADCAST_INTENT);
        intent.putExtra(STATUS_STATE_BROADCAST_TYPE, StatusStateBroadcastType.STATUS_SENDING_UPDATED);
        intent.putExtra("STATUS", status);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendStatusSendingSuccess(Context context, Status status) {
        Intent intent = new Intent(STATUS_STATE_BROADCAST_INTENT);
        intent.putExtra(STATUS_STATE_BROADCAST_TYPE, StatusStateBroadcastType.STATUS_SENDING_SUCCESS);
        intent.putExtra("STATUS", status);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendStatusSendingFailed(Context context, Status status) {
        Intent intent = new Intent(STATUS_STATE_BROADCAST_INTENT);
        intent.putExtra(STATUS_STATE_BROADCAST_TYPE, StatusStateBroadcastType.STATUS_SENDING_FAILED);
        intent.putExtra("STATUS", status);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Sends only the type, telling listeners to reload without naming a status.
     */
    public static void sendStatusRefresh(Context context) {
        Intent intent = new Intent(STATUS_STATE_BROADCAST_INTENT);
        intent.putExtra(STATUS_STATE_BROADCAST_TYPE, StatusStateBroadcastType.STATUS_REFRESH);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public interface StatusStateListener {
        void onStatusUpdated(Status status);

        void onStatusSendingSuccess(Status status);

        void onStatusSendingFailed(Status status);

        void onStatusRefresh();

        void onStatusRemoved(String statusId);
    }

    /**
     * Each constant is handled by one case in onReceive; a constant added without a case is
     * silently ignored.
     */
    public enum StatusStateBroadcastType {
        STATUS_SENDING_UPDATED,
        STATUS_SENDING_SUCCESS,
        STATUS_SENDING_FAILED,
        STATUS_REFRESH,
        STATUS_REMOVED,
    }
}
