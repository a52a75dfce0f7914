/*
 * Application class that sets up crash reporting, the app context and the database at process
 * start, then follows the whole app moving between foreground and background through
 * ProcessLifecycleOwner. On start it begins a repeating tick, opens the socket connection,
 * broadcasts APPLICATION_TO_FOREGROUND, resends undelivered messages and syncs the contacts
 * permission state. On stop it halts the tick, closes the sockets and broadcasts
 * APPLICATION_TO_BACKGROUND. Static accessors expose the context, a lazily created Preferences
 * object and the foreground flag.
 */
package com.ralvaza.kamapp;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.ralvaza.kamapp.chat.utils.OfflineFeatureHelper;
import com.ralvaza.kamapp.chat.utils.UploadFileManager;
import com.ralvaza.kamapp.contacts.ContactsSingleton;
import com.ralvaza.kamapp.database.DatabaseManage;
import com.ralvaza.kamapp.managers.socket.SocketManager;
import com.ralvaza.kamapp.utils.PermissionUtils;
import com.ralvaza.kamapp.utils.Preferences;

import io.fabric.sdk.android.Fabric;

import timber.log.Timber;

public class KamappApplication extends MultiDexApplication implements LifecycleObserver {

    /**
     * The tick counter wraps at 300000 ms (five minutes) and advances 10000 ms per tick.
     */
    public static final int MAX_TIMER_UPDATE_INTERVAL = 5 * 60 * 1000;
    public static final int TIMER_UPDATE_INTERVAL = 10 * 1000;
    private static Context mAppContext;
    private static Preferences mAppPreferences;

    private static boolean isAppInForeground;

    private Handler timeUpdaterHandler = new Handler();
    private Runnable timeUpdaterTask = new Runnable() {

        // Lives in the single Runnable instance, so the count carries over a stop and restart
        // instead of resetting.
        private long timer = 0;
        @Override
        public void run() {
            timer += TIMER_UPDATE_INTERVAL;
            // Values run 10000, 20000, and so on up to 290000, then 0 on the 30th tick.
            timer %= MAX_TIMER_UPDATE_INTERVAL;

            onTimeTick(timer);
            // Reschedules itself each run; stopTickTimer removes the pending post to end the
            // chain.
            timeUpdaterHandler.postDelayed(this, TIMER_UPDATE_INTERVAL);
        }

    };

    @Override
    public void onCreate() {
        super.onCreate();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        Fabric.with(this, new Crashlytics());
        // Must precede FlowManager.init and any getEnterpriseSharedPreferences call, both of which
        // read this static context.
        setAppContext(getApplicationContext());
        FlowManager.init(getAppContext());
        DatabaseManage.updateIfNecessary();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onAppStarted() {
        Timber.w("APP LIFECYCLE, APP RESUMED");
        startTickTimer();
        isAppInForeground = true;
        SocketManager.getInstance().initSocketManager();
        SocketManager.getInstance().tryToReconnectToEnterprise();
        LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(new Intent("APPLICATION_TO_FOREGROUND"));
        UploadFileManager.getInstance().setBackgroundUploadNotification();
        new OfflineFeatureHelper().sendUndeliveredMessages(getApplicationContext(), false);

        boolean havePermission = PermissionUtils.hasPermissions(getApplicationContext(), Manifest.permission.READ_CONTACTS);
        // Compares the current permission with the state stored at the last start: a new grant
        // loads contacts and a revocation notifies ContactsSingleton, then the current state is
        // stored for next time.
        if (havePermission && !getEnterpriseSharedPreferences().getContactsPermission()) {
            ContactsSingleton.getInstance().getContacts(null);
        } else if (!havePermission && getEnterpriseSharedPreferences().getContactsPermission()) {
            ContactsSingleton.onContactsPermissionRevoked();
        }
        getEnterpriseSharedPreferences().setContactsPermission(havePermission);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onAppStopped() {
        Timber.w("APP LIFECYCLE, APP PAUSED");
        stopTickTimer();
        isAppInForeground = false;
        SocketManager.getInstance().closeAndDisconnectEnterpriseSocket();
        SocketManager.getInstance().closeSocketManager();
        LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(new Intent("APPLICATION_TO_BACKGROUND"));
        UploadFileManager.getInstance().setBackgroundUploadNotification();
    }

    @Override
    public void onTerminate() {
        SocketManager.getInstance().closeAndDisconnectEnterpriseSocket();
        super.onTerminate();
    }

    public static Context getAppContext() {
        return mAppContext;
    }

    public void setAppContext(Context mAppContext) {
        KamappApplication.mAppContext = mAppContext;
    }

    public static Preferences getEnterpriseSharedPreferences() {
        // Created on first use; returns a Preferences bound to a null context if called before
        // onCreate sets it.
        if (mAppPreferences == null)
            mAppPreferences = new Preferences(getAppContext());
        return mAppPreferences;
    }

    public static boolean isIsAppInForeground() {
        return isAppInForeground;
    }

    // priority is an android.util.Log level (Log.VERBOSE .. Log.ASSERT)
    public static void crashlyticsCustomLog(int priority, String tag, String message) {
        Crashlytics.log(priority, tag, message);
    }

    private void startTickTimer() {
        // post rather than postDelayed, so the first tick fires right away on each foreground
        // start.
        timeUpdaterHandler.post(timeUpdaterTask);
    }

    private void stopTickTimer() {
        timeUpdaterHandler.removeCallbacks(timeUpdaterTask);
    }

    protected void onTimeTick(long timer) {

        // Receivers get the wrapped counter under TIMER_STATE through the local broadcast
        // UPDATE_TIMER.
        Intent intent = new Intent("UPDATE_TIMER");
        intent.putExtra("TIMER_STATE", timer);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
