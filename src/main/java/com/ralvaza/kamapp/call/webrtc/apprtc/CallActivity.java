package com.ralvaza.kamapp.call.webrtc.apprtc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.call.EmitCallJsonCreator;
import com.ralvaza.kamapp.call.WebRtcFlowManager;
import com.ralvaza.kamapp.contacts.ContactModel;
import com.ralvaza.kamapp.contacts.ContactsSingleton;
import com.ralvaza.kamapp.dialogs.BasicDialog;
import com.ralvaza.kamapp.dialogs.PermissionRequestDialog;
import com.ralvaza.kamapp.home.HomeActivity;
import com.ralvaza.kamapp.managers.socket.SocketManager;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.notifications.FirebaseMessageHandler;
import com.ralvaza.kamapp.notifications.NotificationActionReceiver;
import com.ralvaza.kamapp.notifications.NotificationChannelConfiguration;
import com.ralvaza.kamapp.notifications.NotificationChannelManager;
import com.ralvaza.kamapp.notifications.NotificationConfiguration;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsCalls;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import timber.log.Timber;

/**
 * Activity for peer connection call setup, call waiting
 * and call view.
 */
public class CallActivity extends BaseActivity implements WebRtcFlowManager.WebRtcListener,
        AppRTCClient.SignalingEvents,
        PeerConnectionClient.PeerConnectionEvents,
        CallFragment.OnCallEvents {

    /**
     * LED on and off durations in milliseconds, passed to setLights on the missed-call
     * notification.
     */
    public static final int LED_OFF_MS = 5000;
    public static final int LED_ON_MS = 2000;

    private static final String TAG = "CallRTCClient";

    // Peer connection statistics callback period in ms.
    private static final int STAT_CALLBACK_PERIOD = 1000;
    /**
     * Capture size and frame rate passed into PeerConnectionParameters; initVideoRenderers starts
     * its preview capture with the same three values written as literals, so a change here should
     * be mirrored there.
     */
    private static final int VIDEO_WIDTH = 480;
    private static final int VIDEO_HEIGHT = 320;
    private static final int VIDEO_FPS = 8;

    /**
     * Both proxies are fixed sink objects whose real target is switched by setSwappedFeeds, so the
     * peer connection can keep one sink for its whole life while the on-screen placement changes.
     * The remote proxy is the only element of remoteRenderers.
     */
    private final ProxyVideoSink remoteProxyRenderer = new ProxyVideoSink();
    /**
     * Handed to createPeerConnection as the local video sink; its target is the pip renderer or
     * the fullscreen renderer depending on isSwappedFeeds, and null after disconnect.
     */
    private final ProxyVideoSink localProxyRenderer = new ProxyVideoSink();
    private final List<VideoSink> remoteRenderers = new ArrayList<>();
    /**
     * Created in onCreate and set to null by disconnect; the remote SDP and ICE callbacks check
     * for null so that late signaling after teardown is logged and dropped.
     */
    private PeerConnectionClient peerConnectionClient = null;
    private RelativeLayout rlPipVideo;
    private AppRTCAudioManager audioManager = null;
    private SurfaceViewRenderer pipRenderer;
    private SurfaceViewRenderer fullscreenRenderer;
    /**
     * The capturer, source and track below belong to the pre-call camera preview built in
     * initVideoRenderers. onSocketConnectedInternal tears them down when the peer connection gets
     * its own capturer, and disconnect disposes whatever is still left.
     */
    private VideoCapturer localVideoCapturer;
    private VideoTrack localVideoTrack;
    private VideoSource localVideoSource;
    /**
     * Set once by reportError on the UI thread. It blocks a second error dialog, makes disconnect
     * set RESULT_CANCELED, and makes disconnect emit call_close.
     */
    private boolean isError;
    /**
     * One EGL context shared by both renderers, the PeerConnectionClient and the preview capture
     * thread; released last in onDestroy, after disconnect has released the renderers.
     */
    private EglBase rootEglBase;
    private VideoSink localVideoRenderer;
    /**
     * The separate factory and texture helper used only by the preview; disposePreviewResources
     * frees both and nulls them.
     */
    private PeerConnectionFactory previewFactory;
    private SurfaceTextureHelper previewSurfaceTextureHelper;
    /**
     * The default handler that was in place before onCreate; the replacement handler forwards
     * crashes to it, and onDestroy puts it back.
     */
    private Thread.UncaughtExceptionHandler previousExceptionHandler;

    private View overlayMutedVideo;
    /**
     * True between onStart and onStop. disposal paths clear it as well; disconnectWithErrorMessage
     * shows a dialog only while it is true and otherwise disconnects directly.
     */
    private boolean activityRunning;
    /**
     * Set at the end of onCreate; used for the missed-call text, the TIME_CREATED notification
     * extras and the reject and cancel call-log entries.
     */
    private long timeOfCallCreated;
    /**
     * Stays 0 until startCall stamps it; the connect delay logs and the answered or busy call-log
     * entries read it.
     */
    private long callStartedTimeMs = 0;
    /**
     * Written only by the ICE connected and disconnected callbacks. It gates the control-overlay
     * toggle and picks RESULT_OK in disconnect.
     */
    private boolean iceConnected;
    // True if local view is in the fullscreen renderer.
    private boolean isSwappedFeeds;
    /**
     * Tracks whether CallFragment is shown; flipped only by toggleCallControlFragmentVisibility.
     */
    private boolean callControlFragmentVisible = true;
    private CallFragment callFragment;
    private boolean isVideo;
    private boolean isFromPush;
    private boolean isIncoming;
    /**
     * Null until an offer arrives (non-initiator) or createOfferSDP runs (initiator). Its
     * initiator flag decides whether this side creates the offer or the answer, and whether local
     * SDP is sent as "offer" or "answer".
     */
    private AppRTCClient.SignalingParameters signalingParameters;
    private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
    /**
     * This instance has no listener; startCall replaces it with one that listens to this activity
     * and joins the room. Calls made before that, such as mute messages, go to the listener-less
     * instance.
     */
    private WebRtcFlowManager manager = new WebRtcFlowManager();
    /**
     * Per-room tone and vibrate settings used for the incoming ring and vibration.
     */
    private NotificationChannelConfiguration callNotificationConfiguration;
    private MediaPlayer mediaPlayer;
    private Vibrator mVibrator;
    private UserModel userModel;
    /**
     * Read from the AUTO_ANSWER extra; when true and permissions are granted, an incoming call is
     * accepted without waiting for the user.
     */
    private boolean autoAnswer;
    /**
     * Set true only in startCall. The crash handler, onCallEnd and onBackPressed use it to choose
     * between call_close and call_cancel, and callClose and sendCallClose use it to choose the
     * call-log entry.
     */
    private boolean isCallAnswered = false;
    /**
     * Last remote mute states, kept so each single mute event can pass both flags to
     * CallFragment.setMuted.
     */
    private boolean isRemoteAudioMuted = false;
    private boolean isRemoteVideoMuted = false;
    private ImageView ivMuteLocalAudio;
    private ImageView ivMuteLocalVideo;

    /**
     * Read for this room in onCreate; when false, an incoming call rings without a tone.
     */
    private boolean areNotificationSoundsEnabled;
    /**
     * The busy, offline or rejected dialog currently shown; onApplicationPaused checks it to end
     * the screen when the app goes to the background.
     */
    private Dialog activeDialog;

    // Touch tracking for the draggable pip view
    int startX;
    /**
     * startX and startY hold the raw touch-down point on the pip. notClick becomes true when the
     * release falls outside a 20 px box around that point on either axis; for example, down at
     * (500,800) and up at (515,790) is still a click, while up at (500,825) is a drag.
     */
    int startY;
    boolean notClick;

    static {
        // Loads native libraries when the class is first used, before any instance exists; a
        // missing library is only logged, so any later failure shows up when WebRTC code first
        // needs it.
        try {
            System.loadLibrary("c++_shared");
            System.loadLibrary("boringssl.cr");
            System.loadLibrary("protobuf_lite.cr");
        } catch (UnsatisfiedLinkError e) {
            Logging.w(TAG, "Failed to load native dependencies: ", e);
        }
    }

    /**
     * Start outgoing call
     *
     * @param activity  application Activity
     * @param user      UserModel with data of the user
     * @param videoCall true/false
     */
    public static void startOutgoingCall(Activity activity, final UserModel user, boolean videoCall) {
        // Refuses to start while UserSingleton says another call is active and shows a warning
        // instead. Otherwise it launches the call screen in a new task with the peer, direction
        // and media type as extras.
        if (UserSingleton.getInstance().isInCall) {
            BasicDialog.startOneButtonDialog(activity,
                    activity.getString(R.string.warning),
                    activity.getString(R.string.please_end_call_to_use_this_feature));
        } else {
            Intent intent = new Intent(activity, CallActivity.class);
            intent.putExtra("USER", user);
            intent.putExtra("IS_INCOMING", false);
            intent.putExtra("IS_VIDEO", videoCall);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }

    /**
     * Start incoming call
     *
     * @param activity  application Activity
     * @param user      UserModel with data of the user
     * @param videoCall true/false
     */
    public static void startIncomingCall(Context activity, final UserModel user, boolean videoCall) {
        // Same guard as the outgoing starter, but it takes a plain Context and marks the call as
        // incoming.
        if (UserSingleton.getInstance().isInCall) {
            BasicDialog.startOneButtonDialog(activity,
                    activity.getString(R.string.warning),
                    activity.getString(R.string.please_end_call_to_use_this_feature));
        } else {
            Intent intent = new Intent(activity, CallActivity.class);
            intent.putExtra("USER", user);
            intent.putExtra("IS_INCOMING", true);
            intent.putExtra("IS_VIDEO", videoCall);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }

    /**
     * Start incoming call from push
     *
     * @param context   application Context
     * @param user      UserModel with data of the user
     * @param videoCall true/false
     */
    public static void startIncomingCallFromPush(Context context, final UserModel user, boolean videoCall) {
        // Used when a push message starts an incoming call. There is no in-call check here;
        // FROM_PUSH is set, and CLEAR_TOP reuses an existing call screen through onNewIntent
        // instead of stacking a second one.
        Intent intent = new Intent(context, CallActivity.class);
        intent.putExtra("USER", user);
        intent.putExtra("IS_INCOMING", true);
        intent.putExtra("IS_VIDEO", videoCall);
        intent.putExtra("FROM_PUSH", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        String activeActivityName = UserSingleton.getInstance().activeActivityClassName;
        // A null active activity name means the app shows no screen. A task stack is then built
        // from HomeActivity's declared parent chain with the call screen on top, so that leaving
        // the call lands inside the app.
        if (activeActivityName == null) {
            TaskStackBuilder.create(context)
                    .addParentStack(HomeActivity.class)
                    .addNextIntent(intent)
                    .startActivities();
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Start outgoing call from push
     *
     * @param context   application Context
     * @param user      UserModel with data of the user
     * @param videoCall true/false
     */
    public static void startOutgoingCallFromPush(Context context, final UserModel user, boolean videoCall) {
        // Outgoing counterpart of the push starter above, with the same flags; when no screen is
        // active it places HomeActivity itself under the call screen instead of its parent chain.
        Intent intent = new Intent(context, CallActivity.class);
        intent.putExtra("USER", user);
        intent.putExtra("IS_INCOMING", false);
        intent.putExtra("IS_VIDEO", videoCall);
        intent.putExtra("FROM_PUSH", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        String activeActivityName = UserSingleton.getInstance().activeActivityClassName;
        if (activeActivityName == null) {
            // HomeActivity is added before the call intent, so it ends up below the call screen in
            // the built stack.
            Intent fillerIntent = new Intent(context, HomeActivity.class);
            fillerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            TaskStackBuilder.create(context)
                    .addNextIntent(fillerIntent)
                    .addNextIntent(intent)
                    .startActivities();
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Builds the UI and call state, but only starts signaling after the first layout pass through
     * checkPermissionsAndStart. The ring or ringback starts at the end of this method, before
     * permissions are known.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_call);

        // Lets the layout extend behind the status bar so the fullscreen video covers the whole
        // screen.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Lets the call screen appear over the lock screen, wake the display and keep it on for
        // the whole call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);


        // Replaces the process-wide handler for the lifetime of this screen so that a crash still
        // tells the peer. It sends close once answered and cancel before that. The crash is then
        // passed to the previous handler, which onDestroy restores.
        previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                try {
                    if (isCallAnswered) {
                        sendCallClose();
                    } else {
                        sendCallCancel();
                    }
                } finally {
                    // With no earlier handler nothing rethrows, so after the peer is told, the
                    // crash goes no further.
                    if (previousExceptionHandler != null) {
                        previousExceptionHandler.uncaughtException(thread, throwable);
                    }
                }
            }
        });

        // Resets connection state, since the ICE callbacks and offer handling rely on these
        // starting false and null.
        iceConnected = false;
        signalingParameters = null;

        // Create UI controls.
        pipRenderer = findViewById(R.id.pip_video_view);
        rlPipVideo = findViewById(R.id.rlPipVideo);
        ivMuteLocalAudio = findViewById(R.id.ivMuteLocalAudio);
        ivMuteLocalVideo = findViewById(R.id.ivMuteLocalVideo);
        overlayMutedVideo = findViewById(R.id.overlayMutedVideo);
        fullscreenRenderer = findViewById(R.id.fullscreen_video_view);
        // Created here but added only after it receives the intent extras as arguments below.
        callFragment = new CallFragment();

        // Show/hide call control fragment on view click.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleCallControlFragmentVisibility();
            }
        };

        // A tap on the pip swaps which feed is fullscreen; the touch listener further down can
        // consume the release after a drag so that this does not fire.
        pipRenderer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSwappedFeeds(!isSwappedFeeds);
            }
        });
        // Tapping the fullscreen video shows or hides the call controls, and only once ICE is
        // connected in a video call.
        fullscreenRenderer.setOnClickListener(listener);

        // Only the proxy goes into the list; the real renderer is chosen later through setTarget.
        remoteRenderers.add(remoteProxyRenderer);

        final Intent intent = getIntent();

        // Create video renderers.
        rootEglBase = EglBase.create();
        // Both renderers must be initialized on the shared EGL context before frames arrive; the
        // pip fits the whole frame and the fullscreen view crops to fill.
        pipRenderer.init(rootEglBase.getEglBaseContext(), null);
        pipRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        fullscreenRenderer.init(rootEglBase.getEglBaseContext(), null);
        fullscreenRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);

        // Places the pip surface above the fullscreen surface; without this, the two SurfaceViews
        // can draw in either order.
        pipRenderer.setZOrderMediaOverlay(true);
        pipRenderer.setEnableHardwareScaler(true /* enabled */);
        fullscreenRenderer.setEnableHardwareScaler(true /* enabled */);
        // Start with local feed in fullscreen and swap it to the pip when the call is connected.
        setSwappedFeeds(true /* isSwappedFeeds */);

        // Get Intent parameters.
        userModel = getIntent().getParcelableExtra("USER");
        // Missing extras default to false, so an intent without IS_INCOMING is treated as an
        // outgoing voice call.
        isIncoming = getIntent().getBooleanExtra("IS_INCOMING", false);
        isFromPush = getIntent().getBooleanExtra("FROM_PUSH", false);
        isVideo = getIntent().getBooleanExtra("IS_VIDEO", false);
        autoAnswer = getIntent().getBooleanExtra("AUTO_ANSWER", false);

        // Room id for the notification settings lookup only; startCall joins signaling with a room
        // id built from a different overload that also uses the peer's creation time.
        String roomId = Utils.generateRoomIdWithMe(userModel, UserSingleton.getInstance().getUser().created, UserSingleton.getInstance().getUser()._id);
        areNotificationSoundsEnabled = NotificationConfiguration.areNotificationSoundsEnabled(roomId);
        callNotificationConfiguration = NotificationConfiguration.getCurrentNotificationConfiguration(roomId, false, true);

        // CallFragment reads the same extras (USER, IS_INCOMING, IS_VIDEO and any others) to set
        // up its own views.
        callFragment.setArguments(intent.getExtras());
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.call_fragment_container, callFragment);
        ft.commit();

        // These global flags make the static starters refuse a second call; finishActivity and
        // onDestroy clear them.
        UserSingleton.getInstance().isInCall = true;
        UserSingleton.getInstance().userInCall = userModel;

        // Create peer connection client.
        peerConnectionParameters =
                new PeerConnectionClient.PeerConnectionParameters(isVideo, false, false,
                        VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_FPS, 0, "VP8", true, false,
                        0, null, false, false, false, false, false, false,
                        false, false, null);
        // The parameters above pass isVideo as the video flag, VIDEO_WIDTH by VIDEO_HEIGHT at
        // VIDEO_FPS, and the "VP8" codec name. The client is given the shared EGL base and this
        // activity as the receiver of its PeerConnectionEvents.
        peerConnectionClient = new PeerConnectionClient(KamappApplication.getAppContext(), rootEglBase,
                peerConnectionParameters, this);

        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        // Only the factory is created now; the peer connection itself is created in
        // onSocketConnectedInternal once signaling parameters exist.
        peerConnectionClient.createPeerConnectionFactory(options);

        //Get actual display name from contacts, if in contact list
        ContactsSingleton.getInstance().getContactWithFormattedNumber(userModel.phoneNumber, new ContactsSingleton.GetContact() {
            @Override
            public void getContact(ContactModel contactModel) {

                // Replaces the display name on the shared userModel with the local contact name,
                // or with the phone number when there is no contact, so later notifications and
                // CallFragment show a readable name.
                if (contactModel != null) {
                    userModel.displayName = contactModel.displayName;
                } else {
                    userModel.displayName = userModel.phoneNumber;
                }
            }
        });

        // For ending calls from background
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onEndFromBackgroundReceiver, new IntentFilter("END_CALL_FROM_BACKGROUND_VIEW"));

        // Screen size in pixels, read once and used to decide which quarter of the screen the pip
        // was dropped in.
        final int DEVICE_WIDTH = getActivity().getResources().getDisplayMetrics().widthPixels;
        final int DEVICE_HEIGHT = getActivity().getResources().getDisplayMetrics().heightPixels;

        // ACTION_MOVE keeps the pip centred under the finger; ACTION_UP works out the nearest
        // corner and animates the pip there. The return value decides whether the click listener
        // still runs.
        pipRenderer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int X = (int) event.getRawX();
                final int Y = (int) event.getRawY();
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        startX = X;
                        startY = Y;
                        break;
                    case MotionEvent.ACTION_UP:
                        // Counts as a click only if the release stays strictly within 20 px of the
                        // press on both axes.
                        notClick = !((startY - 20 < Y) && (startY + 20 > Y) && (startX - 20 < X) && (startX + 20 > X));

                        int[] location = new int[2];
                        rlPipVideo.getLocationOnScreen(location);
                        CallFragment.SnapCorner corner;
                        // Classifies by the pip centre against the screen centre. For example,
                        // with a 1080x1920 screen and a 300x400 pip at (100,200), the centre
                        // (250,400) is left of 540 and above 960, giving TOP_LEFT. A position that
                        // matches none of the first three tests falls to BOTTOM_RIGHT.
                        if (location[0] + rlPipVideo.getWidth() / 2 < DEVICE_WIDTH / 2 && location[1] + rlPipVideo.getHeight() / 2 < DEVICE_HEIGHT / 2) {
                            corner = CallFragment.SnapCorner.TOP_LEFT;
                        } else if (location[0] + rlPipVideo.getWidth() / 2 > DEVICE_WIDTH / 2 && location[1] + rlPipVideo.getHeight() / 2 < DEVICE_HEIGHT / 2) {
                            corner = CallFragment.SnapCorner.TOP_RIGHT;
                        } else if (location[0] + rlPipVideo.getWidth() / 2 < DEVICE_WIDTH / 2 && location[1] + rlPipVideo.getHeight() > DEVICE_HEIGHT / 2) {
                            corner = CallFragment.SnapCorner.BOTTOM_LEFT;
                        } else {
                            corner = CallFragment.SnapCorner.BOTTOM_RIGHT;
                        }
                        // CallFragment supplies the on-screen target for the corner; translating
                        // by target minus current position moves the view there over 250 ms.
                        int[] snapPositionPx = callFragment.getSnapCoordinates(corner, rlPipVideo.getWidth(), rlPipVideo.getHeight());
                        rlPipVideo.animate()
                                .translationXBy(snapPositionPx[0] - location[0])
                                .translationYBy(snapPositionPx[1] - location[1])
                                .setDuration(250)
                                .setInterpolator(new LinearOutSlowInInterpolator())
                                .start();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Centres the pip on the raw finger position; setX and setY work in parent
                        // coordinates, which match raw coordinates only while the parent starts at
                        // the screen origin.
                        rlPipVideo.setX(event.getRawX() - rlPipVideo.getWidth() / 2);
                        rlPipVideo.setY(event.getRawY() - rlPipVideo.getHeight() / 2);
                        break;
                    default:
                        break;
                }
                // On ACTION_UP, returning true after a drag consumes the release so the pip click
                // handler does not swap feeds.
                return notClick;
            }
        });

        // Marks when the screen was created; later used as the call's creation time in logs and
        // notifications.
        timeOfCallCreated = System.currentTimeMillis();

        final View root = getWindow().getDecorView().getRootView();
        // Removes itself before checking permissions, so the check runs exactly once, after the
        // window has been laid out and the permission dialog can be attached.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final ViewTreeObserver treeObserver = root.getViewTreeObserver();
                treeObserver.removeOnGlobalLayoutListener(this);
                checkPermissionsAndStart();
            }
        });

        // Starts ringing or ringback now, so the user hears it even while a permission dialog is
        // open.
        startAlert();
    }

    /**
     * Also re-entered from onRequestPermissionsResult. Each case picks one of three outcomes:
     * start the call; show a dialog that requests the missing permissions; or, when a permission
     * was asked before and the system no longer offers a rationale (permanently denied), show a
     * dialog that leads to app settings.
     */
    private void checkPermissionsAndStart() {

        //check if has permission granted at the moment
        boolean hasAudioPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        boolean hasVideoPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

        //check if we have already asked permission
        boolean asked_audio = KamappApplication.getEnterpriseSharedPreferences().haveAskedForPermission(Manifest.permission.RECORD_AUDIO);
        boolean asked_camera = KamappApplication.getEnterpriseSharedPreferences().haveAskedForPermission(Manifest.permission.CAMERA);


        // A video call needs both microphone and camera; each missing combination gets its own
        // icons and wording.
        if (isVideo) {
            if (!hasAudioPermission || !hasVideoPermission) {
                if (!hasAudioPermission && !hasVideoPermission) {
                    //both permission not granted
                    int[] drawables = new int[]{R.drawable.ic_mic_white_48, R.drawable.ic_photo_camera_white_48};

                    String description;
                    String[] permissions;
                    boolean openSettings;
                    // If either permission was already asked and no rationale is offered, the
                    // system will not show its prompt again, so permissions is null and the only
                    // option is the settings screen.
                    if ((asked_audio && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO)) ||
                            (asked_camera && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA))) {
                        //permission also denied, because shouldShowRequestPermissionRationale is false
                        description = getString(R.string.permission_camera_microphone_description_video_call) + " " + getString(R.string.permission_camera_microphone_settings);
                        permissions = null;
                        openSettings = true;
                    } else {
                        description = getString(R.string.permission_camera_microphone_description_video_call);
                        permissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
                        openSettings = false;
                    }
                    requestPermissions(description, drawables, permissions, openSettings);
                } else if (!hasAudioPermission) {
                    //audio not granted
                    boolean openSettings;
                    String[] permissions;
                    int[] drawables = new int[]{R.drawable.ic_mic_white_48};

                    String description;
                    if (asked_audio && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO)) {
                        //permission also denied, because shouldShowRequestPermissionRationale is false
                        description = getString(R.string.permission_microphone_description_video_call) + " " + getString(R.string.permission_microphone_settings);
                        permissions = null;
                        openSettings = true;
                    } else {
                        description = getString(R.string.permission_microphone_description_video_call);
                        permissions = new String[]{Manifest.permission.RECORD_AUDIO};
                        openSettings = false;
                    }
                    requestPermissions(description, drawables, permissions, openSettings);
                } else {
                    //video not granted
                    boolean openSettings;
                    String[] permissions;
                    int[] drawables = new int[]{R.drawable.ic_photo_camera_white_48};

                    String description;
                    if (asked_camera && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                        //permission also denied, because shouldShowRequestPermissionRationale is false
                        description = getString(R.string.permission_camera_description_video_call) + " " + getString(R.string.permission_camera_settings);
                        permissions = null;
                        openSettings = true;
                    } else {
                        description = getString(R.string.permission_camera_description_video_call);
                        permissions = new String[]{Manifest.permission.CAMERA};
                        openSettings = false;
                    }
                    requestPermissions(description, drawables, permissions, openSettings);
                }
            } else {
                //all permissions granted
                initVideoRenderers();
                // The camera preview is started before any signaling. An incoming call reports
                // call_received and is either accepted at once (autoAnswer) or announced with the
                // answer and decline notification; an outgoing call sends call_request.
                if (isIncoming) {
                    //Navigate incoming call
                    UserSingleton.getInstance().isInIncomingCall = true;
                    sendCallReceived();

                    if (autoAnswer) {
                        sendAcceptCall();
                        callFragment.switchToOngoingCallMode();
                        setOngoingCallNotification();
                    } else {
                        setIncomingCallNotification();
                    }
                } else {
                    sendCallRequest();
                }
            }
        } else {
            //voice call
            if (!hasAudioPermission) {
                // A voice call only needs the microphone; the denial handling matches the video
                // branches.
                boolean openSettings;
                String[] permissions;

                int[] drawables = new int[]{R.drawable.ic_mic_white_48};
                String description;
                if (asked_audio && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO)) {
                    //permission also denied, because shouldShowRequestPermissionRationale is false
                    description = getString(R.string.permission_microphone_description_voice_call) + " " + getString(R.string.permission_microphone_settings);
                    permissions = null;
                    openSettings = true;
                } else {
                    description = getString(R.string.permission_microphone_description_voice_call);
                    permissions = new String[]{Manifest.permission.RECORD_AUDIO};
                    openSettings = false;
                }
                requestPermissions(description, drawables, permissions, openSettings);
            } else {
                //audio permission granted
                if (isIncoming) {
                    //Navigate incoming call
                    UserSingleton.getInstance().isInIncomingCall = true;
                    // Same start sequence as the video branch, without the camera preview.
                    sendCallReceived();

                    if (autoAnswer) {
                        sendAcceptCall();
                        callFragment.switchToOngoingCallMode();
                        setOngoingCallNotification();
                    } else {
                        setIncomingCallNotification();
                    }
                } else {
                    sendCallRequest();
                }
            }
        }
    }

    /**
     * Shows the local camera fullscreen before the call connects, using a factory and texture
     * helper of its own. Its sink proxy targets fullscreenRenderer directly rather than
     * localProxyRenderer, so the preview ignores isSwappedFeeds.
     */
    private void initVideoRenderers() {
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        PeerConnectionFactory factory = PeerConnectionFactory.builder()
                .setOptions(options)
                .createPeerConnectionFactory();
        previewFactory = factory;


        localVideoCapturer = createVideoCapturer();

        // The false argument marks the source as a camera, not a screencast.
        localVideoSource = factory.createVideoSource(false);

        // Capture frames are produced on a dedicated "CaptureThread" sharing the root EGL context,
        // so the renderers can draw the textures.
        SurfaceTextureHelper surfaceTextureHelper =
                SurfaceTextureHelper.create("CaptureThread", rootEglBase.getEglBaseContext());
        previewSurfaceTextureHelper = surfaceTextureHelper;

        localVideoCapturer.initialize(surfaceTextureHelper, KamappApplication.getAppContext(), localVideoSource.getCapturerObserver());

        // Track id "100" only names the preview track within this factory.
        localVideoTrack = factory.createVideoTrack("100", localVideoSource);

        localVideoCapturer.startCapture(480, 320, 8);

        VideoSink localRenderer = new ProxyVideoSink();
        ProxyVideoSink temp = (ProxyVideoSink) localRenderer;
        temp.setTarget(fullscreenRenderer);
        localVideoRenderer = localRenderer;

        localVideoTrack.addSink(localVideoRenderer);
    }

    /**
     * Nulls each field after disposal, so a second call does nothing; disconnect and
     * onSocketConnectedInternal both call it.
     */
    private void disposePreviewResources() {
        if (previewSurfaceTextureHelper != null) {
            previewSurfaceTextureHelper.dispose();
            previewSurfaceTextureHelper = null;
        }
        if (previewFactory != null) {
            previewFactory.dispose();
            previewFactory = null;
        }
    }

    /**
     * The positive button either opens the app's system settings and ends the call screen, or
     * records the permissions as asked and starts the system request with code 8. The negative
     * button rejects an incoming call and closes the screen in both directions.
     */
    private void requestPermissions(String description, int[] drawables, final String[] permissionsArray, final boolean openSettings) {
        PermissionRequestDialog.with(getActivity())
                .setDescriptionText(description)
                .setDrawables(drawables)
                .setPositiveButtonText(openSettings ? getActivity().getString(R.string.settings) : getActivity().getString(R.string.continue_string))
                .setButtonListener(new PermissionRequestDialog.PermissionDialogButtonListener() {
                    @Override
                    public void onPositiveClicked(PermissionRequestDialog dialog) {
                        //proceed with request
                        if (openSettings) {
                            //permission was permanently denied, redirect user to app settings
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            getActivity().startActivity(intent);
                            finishActivity();
                        } else {
                            // Marked before the request so a later check can tell a first-time
                            // prompt from a denial the system will no longer re-prompt.
                            KamappApplication.getEnterpriseSharedPreferences().markPermissionsAsAsked(permissionsArray);
                            ActivityCompat.requestPermissions(getActivity(), permissionsArray, 8);
                        }
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegativeClicked(PermissionRequestDialog dialog) {
                        if (isIncoming) {
                            sendRejectCall();
                        }
                        finishActivity();
                        dialog.dismiss();
                    }
                })
                .showDialog();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Re-runs the whole check whatever the results, so a denial leads back to the rationale or
        // settings dialog and a grant starts the call.
        if (requestCode == 8) {
            checkPermissionsAndStart();
        }
    }

    /**
     * Uses the Camera2 API when the platform supports it, except on the LG-H815 model below
     * Android N, which is kept on Camera1.
     */
    private boolean useCamera2() {
        String model = Build.MODEL;
        String manufaturer = Build.MANUFACTURER;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && manufaturer.equalsIgnoreCase("LGE") && model.equalsIgnoreCase("LG-H815")) {
            return false;
        }
        return Camera2Enumerator.isSupported(this);
    }

    /**
     * Prefers the first front camera that yields a capturer, then any other camera. It returns
     * null when the device has no camera or none can be opened.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        Logging.d(TAG, "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating front facing camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        Logging.d(TAG, "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating other camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    // Activity interfaces
    @Override
    public void onStop() {
        // Pauses the call's video source while the screen is not visible; onStart resumes it.
        activityRunning = false;
        Timber.w("STOP");

        if (peerConnectionClient != null) {
            peerConnectionClient.stopVideoSource();
        }
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();

        Timber.w("START");
        // Resumes the peer connection's video source when the screen becomes visible again.
        activityRunning = true;

        if (peerConnectionClient != null) {
            peerConnectionClient.startVideoSource();
        }
    }

    @Override
    protected void onPause() {
        // The proximity sensor exists only after startCall has created the audio manager; it is
        // stopped while paused and restarted in onResume.
        if (audioManager != null) {
            if (audioManager.proximitySensor != null) {
                audioManager.proximitySensor.stop();
            }
        }
        Timber.w("PAUSE");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (audioManager != null) {
            if (audioManager.proximitySensor != null) {
                audioManager.proximitySensor.start();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // set up static values
        UserSingleton.getInstance().isInCall = false;
        UserSingleton.getInstance().userInCall = null;
        UserSingleton.getInstance().isInIncomingCall = false;

        // Stops the ring and vibration here too, since the screen can be destroyed without going
        // through finishActivity.
        stopMediaPlayer();
        stopVibrate();

        // broadcast manager destroy
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onEndFromBackgroundReceiver);
        // Detaches this activity from socket WebRTC events so no callback reaches a destroyed
        // screen.
        SocketManager.getInstance().setWebRtcListener(null);
        // Restore the handler replaced in onCreate, since the installed one refers to this activity.
        Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
        // Tears down media and signaling. disconnect ends with finishActivity, which repeats the
        // flag and notification cleanup done above.
        disconnect();
        activityRunning = false;
        try {
            // Released after disconnect has released both renderers that used this context; any
            // exception at this point is ignored.
            rootEglBase.release();
        } catch (Exception ignored) {

        }

        callFragment = null;
        super.onDestroy();
    }

    /**
     * On new intent onCreate method is not calling, but onNewIntent instead.
     *
     * @param intent new intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest extras.
        setIntent(intent);
        // These codes match the notification actions built below: answer, decline and hang up.
        // 0 means the intent did not come from a notification.
        int action = intent.getIntExtra(NotificationActionReceiver.NOTIFICATION_ACTION_TYPE, 0);

        switch (action) {
            case NotificationActionReceiver.NOTIFICATION_ANSWER:
                // Notification answer: accept, switch CallFragment to the ongoing layout, and
                // replace the incoming notification with the ongoing one.
                sendAcceptCall();
                callFragment.switchToOngoingCallMode();
                setOngoingCallNotification();
                break;
            case NotificationActionReceiver.NOTIFICATION_DECLINE:
                // Notification decline: reject the call and close the screen.
                sendRejectCall();
                finishActivity();
                break;
            case NotificationActionReceiver.NOTIFICATION_HANG_UP:
                // Notification hang-up sends call_cancel, which also finishes the screen.
                sendCallCancel();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onApplicationPaused() {
        super.onApplicationPaused();
        // If a busy, offline or rejected dialog is still showing when the app goes to the
        // background, the call screen is ended and the socket manager is closed and disconnected
        // instead of waiting for a tap.
        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
            finishActivity();
            SocketManager.getInstance().closeAndDisconnectEnterpriseSocket();
            SocketManager.getInstance().closeSocketManager();
        }
    }

    private void toggleCallControlFragmentVisibility() {
        // Controls toggle only during a connected video call and only after the fragment is
        // attached; otherwise taps are ignored.
        if (!iceConnected || !callFragment.isAdded() || !isVideo) {
            return;
        }
        // Show/hide call control fragment
        callControlFragmentVisible = !callControlFragmentVisible;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (callControlFragmentVisible) {
            ft.show(callFragment);
        } else {
            ft.hide(callFragment);
        }
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
    }

    /**
     * Runs when this side accepts or the remote side answers. It marks the call answered, stamps
     * the start time, joins the signaling room with a listening flow manager, and routes audio:
     * the speaker for video and the earpiece for voice.
     */
    private void startCall() {
        isCallAnswered = true;
        callStartedTimeMs = System.currentTimeMillis();

        manager = new WebRtcFlowManager();
        manager.setListener(this);
        // The room id is built from both users' ids and creation times; the peer joins the same
        // room, where offers, answers and candidates are exchanged.
        manager.connectToSocket(Utils.generateRoomIdWithMe(userModel._id, userModel.created, UserSingleton.getInstance().getUser().created, UserSingleton.getInstance().getUser()._id));

        // Create and audio manager that will take care of audio routing,
        // audio modes, audio device enumeration etc.
        audioManager = AppRTCAudioManager.create(getApplicationContext());
        // Must follow AppRTCAudioManager.create, because setSpeakerMode uses audioManager without
        // a null check.
        setSpeakerMode(isVideo);
        audioManager.start(new AppRTCAudioManager.AudioManagerEvents() {
            @Override
            public void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice audioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
                onAudioManagerDevicesChanged(audioDevice, availableAudioDevices);
            }
        });
    }

    // Should be called from UI thread
    private void callConnected() {
        // Stops the ringback; delta is the time from startCall to media connection, logged only.
        stopMediaPlayer();
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        Log.i(TAG, "Call connected: delay=" + delta + "ms");
        // A connection event can arrive after disconnect or after an error; in that case the UI is
        // left untouched.
        if (peerConnectionClient == null || isError) {
            Log.w(TAG, "Call is connected in closed or error state");
            return;
        }
        // Enable statistics callback.
        peerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD);
        // Once connected, the remote video moves fullscreen and the local video moves to the pip.
        setSwappedFeeds(false /* isSwappedFeeds */);
        callFragment.callConnected();
        setOngoingCallNotification();
    }

    /**
     * Only logs; the chosen device is the one set by setSpeakerMode.
     */
    private void onAudioManagerDevicesChanged(
            final AppRTCAudioManager.AudioDevice device, final Set<AppRTCAudioManager.AudioDevice> availableDevices) {
        Log.d(TAG, "onAudioManagerDevicesChanged: " + availableDevices + ", "
                + "selected: " + device);
    }

    // Disconnect from remote resources, dispose of local resources, and exit.
    private void disconnect() {
        // Detaches both proxies first so frames still in flight are dropped instead of reaching
        // renderers about to be released. It then closes the peer connection, releases renderers,
        // capture and audio, sets the result, leaves the room and finishes. Every step checks for
        // null, so a repeat call skips what is already gone.
        activityRunning = false;
        remoteProxyRenderer.setTarget(null);
        localProxyRenderer.setTarget(null);
        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        }
        if (pipRenderer != null) {
            pipRenderer.release();
            pipRenderer = null;
        }
        if (fullscreenRenderer != null) {
            fullscreenRenderer.release();
            fullscreenRenderer = null;
        }
        if (localVideoCapturer != null) {
            // If stopCapture is interrupted, dispose is skipped and the field stays set; the
            // exception is only printed.
            try {
                localVideoCapturer.stopCapture();
                localVideoCapturer.dispose();
                localVideoCapturer = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (localVideoSource != null) {
            localVideoSource.dispose();
            localVideoSource = null;
        }
        if (localVideoTrack != null) {
            // The sink is removed before the track is disposed, so the track never delivers to a
            // dropped sink.
            if (localVideoRenderer != null) {
                localVideoTrack.removeSink(localVideoRenderer);
                localVideoRenderer = null;
            }
            localVideoTrack.dispose();
            localVideoTrack = null;
        }
        disposePreviewResources();
        if (audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }
        // RESULT_OK only when ICE was connected and no error was reported.
        if (iceConnected && !isError) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }

        if (manager != null) {
            // After an error the peer is told with a call_close event carrying the cancel payload,
            // before leaving the room.
            if (isError) {
                JSONObject jsonObj = EmitCallJsonCreator.createEmitCallCancelMessage(userModel._id);
                SocketManager.getInstance().emitEnterpriseMessage("call_close", jsonObj);
            }
            manager.leaveAndDisconnect();
        }
        finishActivity();
    }

    /**
     * While visible, shows a non-cancelable dialog and disconnects on OK; otherwise it logs and
     * disconnects at once.
     */
    private void disconnectWithErrorMessage(final String errorMessage) {
        if (!activityRunning) {
            Log.e(TAG, "Critical error: " + errorMessage);
            disconnect();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getText(R.string.channel_error_title))
                    .setMessage(errorMessage)
                    .setCancelable(false)
                    .setNeutralButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    disconnect();
                                }
                            })
                    .create()
                    .show();
        }
    }

    /**
     * Only logs at debug level; nothing is shown to the user.
     */
    private void logAndToast(String msg) {
        Log.d(TAG, msg);
    }

    private void reportError(final String description) {
        // Posted to the UI thread, where isError is checked and set, so the first reported error
        // wins and later ones are dropped.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isError) {
                    isError = true;
                    disconnectWithErrorMessage(description);
                }
            }
        });
    }

    /**
     * Picks Camera2 or Camera1 through useCamera2. When no camera yields a capturer it reports
     * "Failed to open camera", which starts an error disconnect, and returns null.
     */
    private VideoCapturer createVideoCapturer() {
        VideoCapturer videoCapturer = null;
        if (useCamera2()) {
            Logging.d(TAG, "Creating capturer using camera2 API.");
            videoCapturer = createCameraCapturer(new Camera2Enumerator(this));
        } else {
            Logging.d(TAG, "Creating capturer using camera1 API.");
            videoCapturer = createCameraCapturer(new Camera1Enumerator(false));
        }
        if (videoCapturer == null) {
            reportError("Failed to open camera");
            return null;
        }
        return videoCapturer;
    }

    /**
     * true puts local video fullscreen and remote video in the pip; false is the reverse.
     * Mirroring follows the renderer showing the local feed, so the front camera reads like a
     * mirror.
     */
    private void setSwappedFeeds(boolean isSwappedFeeds) {
        Logging.d(TAG, "setSwappedFeeds: " + isSwappedFeeds);
        this.isSwappedFeeds = isSwappedFeeds;
        localProxyRenderer.setTarget(isSwappedFeeds ? fullscreenRenderer : pipRenderer);
        remoteProxyRenderer.setTarget(isSwappedFeeds ? pipRenderer : fullscreenRenderer);
        fullscreenRenderer.setMirror(isSwappedFeeds);
        pipRenderer.setMirror(!isSwappedFeeds);
    }

    // -----Implementation of AppRTCClient.AppRTCSignalingEvents ---------------
    private void onSocketConnectedInternal() {
        // Runs on the UI thread after signalingParameters is set. For video it creates a new
        // capturer for the call and then tears down the preview capturer, source, track and
        // factory. The peer connection is created with the two proxy sinks, then this side makes
        // the offer, or applies the received offer and makes the answer.
        final long delta = System.currentTimeMillis() - callStartedTimeMs;

        VideoCapturer videoCapturer = null;
        if (peerConnectionParameters.videoCallEnabled) {
            videoCapturer = createVideoCapturer();
            try {
                if (localVideoCapturer != null) {
                    localVideoCapturer.stopCapture();
                    localVideoCapturer.dispose();
                    localVideoCapturer = null;
                }
                if (localVideoSource != null) {
                    localVideoSource.dispose();
                    localVideoSource = null;
                }
                if (localVideoTrack != null) {
                    // The preview sink is removed before the track is disposed; the renderer field
                    // is cleared just below.
                    localVideoTrack.removeSink(localVideoRenderer);
                    localVideoTrack.dispose();
                    localVideoTrack = null;
                }
                if (localVideoRenderer != null) {
                    localVideoRenderer = null;
                }
                disposePreviewResources();

            } catch (
                    InterruptedException e) {
                e.printStackTrace();
            }
        }
        peerConnectionClient.createPeerConnection(localProxyRenderer,
                remoteRenderers, videoCapturer, signalingParameters);

        // The initiator creates the offer; the SDP is sent out in onLocalDescription.
        if (signalingParameters.initiator) {
            peerConnectionClient.createOffer();
        } else {
            // A non-initiator without an offer creates no answer here; onRemoteDescription creates
            // it when an offer arrives later.
            if (signalingParameters.offerSdp != null) {
                peerConnectionClient.setRemoteDescription(signalingParameters.offerSdp);

                // Create answer. Answer SDP will be sent to offering client in
                // PeerConnectionEvents.onLocalDescription event.

                peerConnectionClient.createAnswer();
            }
        }
    }

    /**
     * Stores the parameters and runs the setup on the UI thread, since the flow manager callbacks
     * can arrive on other threads.
     */
    public void onSocketConnected(final AppRTCClient.SignalingParameters params) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                signalingParameters = params;
                onSocketConnectedInternal();
            }
        });
    }

    @Override
    public void onRemoteDescription(final SessionDescription sdp) {
        // For a non-initiator this SDP is the offer and triggers an answer; for the initiator it
        // is the peer's answer and only needs to be applied.
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    Log.e(TAG, "Received remote SDP for non-initilized peer connection.");
                    return;
                }
                peerConnectionClient.setRemoteDescription(sdp);
                if (!signalingParameters.initiator) {
                    // Create answer. Answer SDP will be sent to offering client in
                    // PeerConnectionEvents.onLocalDescription event.

                    peerConnectionClient.createAnswer();
                }
            }
        });
    }

    /**
     * Each remote candidate is added on the UI thread, or dropped with a log if the client is
     * gone.
     */
    @Override
    public void onRemoteIceCandidate(final IceCandidate candidate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    Log.e(TAG, "Received ICE candidate for a non-initialized peer connection.");
                    return;
                }
                peerConnectionClient.addRemoteIceCandidate(candidate);
            }
        });
    }

    /**
     * Candidate removals are forwarded the same way as additions.
     */
    @Override
    public void onRemoteIceCandidatesRemoved(final IceCandidate[] candidates) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    Log.e(TAG, "Received ICE candidate removals for a non-initialized peer connection.");
                    return;
                }
                peerConnectionClient.removeRemoteIceCandidates(candidates);
            }
        });
    }

    @Override
    public void onChannelClose() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logAndToast("Remote end hung up; dropping PeerConnection");
                disconnect();
            }
        });
    }

    @Override
    public void onChannelError(final String description) {
        // Signaling errors take the same single-dialog error path as peer connection errors.
        reportError(description);
    }

    // -----Implementation of PeerConnectionClient.PeerConnectionEvents.---------
    // Send local peer connection SDP and ICE candidates to remote party.
    // Callbacks are routed to UI thread.
    @Override
    public void onLocalDescription(final SessionDescription sdp) {
        // The local SDP is sent with a type that matches this side's role. A bitrate cap is
        // applied only when the parameters carry a positive videoMaxBitrate.
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (signalingParameters.initiator) {
                    manager.sendSDP("offer", sdp.description);
                } else {
                    manager.sendSDP("answer", sdp.description);
                }
                if (peerConnectionParameters.videoMaxBitrate > 0) {
                    peerConnectionClient.setVideoMaxBitrate(peerConnectionParameters.videoMaxBitrate);
                }
            }
        });
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendMessageCandidate(candidate.sdpMLineIndex, candidate.sdpMid, candidate.sdp);
            }
        });
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
    }

    @Override
    public void onIceConnected() {
        // Only the flag changes here; the UI switches in onConnected.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                iceConnected = true;
            }
        });
    }

    @Override
    public void onIceDisconnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                iceConnected = false;
            }
        });
    }

    @Override
    public void onConnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callConnected();
            }
        });
    }

    @Override
    public void onDisconnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disconnect();
            }
        });
    }

    @Override
    public void onPeerConnectionClosed() {

    }

    @Override
    public void onPeerConnectionStatsReady(final StatsReport[] reports) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isError && iceConnected) {
                }
            }
        });
    }

    @Override
    public void onPeerConnectionError(final String description) {
        reportError(description);
    }


    //NEW EVENTS
    @Override
    public void onMessageSDPOfferReceived(final WebRtcFlowManager.WebRtcMessage webRtcMessage) {
        // The payload type string is turned into an SDP type with fromCanonicalForm. The first
        // offer creates non-initiator parameters holding it; if parameters already exist they are
        // passed on unchanged. onSocketConnected then posts the peer connection setup again on the
        // UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String description = webRtcMessage.payload.sdp;
                SessionDescription sdp = new SessionDescription(
                        SessionDescription.Type.fromCanonicalForm(webRtcMessage.payload.type),
                        description);

                if (signalingParameters == null) {
                    signalingParameters = new AppRTCClient.SignalingParameters(
                            createServers(),
                            false,
                            sdp
                    );
                }

                onSocketConnected(signalingParameters);
            }
        });
    }

    @Override
    public void onMessageSDPAnswerReceived(final WebRtcFlowManager.WebRtcMessage webRtcMessage) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String description = webRtcMessage.payload.sdp;
                SessionDescription sdp = new SessionDescription(
                        SessionDescription.Type.fromCanonicalForm(webRtcMessage.payload.type),
                        description);

                onRemoteDescription(sdp);
            }
        });
    }

    @Override
    public void onMessageIceCandidateReceived(WebRtcFlowManager.WebRtcMessage webRtcMessage) {
        // The IceCandidate constructor takes sdpMid, then sdpMLineIndex, then the candidate line;
        // the object is built on the calling thread and applied on the UI thread.
        final IceCandidate iceCandidate = new IceCandidate(
                webRtcMessage.payload.candidate.sdpMid,
                webRtcMessage.payload.candidate.sdpMLineIndex,
                webRtcMessage.payload.candidate.candidate);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onRemoteIceCandidate(iceCandidate);
            }
        });
    }

    @Override
    public void createOfferSDP() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                signalingParameters = new AppRTCClient.SignalingParameters(
                        createServers(),
                        true,
                        null
                );
                onSocketConnected(signalingParameters);
            }
        });
    }


    // Mute on/off embedded event
    @Override
    public void onVideoMuteOrUnMute(final boolean isVideoMuted) {
        // When the remote video is muted, local video goes fullscreen and the pip holding the
        // remote feed is hidden; unmuting restores the connected layout. CallFragment always gets
        // both stored mute flags.
        isRemoteVideoMuted = isVideoMuted;
        if (isVideoMuted) {
            muteRemoteVideo();
        } else {
            unMuteRemoteVideo();
        }
        if (callFragment != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callFragment.setMuted(isVideoMuted, isRemoteAudioMuted);
                }
            });
        }
    }

    @Override
    public void onAudioMuteOrUnMute(final boolean isAudioMuted) {
        isRemoteAudioMuted = isAudioMuted;
        if (callFragment != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callFragment.setMuted(isRemoteVideoMuted, isAudioMuted);
                }
            });
        }
    }

    /**
     * The remote feed sits in the pip only while the feeds are swapped, so the feeds are swapped
     * first when needed and then the pip is hidden.
     */
    private void muteRemoteVideo() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isSwappedFeeds) {
                    pipRenderer.setVisibility(View.GONE);
                } else {
                    setSwappedFeeds(true);
                    pipRenderer.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Returns to the connected layout, with remote fullscreen and local in a visible pip.
     */
    private void unMuteRemoteVideo() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setSwappedFeeds(false);
                pipRenderer.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Asks the peer to ring, with the media type, and shows the outgoing notification with its
     * hang-up action.
     */
    private void sendCallRequest() {
        JSONObject jsonObj = EmitCallJsonCreator.createEmitCallRequestMessage(userModel._id, isVideo);
        SocketManager.getInstance().emitEnterpriseMessage("call_request", jsonObj);
        setOutgoingCallNotification();
    }

    /**
     * label is the candidate's m-line index and id its mid, in the order the flow manager expects.
     */
    private void sendMessageCandidate(final int label, final String id, final String candidate) {
        manager.sendCandidate(label, id, candidate);
    }

    /**
     * Returns one STUN server followed by every TURN URL the flow manager knows. Without a STUN
     * URL from the manager a fixed public one is used, and missing TURN credentials default to
     * "turn"/"turn". For example, two TURN URLs give a list of three servers.
     */
    private LinkedList<PeerConnection.IceServer> createServers() {
        PeerConnection.IceServer stunServer;

        if (manager.stunServer != null) {
            stunServer = new PeerConnection.IceServer(manager.stunServer);
        } else {
            stunServer = new PeerConnection.IceServer("stun:stun.l.google.com:19302");
        }

        List<PeerConnection.IceServer> turnServers = new ArrayList<>();

        if (manager.turnServers.size() > 0) {
            String uname = (manager.turnUserName != null) ? manager.turnUserName : "turn";
            String pass = (manager.turnPass != null) ? manager.turnPass : "turn";

            for (String turnServer : manager.turnServers) {
                turnServers.add(new PeerConnection.IceServer(turnServer, uname, pass));
            }
        }

        LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
        iceServers.add(stunServer);
        iceServers.addAll(turnServers);
        return iceServers;
    }

    // Upon finishing the activity all event callbacks are disabled
    private void finishActivity() {
        // Clears the global call flags and the socket listener, removes all three call
        // notifications, and stops ring and vibration before finish. Repeated calls only repeat
        // these steps.
        UserSingleton.getInstance().isInCall = false;
        UserSingleton.getInstance().userInCall = null;
        UserSingleton.getInstance().isInIncomingCall = false;

        SocketManager.getInstance().setWebRtcListener(null);
        dismissAllNotifications();
        stopMediaPlayer();
        stopVibrate();

        finish();
    }

    @Override
    protected void callClose() {
        if (callFragment == null) {
            return;
        }
        // Duration is elapsed time since the chronometer base; for example, a base of 100000 ms
        // and a current elapsedRealtime of 160000 ms give 60000 ms.
        long callDuration = SystemClock.elapsedRealtime() - callFragment.getChronoCallTime().getBase();
        if (isIncoming) {
            if (isCallAnswered) {
                UtilsCalls.saveIncomingSuccessCall(isVideo, callStartedTimeMs, userModel, callDuration);
            } else {
                UtilsCalls.saveIncomingRejected(isVideo, callStartedTimeMs, userModel);
            }
        } else {
            if (isCallAnswered) {
                UtilsCalls.saveOutgoingSuccessCall(isVideo, callStartedTimeMs, userModel, callDuration);
            } else {
                UtilsCalls.saveOutgoingCancelCall(isVideo, callStartedTimeMs, userModel);
            }
        }
        disconnect();
    }

    // START CallFragment OnCallEvents handle
    @Override
    public void onCallEnd() {
        // An incoming call always sends call_close; an outgoing call sends call_close if answered
        // and call_cancel otherwise. Either path finishes the screen before the ongoing
        // notification is dismissed.
        if (isIncoming) {
            sendCallClose();
        } else {
            if (isCallAnswered) {
                sendCallClose();
            } else {
                sendCallCancel();
            }
        }
        dismissOngoingCallNotification();
    }

    @Override
    public void onCameraSwitch() {
        // Does nothing once disconnect has cleared the client.
        if (peerConnectionClient != null) {
            peerConnectionClient.switchCamera();
        }
    }

    @Override
    public void onToggleMic(boolean isMuted) {
        if (isMuted) {
            muteAudio();
        } else {
            unMuteAudio();
        }
    }

    @Override
    public void onSpeaker(boolean isSpeakerOn) {
        // Lets the user move audio between speaker and earpiece during the call.
        setSpeakerMode(isSpeakerOn);
    }

    /**
     * Needs audioManager, which exists only after startCall. Forcing the earpiece, setting the
     * default device and selecting it together keep the choice in place when devices change.
     */
    private void setSpeakerMode(boolean isSpeakerOn) {
        if (isSpeakerOn) {
            audioManager.setForceEarpiece(false);
            audioManager.setDefaultAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
            audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE); //for speaker-phone
        } else {
            audioManager.setForceEarpiece(true);
            audioManager.setDefaultAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
            audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE); //for earpiece
        }
    }

    @Override
    public void onVideoClicked(boolean isPaused) {
        // true stops sending local video; false resumes it.
        if (isPaused) {
            muteVideo();
        } else {
            unMuteVideo();
        }
    }

    @Override
    public void onTakeVoiceCall() {
        // Voice and video answers run the same steps; the media type was fixed when the screen
        // started.
        sendAcceptCall();
        setOngoingCallNotification();
    }

    @Override
    public void onTakeVideoCall() {
        sendAcceptCall();
        setOngoingCallNotification();
    }

    @Override
    public void onRejectCall() {
        // Rejects the incoming call and closes the screen.
        sendRejectCall();
    }

    // END CallFragment OnCallEvents handle

    private void muteVideo() {
        // Tells the peer, shows the muted icon and overlay, and stops the local source. If the
        // local feed was fullscreen it moves to the pip, so the muted overlay covers a small view.
        manager.sendMuteVideo("mute", "video");
        ivMuteLocalVideo.setVisibility(View.VISIBLE);
        overlayMutedVideo.setVisibility(View.VISIBLE);
        peerConnectionClient.stopVideoSource();

        if (isSwappedFeeds) {
            setSwappedFeeds(false);
        }
    }

    private void unMuteVideo() {
        // Reverses muteVideo, telling the peer first and then restarting the source.
        manager.sendMuteVideo("unmute", "video");
        ivMuteLocalVideo.setVisibility(View.GONE);
        overlayMutedVideo.setVisibility(View.GONE);
        peerConnectionClient.startVideoSource();

        if (isSwappedFeeds) {
            setSwappedFeeds(false);
        }
    }

    private void muteAudio() {
        // The third argument is the call's media type, sent alongside the audio mute state.
        manager.sendMuteAudio("mute", "audio", isVideo ? "video" : "audio");
        ivMuteLocalAudio.setVisibility(View.VISIBLE);
        peerConnectionClient.setAudioEnabled(false);
    }

    private void unMuteAudio() {
        manager.sendMuteAudio("unmute", "audio", isVideo ? "video" : "audio");
        ivMuteLocalAudio.setVisibility(View.GONE);
        peerConnectionClient.setAudioEnabled(true);
    }

    @Override
    public void onMinimize() {
        // Brings the existing HomeActivity to the front while the call screen and its media keep
        // running; the ongoing notification returns the user to the call.
        Intent homeIntent = new Intent(this, HomeActivity.class);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(homeIntent);
    }

    private void sendAcceptCall() {
        // The incoming notification is removed before call_answer is emitted; startCall then joins
        // the room, and the ring and vibration stop.
        dismissIncomingCallNotification();

        JSONObject jsonObj = EmitCallJsonCreator.createEmitCallAnswerMessage(userModel._id);
        SocketManager.getInstance().emitEnterpriseMessage("call_answer", jsonObj);
        switchToOngoingCallMode();
    }

    private void switchToOngoingCallMode() {
        // Order matters: startCall must run before stopMediaPlayer because audio routing starts
        // there. Vibration only ever runs for incoming calls.
        startCall();
        stopMediaPlayer();
        if (isIncoming) {
            stopVibrate();
        }
    }

    private void sendRejectCall() {
        // Passes the fixed code 3 to the reject message builder; logs the call as rejected, using
        // the creation time, then closes the screen.
        JSONObject jsonObj = EmitCallJsonCreator.createEmitCallRejectedMessage(userModel._id, 3);
        SocketManager.getInstance().emitEnterpriseMessage("call_reject", jsonObj);

        UtilsCalls.saveIncomingRejected(isVideo, timeOfCallCreated, userModel);
        finishActivity();
    }

    private void sendCallReceived() {
        // Tells the server the call reached this device, with an empty JSON payload.
        JSONObject jsonObj = new JSONObject();
        SocketManager.getInstance().emitEnterpriseMessage("call_received", jsonObj);
    }

    private void sendCallCancel() {
        // Emits call_cancel, finishes the screen, and logs an outgoing canceled call, even when
        // reached from the incoming side through onNewIntent or the crash handler.
        JSONObject jsonObj = EmitCallJsonCreator.createEmitCallCancelMessage(userModel._id);
        SocketManager.getInstance().emitEnterpriseMessage("call_cancel", jsonObj);

        finishActivity();
        UtilsCalls.saveOutgoingCancelCall(isVideo, timeOfCallCreated, userModel);
    }

    private void sendCallClose() {
        // The call_close event uses the same payload builder as cancel. CallFragment must still be
        // present, since its chronometer provides the duration before the call log is saved and
        // disconnect runs.
        JSONObject jsonObj = EmitCallJsonCreator.createEmitCallCancelMessage(userModel._id);
        SocketManager.getInstance().emitEnterpriseMessage("call_close", jsonObj);

        long callDuration = SystemClock.elapsedRealtime() - callFragment.getChronoCallTime().getBase();
        if (isIncoming) {
            if (isCallAnswered) {
                UtilsCalls.saveIncomingSuccessCall(isVideo, callStartedTimeMs, userModel, callDuration);
            } else {
                UtilsCalls.saveIncomingRejected(isVideo, callStartedTimeMs, userModel);
            }
        } else {
            if (isCallAnswered) {
                UtilsCalls.saveOutgoingSuccessCall(isVideo, callStartedTimeMs, userModel, callDuration);
            } else {
                UtilsCalls.saveOutgoingCancelCall(isVideo, callStartedTimeMs, userModel);
            }
        }
        disconnect();
    }

    private void startAlert() {
        // Incoming calls ring and vibrate in normal mode and only vibrate in vibrate mode.
        // Outgoing calls play ringback only in normal mode. Silent mode plays nothing either way.
        if (isIncoming) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_NORMAL:
                    playMusic();
                    startVibrate();
                    break;
                case AudioManager.RINGER_MODE_SILENT:
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    startVibrate();
                    break;
                default:
                    break;
            }
        } else {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_NORMAL:
                    playMusic();
                    break;
                case AudioManager.RINGER_MODE_SILENT:
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Outgoing calls loop the bundled ringback; incoming calls loop the configured tone only when
     * notification sounds are on. MediaPlayer.create returns null when the source cannot be
     * opened, and then nothing plays.
     */
    private void playMusic() {
        //if outgoing call
        if (!isIncoming) {
            mediaPlayer = MediaPlayer.create(getActivity(), R.raw.ringback);
            if (mediaPlayer != null) {
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }

        } else {
            if (areNotificationSoundsEnabled) {
                mediaPlayer = MediaPlayer.create(getActivity(), Uri.parse(callNotificationConfiguration.tone));
                if (mediaPlayer != null) {
                    mediaPlayer.setLooping(true);
                    mediaPlayer.start();
                }
            }
        }
    }

    /**
     * Stops and releases the player, then clears the field so later calls do nothing; several end
     * paths call it more than once.
     */
    private void stopMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void startVibrate() {
        // Vibrate setting 1 uses a pattern of 1000 ms wait and 1000 ms buzz, repeating from index
        // 0; any other value uses the configured pattern, repeated the same way until stopVibrate
        // cancels it.
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (mVibrator != null) {
            if (mVibrator.hasVibrator()) {
                if (callNotificationConfiguration.vibrate == 1) {
                    mVibrator.vibrate(new long[]{1000, 1000}, 0);
                } else {
                    mVibrator.vibrate(NotificationConfiguration.getVibrationPattern(callNotificationConfiguration.vibrate), 0);
                }
            }
        }
    }

    private void stopVibrate() {
        // Fetches the vibrator even when startVibrate never ran, so cancel works from any end
        // path.
        if (mVibrator == null) {
            mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }

        if (mVibrator != null) {
            if (mVibrator.hasVibrator()) {
                mVibrator.cancel();
            }
        }
    }

    /**
     * The local broadcast END_CALL_FROM_BACKGROUND_VIEW ends the call the same way as the hang-up
     * button.
     */
    private BroadcastReceiver onEndFromBackgroundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onCallEnd();
        }
    };

    @Override
    public void onBackPressed() {
        // Sends the same end message as onCallEnd; both paths finish the screen, and super then
        // handles the back press.
        if (isIncoming) {
            sendCallClose();
        } else {
            if (isCallAnswered) {
                sendCallClose();
            } else {
                sendCallCancel();
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void userBusy() {
        // The peer is busy: the outgoing notification and ringback stop, and the screen ends when
        // the dialog closes. The dialog is kept so onApplicationPaused can end the screen if the
        // app is left.
        dismissOutgoingCallNotification();

        stopMediaPlayer();
        BasicDialog dialog = BasicDialog.startOneButtonDialog(getActivity(), getString(R.string.user_busy_title), getString(R.string.user_busy_desc));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finishActivity();
            }
        });
        activeDialog = dialog;
        UtilsCalls.saveOutgoingUserBusy(isVideo, callStartedTimeMs, userModel);
    }

    @Override
    protected void userOffline() {
        // Same pattern as userBusy, logged as unreachable; the outgoing notification is left in
        // place until finishActivity removes it.
        stopMediaPlayer();
        BasicDialog dialog = BasicDialog.startOneButtonDialog(getActivity(), getString(R.string.user_offline_title), getString(R.string.user_offline_desc));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finishActivity();
            }
        });
        activeDialog = dialog;
        UtilsCalls.saveOutgoingUserUnreachable(isVideo, callStartedTimeMs, userModel);
    }

    @Override
    protected void callCancel() {
        // The caller gave up before this side answered, so a missed-call notification is posted
        // before the screen closes and the call is logged as canceled.
        setMissedCallNotification();

        stopMediaPlayer();
        stopVibrate();
        finishActivity();

        UtilsCalls.saveIncomingCanceled(isVideo, timeOfCallCreated, userModel);
    }

    @Override
    protected void userRejected() {
        // Same dialog-then-finish pattern as userBusy, logged as rejected by the peer.
        stopMediaPlayer();
        BasicDialog dialog = BasicDialog.startOneButtonDialog(getActivity(), getString(R.string.user_reject_title), getString(R.string.user_reject_desc));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finishActivity();
            }
        });
        activeDialog = dialog;
        UtilsCalls.saveOutgoingUserRejected(isVideo, callStartedTimeMs, userModel);
    }

    @Override
    protected void callAnswer() {
        // The peer accepted this outgoing call: the outgoing notification goes and the call starts
        // through the same startCall as an accepted incoming call.
        dismissOutgoingCallNotification();
        startCall();
    }

    @Override
    protected void onNotificationClicked(Message mess) {

    }

    @SuppressLint("StaticFieldLeak")
    private void setMissedCallNotification() {
        // The avatar work runs on the thread pool because it may download; the notification is
        // built in onPostExecute, tagged with the peer id and id 93.
        final AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                Bitmap avatarBitmap = null;
                String avatarUrl = Utils.getAvatarUrl(userModel.avatar);
                if (!TextUtils.isEmpty(avatarUrl)) {

                    // The cache file is named after the URL's String hashCode, so a URL is
                    // downloaded once and then read from disk; two URLs with equal hash codes
                    // would share one file.
                    String hashcode = String.valueOf(avatarUrl.hashCode());
                    File file = new File(Utils.getAvatarImageFolderPath(), hashcode);
                    if (!file.exists()) {
                        avatarBitmap = Utils.getBitmapFromURL(avatarUrl);
                        Utils.saveBitmapToFile(avatarBitmap, file.getAbsolutePath());
                    } else {
                        avatarBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    }

                    avatarBitmap = Utils.getCircleBitmap(avatarBitmap, KamappApplication.getAppContext());
                } else {
                    avatarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_avatar_contact);
                }

                return avatarBitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);

                // Falls back to the default avatar when the download or decode produced nothing.
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_avatar_contact);
                }
                // The null room id reads the general notification settings rather than those of a
                // room.
                NotificationChannelConfiguration notificationGroupConfiguration = NotificationConfiguration.getCurrentNotificationConfiguration(null, false, false);
                boolean areNotificationSoundsEnabled = NotificationConfiguration.areNotificationSoundsEnabled(null);

                Intent openActivityIntent = new Intent(getActivity(), HomeActivity.class);
                openActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                openActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                openActivityIntent.putExtra("MISSED_CALL", true);
                // A random request code keeps each missed-call PendingIntent from replacing an
                // earlier one.
                PendingIntent pIntent = PendingIntent.getActivity(getActivity(), FirebaseMessageHandler.randInt(0, 9999999), openActivityIntent, PendingIntent.FLAG_ONE_SHOT);

                Notification.Builder builder = new Notification.Builder(getActivity());
                builder.setContentTitle(getString(R.string.missed_call));
                builder.setWhen(System.currentTimeMillis());
                builder.setContentIntent(pIntent);
                builder.setAutoCancel(true);

                builder.setSmallIcon(R.drawable.kamapp_logo_white);

                Intent callIntent = new Intent("com.ralvaza.kamapp.NOTIFICATION_ACTION");
                // The call-back and reply actions are broadcasts to NotificationActionReceiver
                // carrying the peer and, for call back, the media type.
                callIntent.putExtra(NotificationActionReceiver.NOTIFICATION_ACTION_TYPE, NotificationActionReceiver.NOTIFICATION_CALL_BACK);
                callIntent.putExtra("IS_VIDEO", isVideo);
                callIntent.putExtra("USER", userModel);
                PendingIntent callPendIntent = PendingIntent.getBroadcast(getActivity(), NotificationActionReceiver.NOTIFICATION_CALL_BACK, callIntent, PendingIntent.FLAG_ONE_SHOT);
                builder.addAction(R.drawable.ic_call_white_24, getString(R.string.call_user), callPendIntent);

                Intent replyIntent = new Intent("com.ralvaza.kamapp.NOTIFICATION_ACTION");
                replyIntent.putExtra(NotificationActionReceiver.NOTIFICATION_ACTION_TYPE, NotificationActionReceiver.NOTIFICATION_REPLY);
                replyIntent.putExtra("USER", userModel);
                PendingIntent replyPendIntent = PendingIntent.getBroadcast(getActivity(), NotificationActionReceiver.NOTIFICATION_REPLY, replyIntent, PendingIntent.FLAG_ONE_SHOT);
                builder.addAction(R.drawable.ic_chat_white_24, getString(R.string.reply), replyPendIntent);

                // Vibrate setting 1 uses the system default vibration; other values use the
                // configured pattern.
                if (notificationGroupConfiguration.vibrate == 1) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                        builder.setDefaults(Notification.FLAG_GROUP_SUMMARY | Notification.DEFAULT_VIBRATE);
                    } else {
                        builder.setDefaults(Notification.DEFAULT_VIBRATE);
                    }
                } else {
                    builder.setVibrate(NotificationConfiguration.getVibrationPattern(notificationGroupConfiguration.vibrate));
                }
                builder.setLights(NotificationConfiguration.getNotificationColor(notificationGroupConfiguration.light), LED_ON_MS, LED_OFF_MS);
                if (areNotificationSoundsEnabled) {
                    builder.setSound(Uri.parse(notificationGroupConfiguration.tone));
                }

                //customize missed call text
                String missedCall = getString(R.string.missed_call_notification);
                if (isVideo) {
                    missedCall = getString(R.string.missed_video_call_notification);
                }
                // The template's "%%" is replaced by the peer's name when one is set, and "??" by
                // the creation time formatted as day.month.year. hours:minutes:seconds.
                if (userModel.name != null) {
                    missedCall = missedCall.replace("%%", userModel.name);
                }
                String date = Utils.generateDate("d.M.yyyy. HH:mm:ss", timeOfCallCreated);
                String text = missedCall.replace("??", date);
                builder.setContentText(text);
                builder.setStyle(new Notification.BigTextStyle().bigText(text));

                // On Lollipop and later, category and high priority are set for the heads-up
                // display; older versions show the text as a ticker.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setCategory(Notification.CATEGORY_PROMO);
                    builder.setPriority(Notification.PRIORITY_HIGH); //must be set for heads-up
                } else {
                    builder.setTicker(text);
                }

                builder.setLargeIcon(bitmap);

                Notification notification = builder.build();
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The tag is the peer id, so missed calls from different users are kept as
                // separate notifications.
                mNotificationManager.notify(userModel._id, 93, notification);
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Outgoing call notification, tag peer id and id 92. Tapping sends the resume action and the hang-up
     * button the hang-up action. FLAG_CANCEL_CURRENT replaces an earlier pending intent with the same request
     * code, so the extras are current.
     */
    private void setOutgoingCallNotification() {
        Intent intent = new Intent(getActivity(), HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("MISSED_CALL", true);

        Intent openIntent = new Intent("com.ralvaza.kamapp.NOTIFICATION_ACTION");
        // Tapping the notification sends the resume action as a broadcast to
        // NotificationActionReceiver, with the peer and media type.
        openIntent.putExtra(NotificationActionReceiver.NOTIFICATION_ACTION_TYPE, NotificationActionReceiver.NOTIFICATION_RESUME_CALL_SCREEN);
        openIntent.putExtra("USER", userModel);
        openIntent.putExtra("IS_VIDEO", isVideo);
        PendingIntent openPendIntent = PendingIntent.getBroadcast(getActivity(), NotificationActionReceiver.NOTIFICATION_RESUME_CALL_SCREEN, openIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

        // All call notifications use the app's general channel returned by
        // NotificationChannelManager.
        String notificationChannelId = NotificationChannelManager.getGeneralNotificationChannel(KamappApplication.getAppContext());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity(), notificationChannelId);
        builder.setContentTitle(getString(R.string.calling));
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(openPendIntent);
        builder.setAutoCancel(true);

        builder.setSmallIcon(R.drawable.kamapp_logo_white);

        Intent endIntent = new Intent("com.ralvaza.kamapp.NOTIFICATION_ACTION");
        endIntent.putExtra(NotificationActionReceiver.NOTIFICATION_ACTION_TYPE, NotificationActionReceiver.NOTIFICATION_HANG_UP);
        endIntent.putExtra("USER", userModel);
        endIntent.putExtra("IS_VIDEO", isVideo);
        endIntent.putExtra("TIME_CREATED", timeOfCallCreated);
        PendingIntent endPendIntent = PendingIntent.getBroadcast(getActivity(), NotificationActionReceiver.NOTIFICATION_HANG_UP, endIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
        builder.addAction(R.drawable.ic_call_end_white_24, getString(R.string.hang_up), endPendIntent);

        Notification notification = builder.build();
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(userModel._id, 92, notification);
    }

    private void dismissOutgoingCallNotification() {
        // Cancels only the outgoing notification for this peer (tag peer id, id 92).
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.cancel(userModel._id, 92);
        }
    }

    /**
     * Incoming call notification, tag peer id and id 91, with answer and decline
     * actions, the same codes onNewIntent handles.
     */
    private void setIncomingCallNotification() {
        Intent intent = new Intent(getActivity(), HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("MISSED_CALL", true);

        Intent openIntent = new Intent("com.ralvaza.kamapp.NOTIFICATION_ACTION");
        openIntent.putExtra(NotificationActionReceiver.NOTIFICATION_ACTION_TYPE, NotificationActionReceiver.NOTIFICATION_RESUME_CALL_SCREEN);
        openIntent.putExtra("USER", userModel);
        openIntent.putExtra("IS_VIDEO", isVideo);
        PendingIntent openPendIntent = PendingIntent.getBroadcast(getActivity(), NotificationActionReceiver.NOTIFICATION_RESUME_CALL_SCREEN, openIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

        String notificationChannelId = NotificationChannelManager.getGeneralNotificationChannel(KamappApplication.getAppContext());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity(), notificationChannelId);
        builder.setContentTitle(getString(R.string.incoming_call));
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(openPendIntent);
        builder.setAutoCancel(true);

        builder.setSmallIcon(R.drawable.kamapp_logo_white);

        // Answer call
        Intent answerIntent = new Intent("com.ralvaza.kamapp.NOTIFICATION_ACTION");
        answerIntent.putExtra(NotificationActionReceiver.NOTIFICATION_ACTION_TYPE, NotificationActionReceiver.NOTIFICATION_ANSWER);
        answerIntent.putExtra("USER", userModel);
        answerIntent.putExtra("IS_VIDEO", isVideo);
        answerIntent.putExtra("TIME_CREATED", timeOfCallCreated);
        PendingIntent answerPendIntent = PendingIntent.getBroadcast(getActivity(), NotificationActionReceiver.NOTIFICATION_ANSWER, answerIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
        // The answer icon follows the media type; the answer and decline actions carry
        // TIME_CREATED as well.
        builder.addAction(isVideo ? R.drawable.ic_video_white : R.drawable.ic_call_white_24, getString(R.string.answer), answerPendIntent);

        //Reject call
        Intent rejectIntent = new Intent("com.ralvaza.kamapp.NOTIFICATION_ACTION");
        rejectIntent.putExtra(NotificationActionReceiver.NOTIFICATION_ACTION_TYPE, NotificationActionReceiver.NOTIFICATION_DECLINE);
        rejectIntent.putExtra("USER", userModel);
        rejectIntent.putExtra("IS_VIDEO", isVideo);
        rejectIntent.putExtra("TIME_CREATED", timeOfCallCreated);
        PendingIntent rejectPendIntent = PendingIntent.getBroadcast(getActivity(), NotificationActionReceiver.NOTIFICATION_DECLINE, rejectIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
        builder.addAction(R.drawable.ic_call_end_white_24, getString(R.string.decline), rejectPendIntent);

        Notification notification = builder.build();
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(userModel._id, 91, notification);
    }

    private void dismissIncomingCallNotification() {
        // Cancels the incoming notification for this peer (tag peer id, id 91).
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.cancel(userModel._id, 91);
        }
    }

    private void setOngoingCallNotification() {
        // Removes the ringing-phase notifications first, so only the ongoing one remains.
        dismissIncomingCallNotification();
        dismissOutgoingCallNotification();

        Intent intent = new Intent(getActivity(), CallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Intent openIntent = new Intent("com.ralvaza.kamapp.NOTIFICATION_ACTION");
        openIntent.putExtra(NotificationActionReceiver.NOTIFICATION_ACTION_TYPE, NotificationActionReceiver.NOTIFICATION_RESUME_CALL_SCREEN);
        openIntent.putExtra("USER", userModel);
        openIntent.putExtra("IS_VIDEO", isVideo);
        // FLAG_UPDATE_CURRENT keeps an existing PendingIntent with this request code and refreshes
        // its extras, whereas the ringing notifications cancel and recreate theirs.
        PendingIntent openPendIntent = PendingIntent.getBroadcast(getActivity(), NotificationActionReceiver.NOTIFICATION_RESUME_CALL_SCREEN, openIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        String notificationChannelId = NotificationChannelManager.getGeneralNotificationChannel(KamappApplication.getAppContext());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity(), notificationChannelId);
        builder.setContentTitle(isVideo ? getString(R.string.ongoing_video_call) : getString(R.string.ongoing_voice_call));
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(openPendIntent);
        builder.setOngoing(true); // Ongoing notifications cannot be dismissed by the user, and thus should be used sparingly!
        builder.setSmallIcon(R.drawable.kamapp_logo_white);

        // Hang up call
        Intent hideIntent = new Intent("com.ralvaza.kamapp.NOTIFICATION_ACTION");
        hideIntent.putExtra(NotificationActionReceiver.NOTIFICATION_ACTION_TYPE, NotificationActionReceiver.NOTIFICATION_HANG_UP);
        hideIntent.putExtra("USER", userModel);
        hideIntent.putExtra("IS_VIDEO", isVideo);
        hideIntent.putExtra("TIME_CREATED", timeOfCallCreated);
        PendingIntent hidePendIntent = PendingIntent.getBroadcast(getActivity(), NotificationActionReceiver.NOTIFICATION_HANG_UP, hideIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_call_end_white_24, getString(R.string.hang_up), hidePendIntent);

        Notification notification = builder.build();
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted with the peer id tag and id 94; onCallEnd and finishActivity cancel it.
        mNotificationManager.notify(userModel._id, 94, notification);
    }

    private void dismissOngoingCallNotification() {
        // Cancels the ongoing notification for this peer (tag peer id, id 94).
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.cancel(userModel._id, 94);
        }
    }

    private void dismissAllNotifications() {
        // Clears all three call notifications; the missed-call notification (id 93) is left.
        dismissOutgoingCallNotification();
        dismissIncomingCallNotification();
        dismissOngoingCallNotification();
    }

    /**
     * Forwards video frames to a target sink that can be switched at runtime.
     */
    private class ProxyVideoSink implements VideoSink {
        /**
         * null drops frames with a log line. onFrame and setTarget lock the same instance, so
         * setTarget cannot change the target in the middle of a delivery.
         */
        private VideoSink target;

        @Override
        synchronized public void onFrame(VideoFrame frame) {
            if (target == null) {
                Logging.d(TAG, "Dropping frame in proxy because target is null.");
                return;
            }

            target.onFrame(frame);
        }

        synchronized public void setTarget(VideoSink target) {
            this.target = target;
        }
    }
}
