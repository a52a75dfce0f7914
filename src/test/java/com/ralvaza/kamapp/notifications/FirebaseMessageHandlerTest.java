/*
 * Feeds FirebaseMessageHandler data maps as FCM delivers them and checks what reaches the
 * notification manager and the started activities. Text pushes for one room are grouped into a
 * single notification, tagged with the room id, whose lines grow with each push. Dismissing that
 * notification clears its lines, a muted sender yields no notification, and a call push starts
 * CallActivity instead.
 */
package com.ralvaza.kamapp.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.ralvaza.kamapp.call.webrtc.apprtc.CallActivity;
import com.ralvaza.kamapp.home.HomeActivity;
import com.ralvaza.kamapp.models.NotificationModel;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.utils.NotificationDismissedReceiver;
import com.ralvaza.kamapp.utils.cryptor.Cryptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessageHandlerTest {

    /**
     * Sender JSON shared by every push. Its id u2 is what the mute test adds and what PUSH_DATA
     * must carry.
     */
    private static final String SENDER = "{\"id\":\"u2\",\"name\":\"Ana\",\"created\":5}";

    /**
     * Builds a text push for room-1. The message JSON embeds the text encrypted with Cryptor, so
     * the handler must decrypt it to show the plain words checked below.
     */
    private Map<String, String> textPush(String text) {
        Map<String, String> data = new HashMap<>();
        data.put("sender", SENDER);
        data.put("message", "{\"id\":\"m1\",\"type\":1,\"message\":\"" + Cryptor.getInstance().encryptString(text) + "\"}");
        data.put("roomId", "room-1");
        data.put("timestamp", "1700000000000");
        return data;
    }

    private void receive(Map<String, String> data) {
        // Each call creates a new service through setupService and calls onMessageReceived on it.
        Robolectric.setupService(FirebaseMessageHandler.class)
                .onMessageReceived(new RemoteMessage.Builder("kamapp@fcm").setData(data).build());
    }

    @Test
    public void textPushBecomesOneNotificationPerChatThatOpensHome() {
        Application app = RuntimeEnvironment.getApplication();
        receive(textPush("hello"));
        receive(textPush("are you there?"));

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Two pushes for the same room leave one notification. Its title is the sender's name, its
        // text is the latest push, and its lines hold both texts, oldest first.
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getNotification("room-1", FirebaseMessageHandler.MESSAGE_NOTIFICATION_ID);
        assertEquals("Ana", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("are you there?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals("hello", lines[0].toString());
        assertEquals(2, lines.length);

        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        NotificationModel model = (NotificationModel) open.getSerializableExtra("PUSH_DATA");
        assertEquals("u2", model.from.id);
        assertEquals(1700000000000L, model.timestamp);

        // Swiping it away forgets the chat's lines, so the next push starts a new list.
        Intent dismissed = shadowOf(notification.deleteIntent).getSavedIntent();
        assertEquals(NotificationDismissedReceiver.class.getName(), dismissed.getComponent().getClassName());
        // The receiver is run with the notification's own delete intent, as a swipe would send it.
        // The next push then shows a single line.
        new NotificationDismissedReceiver().onReceive(app, dismissed);
        receive(textPush("new day"));
        notification = shadowOf(manager).getNotification("room-1", FirebaseMessageHandler.MESSAGE_NOTIFICATION_ID);
        assertEquals(1, notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
    }

    @Test
    public void mutedChatStaysSilent() {
        UserSingleton.getInstance().mutedUsers.add("u2");
        try {
            receive(textPush("hello"));
        } finally {
            // The finally block removes u2 again, so the shared UserSingleton does not stay muted
            // for later tests even if receive throws.
            UserSingleton.getInstance().mutedUsers.remove("u2");
        }
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void callPushOpensTheIncomingCallScreen() {
        Map<String, String> data = new HashMap<>();
        data.put("sender", SENDER);
        data.put("mediaType", "2");
        receive(data);

        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // One other started activity is tolerated before CallActivity. A call push with mediaType
        // 2 must ask for video, mark the start as coming from a push, and post no message
        // notification.
        if (call != null && !CallActivity.class.getName().equals(call.getComponent().getClassName())) {
            call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertTrue(call.getBooleanExtra("IS_VIDEO", false));
        assertTrue(call.getBooleanExtra("FROM_PUSH", false));
        assertNull(shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getNotification("room-1", FirebaseMessageHandler.MESSAGE_NOTIFICATION_ID));
    }
}
