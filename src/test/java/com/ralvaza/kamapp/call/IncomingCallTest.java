/*
 * Plays incoming voice calls from Bob, a second account driven through OtherUser sockets, against
 * the signed-in app with Home open. Setup signs in, grants the microphone, opens Home, and
 * connects Bob to the call event socket. It also joins Bob to the call's signalling room, where
 * answerOffer replies to the app's WebRTC offer as Bob's device would. ring, act, swipe and
 * endCall act out what Android and the user do: start the call screen over a stopped Home, tap
 * notification actions, drag the answer or decline knob, and bring Home back. Each call screen is
 * kept in screens so closeTheApp can destroy any left alive.
 */
package com.ralvaza.kamapp.call;

import static com.ralvaza.kamapp.testing.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.call.webrtc.apprtc.CallActivity;
import com.ralvaza.kamapp.home.HomeActivity;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.testing.OtherUser;
import com.ralvaza.kamapp.testing.ServerStandIn;
import com.ralvaza.kamapp.utils.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import io.socket.client.Ack;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

/** Another device calls the signed-in app, which answers or declines on its call screen or from its notification. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    private static ServerStandIn server;
    private UserModel me;
    private OtherUser bob;
    private HomeActivity home;
    /**
     * Every call screen ring has opened, so teardown can destroy those not yet destroyed.
     */
    private final List<CallActivity> screens = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServerStandIn.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void signedInWithHomeOpen() throws Exception {
        newProcess(server);
        me = signedUpEarlier();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO); // the user allowed the microphone
        home = next(launch(), HomeActivity.class);
        bob = OtherUser.signUp(server, "+34600000002", "Bob");
        // Bob listens for these events; received(name) later returns what arrived for each name.
        bob.socket("kamappenterprise", "call_received", "call_answer", "call_failed", "call_close");
        // Ringing starts only after Bob sees this user online.
        waitFor(() -> bob.seesOnline(me));
        // Bob's phone waits in the call's signalling room and answers the app's offer, as his app does
        Socket signaling = bob.socket("signaling");
        signaling.on("message", args -> answerOffer(signaling, (JSONObject) args[0]));
        // The signalling room id Utils derives from both users' ids and creation times.
        String room = Utils.generateRoomIdWithMe(bob.user._id, bob.user.created, me.created, me._id);
        boolean[] joined = new boolean[1];
        // The join's acknowledgement sets joined[0]; the same listener runs now and on every
        // reconnection.
        Emitter.Listener join = args -> signaling.emit("join", room, (Ack) ack -> joined[0] = true);
        signaling.on(Socket.EVENT_CONNECT, join); // again after a reconnection
        join.call();
        waitFor(() -> joined[0]);
    }

    @After
    public void closeTheApp() {
        // Bob's sockets are closed first, then every call screen still alive and Home are
        // destroyed.
        bob.close();
        for (CallActivity screen : screens) if (!screen.isDestroyed()) controller(screen).pause().stop().destroy();
        controller(home).pause().stop().destroy();
    }

    @Test
    public void swipeAnswersOnceAndConnectsThenSwipeDeclinesTheNextCall() throws Exception {
        CallActivity call = ring();
        swipe(call, R.id.btnTakeVoiceCall);
        waitFor(() -> connected(call));
        assertTrue(connected(call));
        // The answer reaches Bob exactly once.
        assertEquals(1, bob.received("call_answer").size());
        // Home is brought back before the next call, so ring can start the second screen from it.
        endCall(call);

        CallActivity second = ring();
        swipe(second, R.id.btnRejectCall);
        waitFor(() -> bob.received("call_failed").size() == 1);
        assertEquals(3, ((JSONObject) bob.received("call_failed").get(0)[0]).getInt("failedType")); // rejected
        assertTrue(second.isFinishing());
    }

    @Test
    public void notificationAnswersAndDeclinesTheRingingScreenAndAGivenUpCallIsMissed() throws Exception {
        CallActivity call = ring();
        // The Answer action must be handled by the ringing screen itself, not by a new one.
        assertSame(call, act(call, 0)); // Answer
        waitFor(() -> connected(call));
        assertTrue(connected(call));
        assertEquals(1, bob.received("call_answer").size());
        endCall(call);

        CallActivity second = ring();
        assertSame(second, act(second, 1)); // Decline
        waitFor(() -> bob.received("call_failed").size() == 1);
        assertEquals(3, ((JSONObject) bob.received("call_failed").get(0)[0]).getInt("failedType"));
        assertTrue(second.isFinishing());
        endCall(second);

        CallActivity third = ring();
        // Bob cancels while the call is still ringing.
        bob.emit("call_cancel", new JSONObject().put("userId", me._id)); // Bob gives up
        waitFor(() -> notification(93) != null);
        String text = notification(93).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // The missed-call text must name Bob and carry a date and time of the form d.m.yyyy.
        // hh:mm:ss, with one or two digits for day and month.
        assertTrue(text, text.contains("Bob") && text.matches(".*\\d{1,2}\\.\\d{1,2}\\.\\d{4}\\. \\d\\d:\\d\\d:\\d\\d.*"));
        assertTrue(third.isFinishing());
    }

    /** Bob calls; the call screen opens over Home, which Android pauses and stops. */
    private CallActivity ring() throws Exception {
        // Bob emits call_request naming this user.
        bob.emit("call_request", new JSONObject().put("userId", me._id).put("mediaType", 1));
        CallActivity call = next(home, CallActivity.class);
        // Home is paused and stopped by hand, as Android would do when the call screen covers it.
        controller(home).pause().stop();
        screens.add(call);
        // The count is taken first, so the wait needs a new call_received event as well as the
        // ringing notification 91.
        int answers = bob.received("call_received").size();
        waitFor(() -> bob.received("call_received").size() > answers && notification(91) != null);
        assertNotNull(notification(91)); // the ringing notification
        return call;
    }

    /** The call screen closes and Home comes back. */
    private void endCall(CallActivity call) {
        if (!call.isFinishing()) click(call, R.id.btnEndCall);
        assertTrue(call.isFinishing());
        controller(call).pause().stop().destroy();
        // The call screen's fragment manager must be destroyed with the activity.
        assertTrue(call.getSupportFragmentManager().isDestroyed()); // its call screen fragment ended with it
        // Home is restarted and resumed, then the looper runs for 100 ms.
        controller(home).restart().resume();
        idle(100);
    }

    /** Taps an action of the ringing notification; Android hands the intent it starts to the screen on top where its launch mode says so. */
    private Activity act(CallActivity ringing, int action) throws Exception {
        // Sends the action's PendingIntent; the activity intent it starts is then read from Home's
        // shadow.
        notification(91).actions[action].actionIntent.send();
        idle(100);
        Intent started = shadowOf(home).getNextStartedActivity();
        ActivityInfo info = home.getPackageManager().getActivityInfo(started.getComponent(), 0);
        assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
        // A singleTop screen receives the intent through newIntent on the existing ringing screen;
        // otherwise a new CallActivity is built from it.
        if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
            controller(ringing).newIntent(started);
            return ringing;
        }
        return Robolectric.buildActivity(CallActivity.class, started).setup().get(); // a new screen
    }

    private Notification notification(int id) {
        NotificationManager manager = home.getSystemService(NotificationManager.class);
        // The app's notifications are looked up under Bob's user id as tag.
        return shadowOf(manager).getNotification(bob.user._id, id);
    }

    /** The user drags the knob from its start to the track's far end and lets go. */
    private static void swipe(Activity screen, int id) {
        View button = screen.findViewById(id);
        // Waits for layout, since a zero width would put every touch at the same x.
        waitFor(() -> button.getWidth() > 0);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        float y = at[1] + button.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View window = screen.getWindow().getDecorView();
        // Touch starts 5 px in from the knob's left edge at its vertical centre. Ten moves follow,
        // each a tenth of the width further and 10 ms apart, and the finger lifts at the far edge
        // 110 ms after the down. For example, a 200 px knob gives moves at +20, +40 … +200.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 5, y, 0));
        for (int i = 1; i <= 10; i++)
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, at[0] + button.getWidth() * i / 10f, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, at[0] + button.getWidth(), y, 0));
        idle(300);
    }

    /** The voice call's timer runs once the peer connection reports connected. */
    private static boolean connected(Activity call) {
        // isShown is true only when the chronometer and all its ancestors are visible.
        return call.findViewById(R.id.chronoCallTime).isShown();
    }

    private static void answerOffer(Socket signaling, JSONObject offer) {
        try {
            // Ignores every message except offers. Each offer's sender gets, with the same sid, a
            // fixed answer and then a single host candidate.
            if (!"offer".equals(offer.getString("type"))) return;
            String to = offer.getString("from"), sid = offer.getString("sid");
            signaling.emit("message", new JSONObject().put("to", to).put("sid", sid).put("type", "answer")
                    .put("payload", new JSONObject().put("type", "answer").put("sdp", "v=0\r\no=- 2 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")));
            signaling.emit("message", new JSONObject().put("to", to).put("sid", sid).put("type", "candidate")
                    .put("payload", new JSONObject().put("candidate", new JSONObject().put("sdpMLineIndex", 0).put("sdpMid", "audio")
                            .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host"))));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
