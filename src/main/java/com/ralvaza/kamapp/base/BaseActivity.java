/*
 * Base activity that the app's screens extend. It routes app-wide local broadcasts (app moving to
 * foreground or background, network changes, call events, device blocking, invalid tokens, timer
 * ticks, new messages) to overridable hooks, most of which are empty here. Receivers registered in
 * onCreate live until onDestroy; the message, incoming-call, permission and timer receivers are
 * registered only between onResume and onPause, so only the foreground screen handles them. It
 * also manages the passcode dialog shown on return to the foreground, a single progress dialog,
 * toolbar text, the no-internet banner, the in-call banner, a reused notification-sound player,
 * and a two-request re-login flow that refreshes the token and then tells the waiting caller
 * through onNewToken.
 */
package com.ralvaza.kamapp.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvaza.kamapp.GroupDetailsActivity;
import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.UserDetailsActivity;
import com.ralvaza.kamapp.api.retrofit.CustomResponse;
import com.ralvaza.kamapp.api.retrofit.CustomResponseNoNewToken;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.call.EmitCallJsonCreator;
import com.ralvaza.kamapp.call.webrtc.apprtc.CallActivity;
import com.ralvaza.kamapp.chat.ChatActivity;
import com.ralvaza.kamapp.dialogs.BasicDialog;
import com.ralvaza.kamapp.dialogs.BasicProgressDialog;
import com.ralvaza.kamapp.dialogs.PinDialog;
import com.ralvaza.kamapp.home.HomeActivity;
import com.ralvaza.kamapp.managers.CallInBackgroundViewManager;
import com.ralvaza.kamapp.managers.ShowInAppNotificationManager;
import com.ralvaza.kamapp.managers.socket.SocketManager;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.models.SignInDataModel;
import com.ralvaza.kamapp.models.TestApiModel;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.models.call_models.CallFailedModel;
import com.ralvaza.kamapp.models.call_models.CallRequestModel;
import com.ralvaza.kamapp.models.post_models.PostSignInModel;
import com.ralvaza.kamapp.notifications.NotificationChannelConfiguration;
import com.ralvaza.kamapp.notifications.NotificationConfiguration;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.utils.AnimationUtils;
import com.ralvaza.kamapp.utils.SecretGeneratorUtils;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsCalls;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Created lazily by playNotification and then reused for later messages; released and set to
     * null in onStop, so the next message after a stop builds a new player.
     */
    protected MediaPlayer mpNotificationSound;
    /**
     * Created on the first showNotification call and reused afterwards.
     */
    private ShowInAppNotificationManager showInAppNotificationManager;
    /**
     * Created in onResume only while the user is in a call and this screen is not CallActivity;
     * the call cancel and close receivers destroy its view.
     */
    private CallInBackgroundViewManager callInBackgroundViewManager;


    /**
     * True only between onResume and onPause; showPinDialog checks it so that screens in the back
     * stack never open the passcode dialog.
     */
    protected boolean isActiveActivity = false;

    /**
     * The one progress dialog this activity owns, or null when none is showing; showProgress
     * replaces it and hideProgress clears it.
     */
    private BasicProgressDialog basicDialog;

    /**
     * The open passcode dialog, or null; isDialogShown blocks a second one from being opened.
     */
    protected PinDialog pinDialog;
    protected boolean isDialogShown = false;

    protected Toolbar toolbar;

    //If true, the next finish broadcast is ignored once instead of finishing this activity
    protected boolean dontFinishActivity = false;

    //If true, the next hideProgress call is skipped once
    protected boolean doNotHideProgressNow = false;

    /**
     * Same one-shot skip as doNotHideProgressNow, but for showProgress.
     */
    protected boolean doNotShowProgressNow = false;

    /**
     * Milliseconds between onTimerTick calls; setTimerInterval keeps it a multiple of 10000 and no
     * lower than 10000.
     */
    private long timerInterval = 10000;

    /**
     * Blocks a second re-login while one is in flight; the failure paths and a successful sign-in
     * set it back to false.
     */
    private boolean reLoginStarted = false;

    /**
     * Set just before the passcode dialog is dismissed for a configuration change, so that
     * dialog's dismiss listener leaves the replacement dialog's state untouched.
     */
    private boolean isDismissedOnConfigChanged = false;



    /**
     * Registered only while resumed; an intent without the NEW_MESSAGE_NOTIFICATION extra is
     * ignored.
     */
    private BroadcastReceiver newMessageBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.hasExtra("NEW_MESSAGE_NOTIFICATION")) {
                Message message = intent.getParcelableExtra("NEW_MESSAGE_NOTIFICATION");
                receiveNewMessage(message);
            }
        }
    };

    /**
     * Registered for the activity's whole life, so every live screen gets it; the isActiveActivity
     * check in showPinDialog keeps the passcode dialog to the foreground screen.
     */
    private BroadcastReceiver resumeApplicationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.e("******* RESUMED IN BASED: *******" + getActivity().getClass().getName());
            onApplicationResumed();
        }
    };

    /**
     * Also registered for the whole life; it only forwards to the onApplicationPaused hook, which
     * is empty here.
     */
    private BroadcastReceiver pauseApplicationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.e("******* PAUSED IN BASED: *******" + getActivity().getClass().getName());
            onApplicationPaused();
        }
    };

    private BroadcastReceiver disconnectFromNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showNoInternetConnectionWithAnimation();
        }
    };

    /**
     * Hides the banner with an animation before the subclass hook runs, so a screen's reconnect
     * work starts with the banner already going away.
     */
    private BroadcastReceiver connectFromNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideNoInternetConnectionWithAnimation();
            reconnectToInternet();
        }
    };

    /**
     * Hook for subclasses that reload data after the CONNECTED broadcast; empty here.
     */
    protected void reconnectToInternet() {

    }

    /**
     * A subclass sets dontFinishActivity to survive exactly one FINISH_ACTIVITY broadcast; the
     * flag resets here, so the next broadcast finishes the activity.
     */
    private BroadcastReceiver finishActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(dontFinishActivity){
                dontFinishActivity = false;
            }else {
                finish();
            }
        }
    };

    private BroadcastReceiver missedCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            missedCallNotificationFromServer();
        }
    };

    /**
     * Hook for the MISSED_CALL_NOTIFICATION broadcast; empty here.
     */
    protected void missedCallNotificationFromServer(){

    }

    /**
     * Registered only while resumed, so only the foreground screen starts CallActivity for a new
     * call and no two screens do it at once.
     */
    private BroadcastReceiver incomingCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When the user is already in a call or being called, the new request is rejected over
            // the socket with the caller's id and code 2, and no screen opens.
            if (UserSingleton.getInstance().isInCall || UserSingleton.getInstance().isInIncomingCall) {
                CallRequestModel callRequest = intent.getParcelableExtra("DATA");
                JSONObject emitCall = EmitCallJsonCreator.createEmitCallRejectedMessage(callRequest.user._id, 2);
                SocketManager.getInstance().emitEnterpriseMessage("call_reject", emitCall);
            } else {
                CallRequestModel callRequest = intent.getParcelableExtra("DATA");
                // mediaType 2 starts the incoming call as a video call; any other value gives a
                // voice call.
                CallActivity.startIncomingCall(getActivity(), callRequest.user, callRequest.mediaType == 2);

                // The hook runs after CallActivity has been started.
                incomingCall();
            }
        }
    };

    /**
     * Hook for subclasses after an incoming call opens; empty here.
     */
    protected void incomingCall() {

    }

    /**
     * failedType 1 goes to userOffline, 2 to userBusy and 3 to userRejected; any other value is
     * ignored.
     */
    private BroadcastReceiver callFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CallFailedModel call = intent.getParcelableExtra("DATA");
            if (call.failedType == 2) userBusy();
            else if (call.failedType == 1) userOffline();
            else if (call.failedType == 3) userRejected();

        }
    };

    /**
     * Empty hooks for the three kinds of failed call; subclasses override the ones they show.
     */
    protected void userOffline() {

    }

    protected void userBusy() {

    }

    protected void userRejected() {

    }

    /**
     * The subclass hook runs before the in-call banner on this screen is removed.
     */
    private BroadcastReceiver callCancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            callCancel();
            if (callInBackgroundViewManager != null && callInBackgroundViewManager.isViewsNotNull()) {
                callInBackgroundViewManager.destroyView();
            }
        }
    };

    /**
     * Hook for a cancelled call; empty here.
     */
    protected void callCancel() {

    }

    /**
     * Same order as the cancel receiver: hook first, then the in-call banner is removed if its
     * views exist.
     */
    private BroadcastReceiver callCloseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            callClose();
            if (callInBackgroundViewManager != null && callInBackgroundViewManager.isViewsNotNull()) {
                callInBackgroundViewManager.destroyView();
            }
        }
    };

    /**
     * Hook for a closed call; empty here.
     */
    protected void callClose() {

    }

    /**
     * Only forwards to the callRejectMine hook.
     */
    private BroadcastReceiver callRejectMineReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            callRejectMine();
        }
    };

    protected void callRejectMine() {

    }

    /**
     * Only forwards to the callAnswer hook.
     */
    private BroadcastReceiver callAnswerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            callAnswer();
        }
    };

    protected void callAnswer() {

    }

    /**
     * An intent without the UUID extra is ignored; otherwise UserSingleton handles the blocked
     * device id with this activity as context.
     */
    private BroadcastReceiver deviceBlockedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("UUID")) {
                String uuid = intent.getStringExtra("UUID");
                UserSingleton.deviceBlocked(uuid, getActivity());
            }
        }
    };

    /**
     * Each live screen has this receiver, so one OPEN_SOURCE_INVALID_TOKEN broadcast finishes
     * every screen that is alive.
     */
    private BroadcastReceiver invalidTokenBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    private BroadcastReceiver noPermissionSocket = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            noPermissionSocket();
        }
    };

    /**
     * Default reaction to a socket permission error is a one-button error dialog; subclasses may
     * override it.
     */
    protected void noPermissionSocket() {
        BasicDialog.startOneButtonDialog(getActivity(), getString(R.string.error), getString(R.string.you_have_no_permission));
    }

    /**
     * Registered only while resumed. TIMER_STATE defaults to 0 when missing, and 0 % timerInterval
     * is 0, so such an intent still ticks.
     */
    private BroadcastReceiver onUpdateTimer = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long ms = intent.getLongExtra("TIMER_STATE", 0);
            // Only exact multiples tick: with timerInterval 30000, the values 30000 and 60000 call
            // onTimerTick and 45000 does not.
            if (ms % timerInterval == 0) {
                onTimerTick();
            }
        }
    };

    /**
     * Hook called every timerInterval milliseconds of TIMER_STATE while resumed; empty here.
     */
    protected void onTimerTick() {

    }

    //Interval is at least 10 seconds and rounded down to a multiple of 10 seconds
    protected void setTimerInterval(long intervalInMilliseconds) {
        // For example 5000 gives 10000, 25000 gives 20000 and 30000 stays 30000.
        if (intervalInMilliseconds < 10000) timerInterval = 10000;
        else timerInterval = intervalInMilliseconds - (intervalInMilliseconds % 10000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Receivers registered here match the unregister calls in onDestroy one for one; adding
        // one here needs a matching unregister there.
        super.onCreate(savedInstanceState);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resumeApplicationReceiver, new IntentFilter("APPLICATION_TO_FOREGROUND"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(pauseApplicationReceiver, new IntentFilter("APPLICATION_TO_BACKGROUND"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(disconnectFromNetworkReceiver, new IntentFilter("DISCONNECTED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(connectFromNetworkReceiver, new IntentFilter("CONNECTED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(finishActivityReceiver, new IntentFilter("FINISH_ACTIVITY"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(missedCallReceiver, new IntentFilter("MISSED_CALL_NOTIFICATION"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(callFailedReceiver, new IntentFilter("CALL_FAILED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(callCancelReceiver, new IntentFilter("CALL_CANCEL"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(callCloseReceiver, new IntentFilter("CALL_CLOSE"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(callRejectMineReceiver, new IntentFilter("CALL_REJECT_MINE"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(callAnswerReceiver, new IntentFilter("CALL_ANSWER"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceBlockedReceiver, new IntentFilter("DEVICE_BLOCKED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(invalidTokenBroadcastReceiver, new IntentFilter("OPEN_SOURCE_INVALID_TOKEN"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only these four screen types record themselves as the active screen; other screens leave
        // the last recorded name in place.
        if(this instanceof ChatActivity || this instanceof HomeActivity || this instanceof UserDetailsActivity || this instanceof GroupDetailsActivity){
            UserSingleton.getInstance().activeActivityClassName = getActivity().getClass().getName();
        }
        isActiveActivity = true;
        // These four receivers are removed in onPause, so background screens in the stack never
        // handle them.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(newMessageBroadcastReceiver, new IntentFilter("NEW_MESSAGE_IN_APP_NOTIFICATION"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(incomingCallReceiver, new IntentFilter("INCOMING_CALL"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(noPermissionSocket, new IntentFilter("NO_PERMISSION_SOCKET_ERROR"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onUpdateTimer, new IntentFilter("UPDATE_TIMER"));
        // Set before the pin and socket checks below; onPause sets it false again.
        UserSingleton.getInstance().setIsAppActive(true);

        // A one-shot request from elsewhere: the flag is cleared first so the socket restart and
        // passcode check run once per request.
        if (UserSingleton.getInstance().forceStartSocketAndCheckForPinDialog) {
            Timber.e("FORCE START SOCKET AND CHECK DIALOG");
            UserSingleton.getInstance().forceStartSocketAndCheckForPinDialog = false;
            SocketManager.getInstance().initSocketManager();
            SocketManager.getInstance().tryToReconnectToEnterprise();
            showPinDialog();
        }

        // Syncs the banner with the stored connection state without animation, since network
        // broadcasts may have come while this screen was paused.
        checkForNoInternet();

        // While a call is running, every screen except CallActivity shows the in-call banner over
        // its content; a banner whose views already exist is not added again.
        if (UserSingleton.getInstance().isInCall) {
            if (!(getActivity() instanceof CallActivity)) {
                if (callInBackgroundViewManager == null)
                    callInBackgroundViewManager = new CallInBackgroundViewManager(getActivity());

                ViewGroup content = findViewById(android.R.id.content);

                if (content != null && !callInBackgroundViewManager.isViewsNotNull()) {
                    callInBackgroundViewManager.showView(content);
                }
            }
        } else {
            // After the call ends, the banner left on this screen is removed.
            if (callInBackgroundViewManager != null && callInBackgroundViewManager.isViewsNotNull()) {
                callInBackgroundViewManager.destroyView();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared before the unregister calls so a passcode check started now sees this screen as
        // inactive.
        isActiveActivity = false;
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(newMessageBroadcastReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(incomingCallReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(noPermissionSocket);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onUpdateTimer);
        UserSingleton.getInstance().setIsAppActive(false);
    }

    @Override
    protected void onStop() {
        //Stop and release the notification sound when the activity stops
        if (mpNotificationSound != null) {
            mpNotificationSound.stop();
            mpNotificationSound.release();
        }
        // Set to null even if it was already null, so playNotification always creates a fresh
        // player after a stop.
        mpNotificationSound = null;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Undoes each registration from onCreate before super.onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resumeApplicationReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(pauseApplicationReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(disconnectFromNetworkReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectFromNetworkReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(finishActivityReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(missedCallReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(callFailedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(callCancelReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(callCloseReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(callRejectMineReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(callAnswerReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deviceBlockedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(invalidTokenBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Keeps at most one progress dialog: any showing dialog is dismissed before a new one is
     * shown. A pending doNotShowProgressNow skips this one call and resets itself. Any exception
     * is printed and ignored.
     */
    public void showProgress() {
        if(doNotShowProgressNow){
            doNotShowProgressNow = false;
            return;
        }
        try {
            if (basicDialog != null && basicDialog.isShowing()) {
                basicDialog.dismiss();
                basicDialog = null;
            }
            basicDialog = new BasicProgressDialog(this);
            basicDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reference is cleared even when the dialog is no longer showing, so the next showProgress
     * always builds a new dialog.
     */
    public void hideProgress() {
        if(doNotHideProgressNow){
            doNotHideProgressNow = false;
            return;
        }
        try {
            if (basicDialog != null && basicDialog.isShowing()) {
                basicDialog.dismiss();
            }
            basicDialog = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Besides opening the keyboard, the window's soft input mode is set so it stays visible.
     */
    public void showKeyboard(View view) {
        Utils.showKeyboard(view, this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Besides closing the keyboard, the window's soft input mode is set so it stays hidden.
     */
    public void hideKeyboard(View view) {
        Utils.hideKeyboard(view, this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    /**
     * With a custom toolbar view the title goes into its toolbarTitle text view; otherwise the
     * standard action bar title is set. No action bar means no change.
     */
    public void setToolbarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;
        // OR-ing in DISPLAY_SHOW_CUSTOM leaves the options unchanged only when that bit is already
        // set, so this branch runs just for action bars that show a custom view.
        if((getSupportActionBar().getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM) == getSupportActionBar().getDisplayOptions()) {

            // A missing or GONE custom view makes the call do nothing, and the standard title is
            // not used as a fallback either.
            if(getSupportActionBar().getCustomView() == null || getSupportActionBar().getCustomView().getVisibility() == View.GONE) return;

            TextView actionBarTitle = getSupportActionBar().getCustomView().findViewById(R.id.toolbarTitle);
            actionBarTitle.setText(title);
        } else {
            if (actionBar != null) actionBar.setTitle(title);
        }
    }

    /**
     * Same branching as setToolbarTitle, but on the custom path the toolbarSubtitle view is also
     * made visible, since it can start hidden.
     */
    public void setToolbarSubtitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;
        if((getSupportActionBar().getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM) == getSupportActionBar().getDisplayOptions()) {

            if(getSupportActionBar().getCustomView() == null || getSupportActionBar().getCustomView().getVisibility() == View.GONE) return;

            TextView actionBarTitle = getSupportActionBar().getCustomView().findViewById(R.id.toolbarSubtitle);
            actionBarTitle.setText(title);
            actionBarTitle.setVisibility(View.VISIBLE);
        } else {
            if (actionBar != null) actionBar.setSubtitle(title);
        }
    }


    /**
     * Hook for the APPLICATION_TO_BACKGROUND broadcast; empty here.
     */
    protected void onApplicationPaused() {

    }

    /**
     * Returning to the foreground asks for the passcode; subclasses that override this should call
     * super to keep that check.
     */
    protected void onApplicationResumed() {

        showPinDialog();
    }

    /**
     * Opens the passcode check only when this screen is in the foreground, no passcode dialog is
     * open, and passcode is turned on in the stored settings.
     */
    protected void showPinDialog() {
        Timber.w("is active activity: " + isActiveActivity);
        Timber.w("is dialog shown: " + isDialogShown);
        if (isActiveActivity && !isDialogShown && KamappApplication.getEnterpriseSharedPreferences().isPasscodeEnabled()) {
            // DON_T_SHOW_PINCODE skips one check: it is reset to false here, so the next check
            // shows the dialog again.
            if(KamappApplication.getEnterpriseSharedPreferences().getCustomBoolean("DON_T_SHOW_PINCODE")){
                KamappApplication.getEnterpriseSharedPreferences().setCustomBoolean("DON_T_SHOW_PINCODE", false);
                return;
            }
            isDialogShown = true;
            pinDialog = PinDialog.startDialog(getActivity(), PinDialog.PasscodeType.PASSCODE_CHECK);
            // The listener clears the shown state so a later resume can open the dialog again,
            // except after a configuration change.
            pinDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // After a rotation onConfigurationChanged has already opened a new dialog by
                    // the time this runs, so clearing here would drop the new dialog's state; the
                    // flag is reset so later dismisses clear normally.
                    if (!isDismissedOnConfigChanged) {
                        isDialogShown = false;
                        pinDialog = null;
                    }
                    isDismissedOnConfigChanged = false;
                }
            });
        }
    }

    /**
     * Used without animation, so a screen opens with the banner already in the right state.
     */
    public void checkForNoInternet() {
        if (UserSingleton.getInstance().isActiveInternetConnection) {
            hideNoInternetConnection();
        } else {
            showNoInternetConnection();
        }
    }

    public void showNoInternetConnection() {
        TextView noInternetConnection = findViewById(R.id.noInternetConnection);
        if (noInternetConnection != null) {
            noInternetConnection.setVisibility(View.VISIBLE);
        }
    }

    public void hideNoInternetConnection() {
        TextView noInternetConnection = findViewById(R.id.noInternetConnection);
        if (noInternetConnection != null) {
            noInternetConnection.setVisibility(View.GONE);
        }
    }

    /**
     * Animates only a visible banner, so repeated CONNECTED broadcasts do not run the collapse
     * again; a missing banner view means no change.
     */
    public void hideNoInternetConnectionWithAnimation() {
        TextView noInternetConnection = findViewById(R.id.noInternetConnection);
        if (noInternetConnection != null) {
            if (noInternetConnection.getVisibility() == View.VISIBLE) {
                AnimationUtils.animateViewToOpenCollapse(false, noInternetConnection, getActivity());
            } else {
                return;
            }
        }
    }

    /**
     * Animates only a banner that is not yet visible, so repeated DISCONNECTED broadcasts open it
     * once.
     */
    public void showNoInternetConnectionWithAnimation() {
        TextView noInternetConnection = findViewById(R.id.noInternetConnection);
        if (noInternetConnection != null) {
            if (noInternetConnection.getVisibility() != View.VISIBLE) {
                AnimationUtils.animateViewToOpenCollapse(true, noInternetConnection, getActivity());
            } else {
                return;
            }
        }
    }

    /**
     * By default a new message only plays the sound; subclasses may call showNotification to show
     * the in-app banner too.
     */
    protected void receiveNewMessage(Message message) {
        playNotification(message);
    }

    /**
     * Puts an in-app banner over the screen's root layout and routes taps to
     * onNotificationClicked. Messages sent by the current user are skipped.
     */
    protected void showNotification(Message message) {
        if (message.user != null && UserSingleton.getInstance().getUser()._id.equals(message.getUser()._id))
            return;
        if (showInAppNotificationManager == null)
            showInAppNotificationManager = new ShowInAppNotificationManager(getActivity());


        ViewGroup content = findViewById(android.R.id.content);
        if (content != null) {
            // The first child of android.R.id.content is the root of the layout set by the
            // activity; the banner is attached there.
            ViewGroup rootView = (ViewGroup) content.getChildAt(0);
            showInAppNotificationManager.setData(message, rootView);
            showInAppNotificationManager.setOnNotificationClickedListener(new ShowInAppNotificationManager.OnNotificationClicked() {
                @Override
                public void onNotificationClicked(Message tappedMessage) {
                    BaseActivity.this.onNotificationClicked(tappedMessage);
                }
            });
        }
        // Plays the sound only if a player already exists; this method never creates one.
        if (mpNotificationSound != null) {
            mpNotificationSound.start();
        }
    }

    /**
     * Plays the notification tone for messages from other users when sounds are turned on. The
     * first call builds and prepares a player asynchronously and starts it once prepared; later
     * calls restart the same player until onStop releases it.
     */
    protected void playNotification(Message message) {
        if (NotificationConfiguration.areNotificationSoundsEnabled(null) && !UserSingleton.userIsMe(message.getUser())) {
            if (mpNotificationSound == null) {
                try {
                    // The tone depends on whether the message carries a room.
                    NotificationChannelConfiguration config = NotificationConfiguration.getCurrentNotificationConfiguration(null, message.room != null, false);
                    mpNotificationSound = new MediaPlayer();
                    // Newer Android versions get notification audio attributes; older ones play on
                    // the ring stream.
                    if (Utils.isBuildOver(Build.VERSION_CODES.LOLLIPOP)) {
                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build();
                        mpNotificationSound.setAudioAttributes(audioAttributes);
                    } else {
                        mpNotificationSound.setAudioStreamType(AudioManager.STREAM_RING);
                    }
                    // The tone from the notification configuration is read as a URI.
                    mpNotificationSound.setDataSource(this, Uri.parse(config.tone));

                    mpNotificationSound.setLooping(false);
                    mpNotificationSound.prepareAsync();
                    mpNotificationSound.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            mpNotificationSound.start();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    if (mpNotificationSound != null) {
                        mpNotificationSound.release();
                    }
                    mpNotificationSound = null;
                }
            } else {
                // An existing player is started again without being prepared again.
                mpNotificationSound.start();
            }
        }
    }

    /**
     * By default a tap on the in-app banner opens the chat for that message.
     */
    protected void onNotificationClicked(final Message message) {
        ChatActivity.startChatActivityWithNewEnterpriseModel(getActivity(), message, null, null, false);
    }

    /**
     * Returns this activity; the inner receivers and callbacks use it where a plain this would
     * mean the inner object.
     */
    public Activity getActivity() {
        return this;
    }

    /**
     * The argument is the failed request's handler; once sign-in succeeds its onNewToken is called
     * so it can retry. A call made while a re-login is already running is dropped and never gets
     * onNewToken.
     */
    public void reLogin(final CustomResponse<?> customResponse) {
        if(reLoginStarted) return;
        reLoginStarted = true;

        // Re-login reuses the password hash stored at sign-in, not a fresh user entry.
        String sha1passsword = KamappApplication.getEnterpriseSharedPreferences().getCustomString("SHA1_PASSWORD");
        getTimeForSecret(sha1passsword, customResponse);
    }


    /**
     * First of two requests: it fetches the server time so the login secret is built from the
     * server's clock, not the device's.
     */
    private void getTimeForSecret(final String sha1Password, final CustomResponse<?> customResponse) {
        RetrofitClient.login().testApi(UserSingleton.getUUID(getActivity())).enqueue(new CustomResponseNoNewToken<TestApiModel>(getActivity(), true, true) {
            @Override
            public void onCustomSuccess(Call<TestApiModel> call, Response<TestApiModel> response) {
                super.onCustomSuccess(call, response);
                long time = response.body().time;

                // Integer division by 10000 puts the time into blocks, so any two times in one
                // block give the same secret; for example 1234567 and 1239999 both give 123.
                String secretString = "LOGIN_SECRET_SALT_PLACEHOLDER" + (time / 10000);
                String secret = null;
                try {
                    secret = SecretGeneratorUtils.SHA1(secretString);

                    // The second request starts only after the secret is computed; a hashing error
                    // ends the flow and frees the guard.
                    BaseActivity.this.loginToServer(sha1Password, secret, customResponse);

                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    BaseActivity.this.reLoginStarted = false;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    BaseActivity.this.reLoginStarted = false;
                }
            }

            @Override
            public void onCustomFailed(Call<TestApiModel> call, Response<TestApiModel> response) {
                // Both failure callbacks free the guard so a later reLogin can try again.
                super.onCustomFailed(call, response);
                BaseActivity.this.reLoginStarted = false;
            }

            @Override
            public void onFailure(Call<TestApiModel> call, Throwable t) {
                super.onFailure(call, t);
                BaseActivity.this.reLoginStarted = false;
            }
        });

    }

    /**
     * Sends the stored username, password hash, push token and organization with the device UUID
     * and the time-based secret.
     */
    private void loginToServer(final String sha1Password,
                               final String secret,
                               final CustomResponse<?> customResponse) {
        PostSignInModel model = new PostSignInModel(
                KamappApplication.getEnterpriseSharedPreferences().getCustomString("USERNAME_LOGIN"),
                sha1Password,
                secret,
                KamappApplication.getEnterpriseSharedPreferences().getPushToken(),
                KamappApplication.getEnterpriseSharedPreferences().getCustomString("ORGANIZATION_LOGIN"),
                UserSingleton.getUUID(getActivity()));

        RetrofitClient.login().signIn(model, UserSingleton.getUUID(getActivity())).enqueue(new CustomResponseNoNewToken<SignInDataModel>(getActivity(), true, false) {
            @Override
            public void onCustomSuccess(Call<SignInDataModel> call, Response<SignInDataModel> response) {
                super.onCustomSuccess(call, response);
                SignInDataModel responseData = response.body();
                // Token and user are updated only when present in the reply, so a missing field
                // keeps the current value.
                if (responseData.data.newToken != null) {
                    UserSingleton.getInstance().updateToken(responseData.data.newToken);
                }
                if(responseData.data.user != null){
                    UserSingleton.getInstance().updateUser(responseData.data.user);
                }
                // The socket logs in again so it uses the new session before the waiting request
                // is retried.
                SocketManager.getInstance().reLoginEnterpriseSocket();

                // Lets the caller that needed a new token retry now; the guard is freed only after
                // this call.
                customResponse.onNewToken();

                BaseActivity.this.reLoginStarted = false;
            }

            @Override
            public void onCustomFailed(Call<SignInDataModel> call, Response<SignInDataModel> response) {
                // A sign-in the server refuses passes code 4000007 to UserSingleton.invalidToken
                // with this activity.
                UserSingleton.invalidToken(BaseActivity.this.getActivity(), 4000007);
            }

            @Override
            public void onFailure(Call<SignInDataModel> call, Throwable t) {
                super.onFailure(call, t);
                BaseActivity.this.reLoginStarted = false;
            }
        });
    }

    /**
     * While the passcode dialog is open, a configuration change dismisses it and opens a new one,
     * so the check stays in front of the user.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The flag is set before dismiss so the old dialog's listener keeps the new dialog's
        // state; the fields are cleared here so showPinDialog passes its checks.
        if (pinDialog != null && isDialogShown) {
            isDismissedOnConfigChanged = true;
            pinDialog.dismiss();
            pinDialog = null;
            isDialogShown = false;
            showPinDialog();
        }
    }

    /**
     * With a null user only a toast is shown; otherwise the outgoing voice or video call is
     * started.
     */
    public void makeCall(UserModel user, boolean isVideoCall) {
        if (user == null) {
            Toast.makeText(getActivity(), "NO USER FOUND", Toast.LENGTH_LONG).show();
            return;
        }
        UtilsCalls.startOutgoingCall(getActivity(), user, isVideoCall);
    }


}
