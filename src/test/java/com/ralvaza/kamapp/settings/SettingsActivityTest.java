/*
 * Drives SettingsActivity under Robolectric against the HTTP server from ServerStandIn, and checks
 * each setting both on screen and through direct HTTP calls to the server. Each test starts its
 * own server in try-with-resources, resets the app with Ui.newProcess, and then signs a user in.
 * The get helper reads the server's JSON, and waitFor runs the main looper until the app's posted
 * network callbacks have landed. typePin and changePassword drive the PIN pad and the password
 * dialog the way a user would.
 */
package com.ralvaza.kamapp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.home.HomeActivity;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.registration.SignUpActivity;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.testing.OtherUser;
import com.ralvaza.kamapp.testing.ServerStandIn;
import com.ralvaza.kamapp.testing.Ui;
import com.ralvaza.kamapp.utils.ErrorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.function.BooleanSupplier;

/** Name, about, password, server URL, sign out, silent re-login, wallpaper and passcode from the settings screen, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * One HTTP/1.1 client shared by every request this class makes outside the app, both through
     * get and through the direct sign-out call.
     */
    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @Test
    public void renameChangeServerUrlAndSignOut() throws Exception {
        try (ServerStandIn server = ServerStandIn.start()) {
            // No token is sent because there is no session yet; the reply carries the new token
            // and the user under data.
            JsonObject signIn = get(server.baseUrl() + "api/v2/user/signup/getDemoUser", null);
            String token = signIn.getAsJsonObject("data").get("newToken").getAsString();
            UserModel me = new Gson().fromJson(signIn.getAsJsonObject("data").get("user"), UserModel.class);
            // The user and token go into UserSingleton after Ui.newProcess, so the screen built
            // next starts signed in as the demo user.
            Ui.newProcess(server);
            UserSingleton.getInstance().updateUser(me);
            UserSingleton.getInstance().updateToken(token);

            SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

            // The name editor's result reaches the server and the profile shows it
            activity.findViewById(R.id.ivEditName).performClick();
            // The click only starts EnterTextActivity; the test never runs that screen and instead
            // feeds its result back with receiveResult, passing the text under STRING_INPUT.
            Intent editor = shadowOf(activity).getNextStartedActivity();
            assertEquals(EnterTextActivity.class.getName(), editor.getComponent().getClassName());
            shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("STRING_INPUT", "Renamed"));
            // The rename reaches the server asynchronously, so the label and the server's copy are
            // checked only once the singleton holds the new name.
            waitFor(() -> "Renamed".equals(UserSingleton.getInstance().getUser().name));
            assertEquals("Renamed", ((TextView) activity.findViewById(R.id.tvUsername)).getText().toString());
            // Kept for the sign-out check, which polls this same endpoint with the same token.
            String detail = "api/v2/user/detail/" + me._id;
            assertEquals("Renamed", get(server.baseUrl() + detail, token).getAsJsonObject("data")
                    .getAsJsonObject("user").get("name").getAsString());
            // an empty name is refused by the server, and the old one stays on screen
            shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("STRING_INPUT", ""));
            // The same editor Intent is reused for a second result, and the empty name brings up a
            // dialog whose message is ErrorUtils' text for the server's refusal code.
            assertEquals(ErrorUtils.parseError(activity.getResources(), 4000008), Ui.text(Ui.dialog(), R.id.tvMessage));
            // The label still reads Renamed, so a refused rename must leave the on-screen name
            // alone.
            assertEquals("Renamed", ((TextView) activity.findViewById(R.id.tvUsername)).getText().toString());

            // The server URL dialog stores what UserSingleton.getBaseUrl reads
            activity.findViewById(R.id.tvChangeBaseUrl).performClick();
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.etBaseUrl)).setText("http://127.0.0.1:9/");
            // rightButton confirms the dialog; the value is read back through
            // UserSingleton.getBaseUrl to show that both use the same store.
            dialog.findViewById(R.id.rightButton).performClick();
            assertEquals("http://127.0.0.1:9/", UserSingleton.getInstance().getBaseUrl());
            // BASE_URL is pointed back at the test server, otherwise the sign-out below would send
            // its request to the address just typed.
            KamappApplication.getEnterpriseSharedPreferences().setCustomString("BASE_URL", server.baseUrl());

            // Sign out ends the session on the server and returns to sign-up
            activity.findViewById(R.id.tvSignOut).performClick();
            // SignUpActivity is started, settings finishes, and the stored token is gone as soon
            // as the click returns; the server side is polled separately below.
            assertEquals(SignUpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());
            assertFalse(KamappApplication.getEnterpriseSharedPreferences().hasPreferences("token"));
            // The server may end the session after the activity has finished, so the old token's
            // detail request is retried until it answers 4000007; a network error just counts as
            // not yet.
            waitFor(() -> {
                try {
                    return get(server.baseUrl() + detail, token).get("code").getAsInt() == 4000007;
                } catch (Exception e) {
                    return false;
                }
            });
        }
    }

    /** A new about is the one the server returns; with the server gone, picking it from the list again closes the progress dialog on the failure. */
    @Test
    public void aboutPickedReachesTheServerAndAFailedPickClosesItsProgress() throws Exception {
        try (ServerStandIn server = ServerStandIn.start()) {
            Ui.newProcess(server);
            Ui.signedUpEarlier();
            OtherUser.appUser(server).post("user/update", "{\"name\":\"Ana\"}"); // as the profile screen left it
            // Ui.launch opens the app and Ui.next takes the HomeActivity it started; settings is
            // then reached through the menu the way a user would reach it.
            HomeActivity home = Ui.next(Ui.launch(), HomeActivity.class);
            shadowOf(home).clickMenuItem(R.id.menuSettings);
            SettingsActivity settings = Ui.next(home, SettingsActivity.class);
            Ui.click(settings, R.id.tvDescription);
            SetAboutActivity about = Ui.next(settings, SetAboutActivity.class);
            Ui.click(about, R.id.btnEditStatus);
            Intent editor = shadowOf(about).getNextStartedActivity();
            // As in the rename test, the editor's result is fed straight back, here as Busy.
            shadowOf(about).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("STRING_INPUT", "Busy"));
            // The label changes only after the server answers, hence the wait; the singleton is
            // checked afterwards to show that both were updated.
            Ui.waitFor(() -> "Busy".equals(Ui.text(about, R.id.tvCurrentStatus)));
            assertEquals("Busy", UserSingleton.getInstance().getUser().description);

            // From here on, requests to the server fail, so picking Busy again goes down the
            // failure path.
            server.stop();
            Ui.row(about.findViewById(R.id.rvStatusList), "Busy").performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            // The progress dialog must already be up right after the click, before the failed
            // request returns.
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            Ui.waitFor(() -> !progress.isShowing());
            assertFalse(progress.isShowing());
            // The label still reads Busy, so a failed pick leaves the current status as it was.
            assertEquals("Busy", Ui.text(about, R.id.tvCurrentStatus));
        }
    }

    /** The password set (from none) and changed; once the server ends the session, the next request signs in again unseen. */
    @Test
    public void passwordChangedTwiceThenARevokedTokenIsRenewedSilently() throws Exception {
        try (ServerStandIn server = ServerStandIn.start()) {
            Ui.newProcess(server);
            // The id returned by Ui.signedUpEarlier builds the detail URL used to read the
            // server's copy of the user.
            String detail = server.baseUrl() + "api/v2/user/detail/" + Ui.signedUpEarlier()._id;
            HomeActivity home = Ui.next(Ui.launch(), HomeActivity.class);
            shadowOf(home).clickMenuItem(R.id.menuSettings);
            SettingsActivity settings = Ui.next(home, SettingsActivity.class);
            // The first change gives an empty current password and the second must give first
            // secret, so the two calls only work in this order.
            changePassword(settings, "", "first secret");
            changePassword(settings, "first secret", "second secret");

            // the server ends this session, as it does on user/signout with the token
            String revoked = KamappApplication.getEnterpriseSharedPreferences().getToken();
            // The token is ended by calling user/signout directly, outside the app, so the app
            // still holds the old token when it next makes a request.
            http.send(HttpRequest.newBuilder(URI.create(server.baseUrl() + "api/v2/user/signout")).header("access-token", revoked)
                    .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
            // 4000007 is what the detail endpoint answers for this token, the same code the first
            // test waits for after sign-out.
            assertEquals(4000007, get(detail, revoked).get("code").getAsInt());

            // the next request (a new name) signs in again with the stored password and goes through
            Ui.click(settings, R.id.ivEditName);
            Intent editor = shadowOf(settings).getNextStartedActivity();
            shadowOf(settings).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("STRING_INPUT", "Signed in again"));
            Ui.waitFor(() -> "Signed in again".equals(Ui.text(settings, R.id.tvUsername)));
            String renewed = KamappApplication.getEnterpriseSharedPreferences().getToken();
            // A different stored token shows that the rename opened a new session, and the
            // server's name is read with that new token.
            assertNotEquals(revoked, renewed);
            assertEquals("Signed in again", get(detail, renewed).getAsJsonObject("data").getAsJsonObject("user").get("name").getAsString());
            // Settings is not finishing, so the renewal did not send the user back to sign-up.
            assertFalse(settings.isFinishing());
        }
    }

    /** A solid colour picked in Settings → Chat wallpaper is the background of the chat opened next. */
    @Test
    public void solidWallpaperIsTheChatsBackground() throws Exception {
        try (ServerStandIn server = ServerStandIn.start()) {
            Ui.newProcess(server);
            OtherUser bob = OtherUser.signUp(server, "+34611000001", "Bob");
            // Bob's message gives home a chat with the signed-in user to open after the wallpaper
            // is set.
            bob.sendText(bob.roomIdWith(Ui.signedUpEarlier()), "Hi");
            HomeActivity home = Ui.next(Ui.launch(), HomeActivity.class);
            Ui.menu(home, R.id.menuSettings);
            SettingsActivity settings = Ui.next(home, SettingsActivity.class);
            Ui.click(settings, R.id.tvWallpaper);
            // rlWallpaperSolid picks the solid-colour option, and Ui.choose picks the colour by
            // its ARGB string.
            Ui.click(ShadowDialog.getLatestDialog(), R.id.rlWallpaperSolid);
            Ui.choose("#FF37474F");
            settings.onBackPressed();

            ImageView wallpaper = Ui.openFirstChat(home).findViewById(R.id.ivWallpaper);
            // #FF37474F written as an int is 0xFF37474F, so the chat's wallpaper view must hold a
            // ColorDrawable of exactly that colour.
            assertEquals(0xFF37474F, ((ColorDrawable) wallpaper.getDrawable()).getColor());
        }
    }

    /** A passcode set in Settings locks the app when it comes back to the front; a wrong PIN is refused, the right one opens. */
    @Test
    public void passcodeLocksTheAppAndAWrongPinIsRefused() throws Exception {
        try (ServerStandIn server = ServerStandIn.start()) {
            Ui.newProcess(server);
            Ui.signedUpEarlier();
            Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class); // the process's start and stop
            HomeActivity home = Ui.next(Ui.launch(), HomeActivity.class);
            Ui.menu(home, R.id.menuSettings);
            SettingsActivity settings = Ui.next(home, SettingsActivity.class);
            Ui.controller(home).pause().stop(); // covered by Settings
            Ui.click(settings, R.id.tvPasscode);
            Dialog setNew = ShadowDialog.getLatestDialog();
            // The pad takes the PIN twice, and the assert after the repeat checks that matching
            // entries close the dialog.
            typePin(setNew, "1234");
            typePin(setNew, "1234"); // repeated
            assertFalse(setNew.isShowing());

            Ui.controller(settings).pause().stop(); // the user leaves the app and comes back
            // Time passes between leaving and coming back before settings is started again.
            Ui.idle(1000);
            Ui.controller(settings).start().resume();
            Ui.idle(100);
            Dialog lock = ShadowDialog.getLatestDialog();
            // The lock is a new dialog and not the set-passcode one shown again.
            assertNotSame(setNew, lock);
            // 4321 differs from the stored 1234, so the pad must stay up.
            typePin(lock, "4321");
            Ui.idle(500); // the pad shakes, then takes a new try
            assertTrue(lock.isShowing());
            typePin(lock, "1234");
            assertFalse(lock.isShowing());
        }
    }

    /**
     * Each character must be a digit: digit - '0' indexes keys, so '4' gives keys[4], fourTV,
     * while any other character would fall outside the array or hit the wrong key.
     */
    private static void typePin(Dialog pad, String pin) {
        int[] keys = {R.id.zeroTV, R.id.oneTV, R.id.twoTV, R.id.threeTV, R.id.fourTV, R.id.fiveTV, R.id.sixTV, R.id.sevenTV, R.id.eightTV, R.id.nineTV};
        for (char digit : pin.toCharArray()) Ui.click(pad, keys[digit - '0']);
    }

    /**
     * Sets the confirm field equal to the new password, then waits for the dialog to close
     * asynchronously and checks the password_changed toast.
     */
    private static void changePassword(SettingsActivity settings, String current, String next) {
        Ui.click(settings, R.id.tvChangePassword);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etCurrentPassword)).setText(current);
        ((EditText) dialog.findViewById(R.id.etNewPassword)).setText(next);
        ((EditText) dialog.findViewById(R.id.etConfirmNewPassword)).setText(next);
        Ui.click(dialog, R.id.rightButton);
        Ui.waitFor(() -> !dialog.isShowing());
        assertEquals(settings.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns the body parsed as a JsonObject whatever the HTTP status, so callers can read the
     * code field of refused requests; the access-token header is added only for a non-null token.
     */
    private JsonObject get(String url, String token) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).GET();
        if (token != null)
            request.header("access-token", token);
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        return new Gson().fromJson(response.body(), JsonObject.class);
    }

    /**
     * Polls for up to 10 seconds, idling the main looper and sleeping 20 ms each round so posted
     * callbacks run; the final assertTrue makes a timeout fail the test rather than return
     * quietly.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
