/*
 * Receives connectivity-change broadcasts, records in UserSingleton whether the device is online,
 * and relays the state locally as a CONNECTED or DISCONNECTED intent. On reconnection it first
 * asks OfflineFeatureHelper to send undelivered messages, then sends the local broadcast.
 */
package com.ralvaza.kamapp.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvaza.kamapp.chat.utils.OfflineFeatureHelper;
import com.ralvaza.kamapp.singletons.UserSingleton;

import timber.log.Timber;

public class NetworkConnectivityManager extends BroadcastReceiver {

    //listen to network changes
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra defaults to false, so an intent without it is treated as connected.
        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

        Intent broadcastIntent;
        if (!noConnectivity) {
            broadcastIntent = new Intent("CONNECTED");
            UserSingleton.getInstance().isActiveInternetConnection = true;
        } else {
            broadcastIntent = new Intent("DISCONNECTED");
            UserSingleton.getInstance().isActiveInternetConnection = false;
        }

        // Logs noConnectivity itself, so "true" in the log means offline.
        Timber.d("CHANGE CONNECTIVITY: %s", noConnectivity);

        // now we have internet connection, and checking for undelivered messages
        // to send them to the server
        if (!noConnectivity) {
            OfflineFeatureHelper offlineFeatureHelper = new OfflineFeatureHelper();
            offlineFeatureHelper.sendUndeliveredMessages(context, true);
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }
}
