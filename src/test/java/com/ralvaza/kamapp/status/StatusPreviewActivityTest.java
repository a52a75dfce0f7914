/*
 * Opens StatusPreviewActivity with one contact whose two text statuses are listed newest first,
 * and records the status broadcasts it sends through LocalBroadcastManager. Only statuses with
 * seen set are recorded, so the list gives the order in which the viewer marked them. Advancing
 * the main looper's clock by 3.5 seconds twice moves the viewer on to the second status and then
 * past the last one.
 */
package com.ralvaza.kamapp.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.status.models.Status;
import com.ralvaza.kamapp.status.models.StatusContact;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatusPreviewActivityTest {

    /**
     * The text is status followed by the id, and the sender is friend, matching the contact's
     * userId.
     */
    private static Status textStatus(String id, long created) {
        Status status = new Status();
        status._id = id;
        status.type = Status.TYPE_TEXT;
        status.text = "status " + id;
        status.userId = "friend";
        status.created = created;
        return status;
    }

    /**
     * Gives up after 100 rounds of 20 ms without asserting anything; the caller's checks on seen
     * then fail if the count was not reached.
     */
    private static void waitFor(List<String> seen, int count) throws InterruptedException {
        for (int i = 0; i < 100 && seen.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void statusesPlayInTurnAreMarkedSeenAndTheViewerClosesAfterTheLast() throws Exception {
        long now = System.currentTimeMillis();
        ArrayList<Status> statuses = new ArrayList<>();
        statuses.add(textStatus("second", now - 1000));
        // first is older but added second, so seen starting with first shows that the viewer plays
        // the oldest status first.
        statuses.add(textStatus("first", now - 2000));
        StatusContact friend = new StatusContact("Friend", statuses);
        friend.userId = "friend";
        ArrayList<StatusContact> contacts = new ArrayList<>();
        contacts.add(friend);

        List<String> seen = new ArrayList<>();
        Context app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Status status = intent.getParcelableExtra("STATUS");
                if (status != null && status.seen) seen.add(status._id);
            }
        }, new IntentFilter(StatusStateBroadcastReceiver.STATUS_STATE_BROADCAST_INTENT));

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // start only asks the caller to launch the viewer, and the started Intent is then used to
        // build it.
        StatusPreviewActivity.start(caller, contacts, 0);
        StatusPreviewActivity viewer = Robolectric.buildActivity(StatusPreviewActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().visible().get();

        waitFor(seen, 1);
        assertEquals("Friend", ((TextView) viewer.findViewById(R.id.tvName)).getText().toString());
        assertEquals("first", seen.get(0));

        // idleFor moves the looper's clock 3.5 seconds ahead so the timed switch to the next
        // status runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        waitFor(seen, 2);
        assertEquals("second", seen.get(1));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        // After the last status the viewer finishes on its own.
        assertTrue(viewer.isFinishing());
    }
}
