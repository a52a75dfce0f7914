/*
 * Sends one text status while the server is reachable, then restarts with BASE_URL pointing at a
 * closed local port so that a second status fails to send. The failed status is deleted in My
 * statuses, and the screen is reopened to confirm it is gone. Binding StatusUploadService is
 * answered with a service the test sets up. The helpers write a status from home's second tab,
 * open My statuses, find a row by its preview text, and count the user's statuses through the
 * app's Retrofit client.
 */
package com.ralvaza.kamapp.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.ralvaza.kamapp.testing.Ui.*;

import android.app.Application;
import android.content.ComponentName;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.home.HomeActivity;
import com.ralvaza.kamapp.testing.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;

/** A status that could not be sent, deleted in My statuses, stays gone when the screen opens again. */
@RunWith(RobolectricTestRunner.class)
public class MyStatusActivityTest {

    @Test
    public void unsentStatusDeletedStaysGone() throws Exception {
        try (ServerStandIn server = ServerStandIn.start()) {
            newProcess(server);
            signedUpEarlier();
            // the system binds the app's upload service for the status screens
            Application app = RuntimeEnvironment.getApplication();
            // Screens that bind StatusUploadService receive the binder of a service instance set
            // up by Robolectric.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StatusUploadService.class),
                    Robolectric.setupService(StatusUploadService.class).onBind(null));
            HomeActivity home = next(launch(), HomeActivity.class);
            writeTextStatus(home, "Sent");
            // The first status must be on the server before the offline part starts.
            waitFor(() -> statusesOnServer(home) == 1);

            // later, with no connection (the server setting points at a closed port), a second one fails
            newProcess(server);
            // Port 0 takes a free port, and the socket is closed when the try ends, so the saved
            // URL names a port nothing listens on.
            try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                KamappApplication.getEnterpriseSharedPreferences().setCustomString("BASE_URL", "http://127.0.0.1:" + closed.getLocalPort() + "/");
            }
            HomeActivity offline = next(launch(), HomeActivity.class);
            writeTextStatus(offline, "Unsent");
            MyStatusActivity mine = openMyStatuses(offline);
            // The row's resend button being shown is what marks the send as failed.
            waitFor(() -> row(mine, "Unsent") != null && row(mine, "Unsent").findViewById(R.id.btnResend).isShown());

            assertTrue(row(mine, "Unsent").performLongClick());
            shadowOf(mine).clickMenuItem(R.id.menuDeleteStatus);
            click(dialog(), R.id.btnPositive);
            waitFor(() -> row(mine, "Unsent") == null);
            mine.onBackPressed();

            MyStatusActivity again = openMyStatuses(offline);
            assertNull(row(again, "Unsent"));
            // Only the status sent earlier is left in the list.
            assertEquals(1, ((RecyclerView) again.findViewById(R.id.rvMyStatus)).getAdapter().getItemCount());
        }
    }

    private static void writeTextStatus(HomeActivity home, String text) throws Exception {
        ((TabLayout) home.findViewById(R.id.tlPagerTabStrip)).getTabAt(1).select();
        idle(500);
        click(home, R.id.fabSecondary);
        NewTextStatusActivity editor = next(home, NewTextStatusActivity.class);
        ((TextView) editor.findViewById(R.id.tvStatus)).setText(text);
        click(editor, R.id.fabSend);
        // The editor closes on send whether or not the upload then succeeds.
        assertTrue(editor.isFinishing());
    }

    private static MyStatusActivity openMyStatuses(HomeActivity home) throws Exception {
        waitFor(() -> home.findViewById(R.id.ibStatusOptions).isShown());
        click(home, R.id.ibStatusOptions);
        return next(home, MyStatusActivity.class);
    }

    /** The row of My statuses showing the text, if any. */
    private static View row(MyStatusActivity mine, String text) {
        // Only rows currently laid out as children are searched, and contentEquals compares
        // against the CharSequence the view holds.
        RecyclerView list = mine.findViewById(R.id.rvMyStatus);
        for (int i = 0; i < list.getChildCount(); i++)
            if (text.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.tvStatusPreview)).getText())) return list.getChildAt(i);
        return null;
    }

    private static int statusesOnServer(HomeActivity home) {
        try {
            // Runs the status-list request synchronously with the app's headers; an IOException
            // becomes an AssertionError so callers in a waitFor lambda need no checked exception.
            return RetrofitClient.users().getStatusList(NetworkUtils.getHeaders(home)).execute().body().data.userStatus.size();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
