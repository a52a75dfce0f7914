package com.ralvaza.kamapp.contacts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the system the contacts SyncAdapter of the app's account (xml/syncadapter). One adapter
 * serves every bind.
 */
public class SyncService extends Service {

    private static final Object lock = new Object();
    private static SyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
