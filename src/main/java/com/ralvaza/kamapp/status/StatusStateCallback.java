/*
 * Adapter whose StatusStateListener methods all do nothing, so subclasses such as the callback in
 * StatusSenderActivity override only the events they need.
 */
package com.ralvaza.kamapp.status;

import com.ralvaza.kamapp.status.models.Status;

public abstract class StatusStateCallback implements StatusStateBroadcastReceiver.StatusStateListener {
    @Override
    public void onStatusUpdated(Status status) {

    }

    @Override
    public void onStatusSendingSuccess(Status status) {

    }

    @Override
    public void onStatusSendingFailed(Status status) {

    }

    @Override
    public void onStatusRefresh() {

    }

    @Override
    public void onStatusRemoved(String statusId) {

    }
}
