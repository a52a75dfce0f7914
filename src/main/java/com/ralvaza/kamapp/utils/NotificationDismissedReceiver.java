/*
 * When a notification is dismissed, reads the NotificationModel stored under the "PUSH_DATA" extra
 * and removes the enterprise shared preference keyed by its roomId. An intent without that extra
 * does nothing.
 */
package com.ralvaza.kamapp.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.models.NotificationModel;

public class NotificationDismissedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationModel pushMessageModel =
                (NotificationModel) intent.getSerializableExtra("PUSH_DATA");
        if (pushMessageModel != null) {
            KamappApplication.getEnterpriseSharedPreferences()
                    .removePreference(pushMessageModel.roomId);
        }
    }
}
