/*
 * Long-running service that watches the device contacts table through MyContactObserver. The
 * observer is registered on each start command and unregistered when the service is destroyed.
 */
package com.ralvaza.kamapp.contacts;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;

import androidx.annotation.Nullable;

import timber.log.Timber;

public class ContactsService extends Service {
    MyContactObserver contactObserver;

    public static void startService(Activity activity) {
        try {
            // Stopping first makes each call a fresh start. Any exception from either call is
            // ignored.
            activity.stopService(new Intent(activity, ContactsService.class));
            activity.startService(new Intent(activity, ContactsService.class));
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.w("SERVICE STARTED");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.w("SERVICE START COMMAND");
        try {
            contactObserver = new MyContactObserver(new Handler());
            getContentResolver().unregisterContentObserver(contactObserver);
            // Observes the Contacts URI and, because of the true flag, its descendant URIs too.
            getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactObserver);
        } catch (Exception e) {
        }
        // START_STICKY asks the system to recreate the service after killing it and to call
        // onStartCommand again, possibly with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (contactObserver != null) {
            getContentResolver().unregisterContentObserver(contactObserver);
        }
        Timber.w("SERVICE DESTROYED");
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
