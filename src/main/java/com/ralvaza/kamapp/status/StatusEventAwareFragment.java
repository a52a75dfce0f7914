/*
 * Base fragment that forwards status broadcasts to overridable hooks. Its receiver relays each
 * StatusStateCallback event to the matching protected method, which does nothing until a subclass
 * overrides it. The receiver is registered with LocalBroadcastManager in onResume and unregistered
 * in onPause, so subclasses get events only while the fragment is resumed, and events sent while
 * it is paused are not delivered.
 */
package com.ralvaza.kamapp.status;

import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvaza.kamapp.base.TimerAwareBaseFragment;
import com.ralvaza.kamapp.status.models.Status;

public abstract class StatusEventAwareFragment extends TimerAwareBaseFragment {

    /**
     * Each callback runs the base StatusStateCallback behaviour first, then the fragment's hook.
     */
    private StatusStateBroadcastReceiver statusStateBroadcastReceiver = new StatusStateBroadcastReceiver(new StatusStateCallback() {
        @Override
        public void onStatusUpdated(Status status) {
            super.onStatusUpdated(status);
            statusUpdated(status);
        }

        @Override
        public void onStatusSendingSuccess(Status status) {
            super.onStatusSendingSuccess(status);
            statusSendingSuccess(status);
        }

        @Override
        public void onStatusSendingFailed(Status status) {
            super.onStatusSendingFailed(status);
            statusSendingFailed(status);
        }

        @Override
        public void onStatusRemoved(String statusId) {
            super.onStatusRemoved(statusId);
            statusRemoved(statusId);
        }

        @Override
        public void onStatusRefresh() {
            super.onStatusRefresh();
            statusRefresh();
        }
    });

    @Override
    public void onResume() {
        super.onResume();

        // Only broadcasts sent with this exact action string reach the receiver; senders must use
        // the same action.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusStateBroadcastReceiver, new IntentFilter("com.ralvaza.kamapp.StatusStateBroadcast"));
    }

    @Override
    public void onPause() {
        // Unregisters before super.onPause so no event reaches the hooks once the fragment starts
        // pausing.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusStateBroadcastReceiver);

        super.onPause();
    }

    protected void statusUpdated(Status status) {
    }

    protected void statusSendingSuccess(Status status) {
    }

    protected void statusSendingFailed(Status status) {
    }

    protected void statusRemoved(String statusId) {
    }

    protected void statusRefresh() {
    }
}
