/*
 * Drives the app from its launcher start under Robolectric against one ServerStandIn shared by the
 * whole class, giving each test a fresh process through Ui.newProcess. Each test moves through the
 * screens by clicking views and dialog buttons. The expected order is SignUpActivity, then
 * InsertSMSCodeActivity, then SetProfileNameAndImageActivity, then HomeActivity. Sign-up progress
 * is read from the SIGN_UP_FLOW integer in the enterprise shared preferences. Account state is
 * checked by asking the server for the signed-in user through Retrofit, so the assertions see what
 * the server stored and not only the local singleton.
 */
package com.ralvaza.kamapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.ralvaza.kamapp.testing.Ui.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.home.HomeActivity;
import com.ralvaza.kamapp.managers.socket.SocketManager;
import com.ralvaza.kamapp.models.SignInDataModel;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.notifications.FirebaseMessageHandler;
import com.ralvaza.kamapp.registration.InsertSMSCodeActivity;
import com.ralvaza.kamapp.registration.SetProfileNameAndImageActivity;
import com.ralvaza.kamapp.registration.SignUpActivity;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.testing.ServerStandIn;
import com.ralvaza.kamapp.testing.Ui;
import com.ralvaza.kamapp.utils.ErrorUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;


/** The app as a user starts it (launcher intent, KamappApplication from the manifest) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Started once before the first test and stopped after the last, so every test in the class
     * talks to the same server.
     */
    private static ServerStandIn server;

    /**
     * Gives the running test's name, which newProcess prints to separate each test's output.
     */
    @Rule
    public TestName test = new TestName();

    /**
     * homeConnectsTheSocketRefreshesTheAccountAndChecksTheVersion depends on both settings: the
     * version for its update dialog, and the short ping interval so the ping answer appears within
     * its wait.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        // the server knows a newer app version than this one and pings its sockets twice a second
        server = ServerStandIn.start(Map.of("KAMAPP_APP_VERSION", "1.3.0", "KAMAPP_PING_SECONDS", "0.5"));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void newProcess() {
        System.out.println("\n== " + test.getMethodName());
        // Runs before every test, so each one starts from a new app process given the class's
        // server.
        Ui.newProcess(server);
    }

    @Test
    public void registersWithSmsCodeAndNameThenHomeShowsTabs() throws Exception {
        // Confirms Robolectric built the application class named in the manifest, which the
        // start-up flow below relies on.
        assertTrue(RuntimeEnvironment.getApplication() instanceof KamappApplication);
        // In a fresh process the launcher's first screen is expected to lead to sign-up.
        SignUpActivity signUp = next(launch(), SignUpActivity.class);
        click(dialog(), R.id.btnNegative); // not now to contacts and storage
        ((EditText) signUp.findViewById(R.id.tvPhoneNumberValue)).setText("612 34 56 78");
        click(signUp, R.id.tvSendButton);
        click(dialog(), R.id.btnPositive); // "yes", the number is right
        InsertSMSCodeActivity code = next(signUp, InsertSMSCodeActivity.class);
        // The code is only read after the step has advanced to 2, so lastCodeFor finds the code
        // the server issued for this sign-up.
        waitFor(() -> flow() == 2); // the SMS was sent
        // The helper appends one digit at a time, as a user typing would.
        type(code, server.lastCodeFor("+34612345678"));
        SetProfileNameAndImageActivity profile = next(code, SetProfileNameAndImageActivity.class);
        ((EditText) profile.findViewById(R.id.etDisplayName)).setText("Ana");
        click(profile, R.id.tvFinish);
        HomeActivity home = next(profile, HomeActivity.class);

        // Titles are read from each tab's custom view, in tab order.
        assertEquals(List.of("CHATS", "STATUS", "CALLS"), tabs(home));
        // Fetched from the server, so name and number are the values the server stored.
        UserModel held = me(home);
        assertEquals("Ana", held.name);
        assertEquals("+34612345678", held.phoneNumber);
    }

    @Test
    public void aCodePastedWholeIsTheCodeSent() throws Exception {
        // The number here differs from the first test's, so lastCodeFor returns the code for this
        // sign-up.
        SignUpActivity signUp = next(launch(), SignUpActivity.class);
        click(dialog(), R.id.btnNegative);
        ((EditText) signUp.findViewById(R.id.tvPhoneNumberValue)).setText("612 34 56 79");
        click(signUp, R.id.tvSendButton);
        click(dialog(), R.id.btnPositive);
        InsertSMSCodeActivity code = next(signUp, InsertSMSCodeActivity.class);
        waitFor(() -> flow() == 2);
        ((EditText) code.findViewById(R.id.etFakeActivationCode)).setText(server.lastCodeFor("+34612345679")); // all six digits at once
        next(code, SetProfileNameAndImageActivity.class);
    }

    @Test
    public void demoNumberSignsUpWithoutSmsAndReachesHome() throws Exception {
        // With the network country set to "us", the ten-digit number below is read with that
        // country instead of the default.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
        SignUpActivity signUp = next(launch(), SignUpActivity.class);
        click(dialog(), R.id.btnNegative);
        ((EditText) signUp.findViewById(R.id.tvPhoneNumberValue)).setText("500 555 0006");
        click(signUp, R.id.tvSendButton);
        click(dialog(), R.id.btnPositive);
        // Passing null accepts whichever screen follows the code screen, because the demo user may
        // already have a name from an earlier run on the same server.
        Activity after = next(next(signUp, InsertSMSCodeActivity.class), null);
        if (after instanceof SetProfileNameAndImageActivity) { // the demo user has no name yet
            ((EditText) after.findViewById(R.id.etDisplayName)).setText("Demo");
            click(after, R.id.tvFinish);
            after = next(after, HomeActivity.class);
        }
        assertTrue(after instanceof HomeActivity);
        // Once Home is reached, the test expects the stored step to be 99.
        assertEquals(99, KamappApplication.getEnterpriseSharedPreferences().getCustomInt("SIGN_UP_FLOW"));
    }

    @Test
    public void secondStartFollowsTheStoredSignUpStep() throws Exception {
        // A stored step of 3 sends the next launch straight to the profile screen.
        KamappApplication.getEnterpriseSharedPreferences().setCustomInt("SIGN_UP_FLOW", 3);
        next(launch(), SetProfileNameAndImageActivity.class);

        // Step 2 together with a stored number resumes at the code screen for that number.
        KamappApplication.getEnterpriseSharedPreferences().setCustomInt("SIGN_UP_FLOW", 2);
        KamappApplication.getEnterpriseSharedPreferences().setCustomString("SIGN_UP_TEMP_FORMATTED_NUMBER", "+34611111111");
        Activity splash = launch();
        InsertSMSCodeActivity code = next(splash, InsertSMSCodeActivity.class); // with sign-up beneath it
        // The splash also started SignUpActivity, so sign-up lies beneath the code screen.
        assertEquals(SignUpActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        type(code, "000000"); // the server's codes run from 100000
        // The error dialog's text must equal ErrorUtils' message for code 4000064.
        assertEquals(ErrorUtils.parseError(code.getResources(), 4000064), text(dialog(), R.id.tvMessage));

        // With a finished account stored, the same launch goes directly to Home.
        signedUpEarlier();
        next(launch(), HomeActivity.class);
    }

    @Test
    public void homeConnectsTheSocketRefreshesTheAccountAndChecksTheVersion() throws Exception {
        // signed up earlier on the server, known here by an older name
        UserModel user = signedUpEarlier();
        // The server's name is kept and the local copy is given another name, so the refresh from
        // the server can be seen when the local name changes back.
        String nameOnServer = user.name;
        user.name = "Old name";
        UserSingleton.getInstance().updateUser(user);

        HomeActivity home = next(launch(), HomeActivity.class);
        // Reads onlineStatus from the server, where it becomes 1 once the app's socket has logged
        // in.
        waitFor(() -> me(home).onlineStatus == 1); // the socket connected and logged in
        assertEquals(1, me(home).onlineStatus);
        // server.printed finds the line the server logs when this user's socket answers a ping.
        waitFor(() -> server.printed("pingok from " + user._id) != null);
        assertNotNull(server.printed("pingok from " + user._id)); // the app answered the server's ping
        // Waits until the latest dialog is an AlertDialog, which here is the update prompt caused
        // by the server's version 1.3.0.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(home.getString(R.string.update_app_desc), // the update is asked for
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Polls the local singleton until it holds the server's name again.
        waitFor(() -> nameOnServer.equals(UserSingleton.getInstance().getUser().name));
        assertEquals(nameOnServer, UserSingleton.getInstance().getUser().name); // the account refreshed
    }

    /**
     * Synchronously asks the server for the signed-in user's details using the app's own headers.
     * An IOException becomes an AssertionError so lambdas passed to waitFor can call this without
     * handling checked exceptions.
     */
    private static UserModel me(Activity a) {
        try {
            return RetrofitClient.users().getUserDetail(UserSingleton.getInstance().getUser()._id,
                    NetworkUtils.getHeaders(a)).execute().body().data.user;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static int flow() {
        // The sign-up step the app has stored.
        return KamappApplication.getEnterpriseSharedPreferences().getCustomInt("SIGN_UP_FLOW");
    }

    private static void type(Activity a, String digits) {
        // Appends each character as a separate edit, so the field changes once per digit.
        for (char c : digits.toCharArray()) ((EditText) a.findViewById(R.id.etFakeActivationCode)).append(String.valueOf(c));
    }

    private static List<String> tabs(HomeActivity home) {
        TabLayout tabs = home.findViewById(R.id.tlPagerTabStrip);
        List<String> titles = new ArrayList<>();
        // Each title comes from the R.id.text view inside the tab's custom view.
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.text)).getText().toString());
        return titles;
    }
}
