package com.ralvaza.kamapp.home;

import static com.ralvaza.kamapp.testing.Ui.*;
import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.UserDetailsActivity;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.call.webrtc.apprtc.CallActivity;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.testing.OtherUser;
import com.ralvaza.kamapp.testing.ServerStandIn;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The Calls tab and the user details opened from it (after a silent sign-in), after Bob called and gave up. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    private static ServerStandIn server;
    private static OtherUser bob;
    private UserModel me;
    private HomeActivity home;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServerStandIn.start();
        bob = OtherUser.signUp(server, "+34611000001", "Bob");
        bob.socket("kamappenterprise");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        bob.close();
        server.stop();
    }

    /** Home is open when Bob calls, then gives up before an answer: the Calls tab lists the missed call. */
    @Before
    public void missedCallFromBob() throws Exception {
        newProcess(server);
        me = signedUpEarlier();
        home = next(launch(), HomeActivity.class);
        waitFor(() -> bob.seesOnline(me));
        bob.emit("call_request", new JSONObject().put("userId", me._id).put("mediaType", 1));
        CallActivity ringing = next(home, CallActivity.class);
        bob.emit("call_cancel", new JSONObject().put("userId", me._id));
        waitFor(ringing::isFinishing);
        tab(home, 2);
        waitFor(() -> calls().getItemCount() == 1);
        assertEquals(1, calls().getItemCount());
    }

    @Test
    public void clearAllEmptiesTheCallLog() {
        menu(home, R.id.menuClearCalls);
        waitFor(() -> home.findViewById(R.id.noCallsLabel).isShown());
        assertEquals(0, calls().getItemCount());
    }

    @Test
    public void userDetailsMuteAndBlock() throws Exception {
        click(row(home.findViewById(R.id.rvCallLogs), bob.user.phoneNumber), R.id.parentView);
        choose(home.getString(R.string.user_details));
        UserDetailsActivity details = next(home, UserDetailsActivity.class);

        OtherUser.appUser(server).post("user/signout", "{}"); // the server ended this session: the mute signs in again first
        details.findViewById(R.id.dnd_switch).performClick(); // the switch toggles
        waitFor(() -> details.findViewById(R.id.dnd_switch).isShown()); // shown again once the server took it
        click(details, R.id.rlBlock);
        waitFor(() -> details.getString(R.string.unblock).equals(text(details, R.id.tvBlock)));
        assertEquals(details.getString(R.string.unblock), text(details, R.id.tvBlock));
        assertEquals(List.of(bob.user._id), meOnServer().muted);
        assertEquals(List.of(bob.user._id), meOnServer().blocked);
    }

    private RecyclerView.Adapter<?> calls() {
        return ((RecyclerView) home.findViewById(R.id.rvCallLogs)).getAdapter();
    }

    /** This user as the server holds him (his muted and blocked lists with it). */
    private UserModel meOnServer() {
        try {
            return RetrofitClient.users().getUserDetail(me._id, NetworkUtils.getHeaders(home)).execute().body().data.user;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
