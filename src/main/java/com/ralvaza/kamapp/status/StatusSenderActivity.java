/*
 * Base activity for screens that follow status uploads. It binds to StatusUploadService between
 * onStart and onStop and exposes the service through uploadService once connected. It receives
 * local status broadcasts only between onResume and onPause. Both the service connection and the
 * broadcasts are forwarded to empty protected hooks that subclasses override.
 */
package com.ralvaza.kamapp.status;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvaza.kamapp.base.KeyboardAwareActivity;
import com.ralvaza.kamapp.status.models.Status;

public abstract class StatusSenderActivity extends KeyboardAwareActivity {
    /**
     * Forwards each broadcast event to the matching hook below. Removal events fall through to
     * StatusStateCallback's empty default, since no hook is wired for them.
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
        public void onStatusRefresh() {
            super.onStatusRefresh();

            statusRefresh();
        }
    });
    /**
     * Null until onServiceConnected runs and null again after a disconnect, so subclasses should
     * check it or wait for statusUploadServiceConnected().
     */
    protected StatusUploadService uploadService = null;

    private final ServiceConnection uploadServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            StatusUploadService.MyBinder binder = (StatusUploadService.MyBinder) service;
            uploadService = binder.getService();
            uploadServiceBound = true;

            statusUploadServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            uploadService = null;
            uploadServiceBound = false;

            statusUploadServiceDisconnected();
        }
    };

    private boolean uploadServiceBound = false;

    /**
     * True when bindService accepted the request. onStop unbinds only in that case, because
     * unbinding a connection that was never bound throws IllegalArgumentException.
     */
    private boolean uploadServiceBindRequested = false;

    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = new Intent(this, StatusUploadService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running; the connection
        // callback arrives later, not during this call.
        uploadServiceBindRequested = bindService(intent, uploadServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // The bind request is released whether or not onServiceConnected has run yet, and also
        // after a disconnect.
        if (uploadServiceBindRequested) {
            unbindService(uploadServiceConnection);
            uploadServiceBindRequested = false;
            uploadServiceBound = false;
        }

        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Because the receiver is registered on resume and removed on pause, events sent while the
        // activity is paused are missed, not queued.
        LocalBroadcastManager
                .getInstance(getActivity())
                .registerReceiver(statusStateBroadcastReceiver, new IntentFilter(StatusStateBroadcastReceiver.STATUS_STATE_BROADCAST_INTENT));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager
                .getInstance(getActivity())
                .unregisterReceiver(statusStateBroadcastReceiver);

        super.onPause();
    }

    /**
     * Hooks are called on the main thread, where LocalBroadcastManager delivers broadcasts.
     */
    protected void statusUpdated(Status status) {

    }

    protected void statusSendingSuccess(Status status) {

    }

    protected void statusSendingFailed(Status status) {

    }

    protected void statusRefresh() {

    }

    protected void statusUploadServiceDisconnected() {

    }

    /**
     * Runs after uploadService is set and uploadServiceBound is true, so the service can be used
     * here directly.
     */
    protected void statusUploadServiceConnected() {

    }
}
