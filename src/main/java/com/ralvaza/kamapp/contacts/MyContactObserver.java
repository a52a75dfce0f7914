/*
 * Reacts to changes in the contacts database by asking ContactsSingleton to reload contacts,
 * unless a sync is in progress.
 */
package com.ralvaza.kamapp.contacts;

import android.annotation.SuppressLint;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

@SuppressLint("NewApi")
public class MyContactObserver extends ContentObserver {

    public MyContactObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        Log.d("LOGTIME", "ON CHANGE WITH URI: " + selfChange);
        // Both onChange variants make the same check, so a change leads to a reload only while
        // isInSyncMode is false.
        if (!ContactsSingleton.isInSyncMode) {
            ContactsSingleton.getInstance().getContactsFromObserver();
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Log.d("LOGTIME", "ON CHANGE WITHOUT URI: " + selfChange);
        if (!ContactsSingleton.isInSyncMode) {
            ContactsSingleton.getInstance().getContactsFromObserver();
        }
    }

    @Override
    public boolean deliverSelfNotifications() {
        // Returning true means changes flagged as self changes are delivered as well.
        return true;
    }
}
