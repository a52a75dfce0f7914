/*
 * Exercises the privacy screen against a local server shared by the whole class. Bob signs up
 * once, and before each test a new app process signs in and walks Home → Settings → Privacy. Each
 * change is checked by reading this user from the server as another user sees him, or as he sees
 * himself for the blocked and muted lists.
 */
package com.ralvaza.kamapp.settings;

import static com.ralvaza.kamapp.testing.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.home.HomeActivity;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.testing.OtherUser;
import com.ralvaza.kamapp.testing.ServerStandIn;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Privacy settings and the blocked and muted lists, from Home's menu → Settings → Privacy. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {

    private static ServerStandIn server;
    private static OtherUser bob;
    private UserModel me;
    private PrivacySettingsActivity privacy;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServerStandIn.start();
        bob = OtherUser.signUp(server, "+34611000001", "Bob");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void privacyFromSettings() throws Exception {
        newProcess(server);
        me = signedUpEarlier();
        HomeActivity home = next(launch(), HomeActivity.class);
        menu(home, R.id.menuSettings);
        SettingsActivity settings = next(home, SettingsActivity.class);
        click(settings, R.id.tvPrivacy);
        privacy = next(settings, PrivacySettingsActivity.class);
    }

    @Test
    public void lastSeenPhotoAboutAndReadReceiptsAreWhatBobIsShown() {
        click(privacy, R.id.rlLastSeen);
        choose("Nobody");
        click(privacy, R.id.rlProfilePhoto);
        choose("My contacts");
        click(privacy, R.id.rlAbout);
        choose("Nobody");
        click(privacy, R.id.rlReadReceipts);
        // Clicking read receipts toggles it with no choice dialog. The test waits until Bob sees
        // readReceipt above 0 before reading the other settings.
        waitFor(() -> seenBy(bob).privacy.readReceipt > 0);

        UserModel seen = seenBy(bob);
        // The choices map to codes as the test expects them: Nobody is 3 and My contacts is 2.
        assertEquals(List.of(3, 2, 3), List.of(seen.privacy.lastSeen, seen.privacy.profilePhoto, seen.privacy.about));
        assertTrue(seen.privacy.readReceipt > 0); // off since then
        // Profile photo at My contacts and about at Nobody are why both checks come back false for
        // Bob.
        assertFalse(seen.shouldShowProfilePicture()); // Bob is not among this user's contacts
        assertFalse(seen.shouldShowAbout());
    }

    @Test
    public void unblockAndUnmuteBobFromTheLists() throws Exception {
        OtherUser appUser = OtherUser.appUser(server); // blocked and muted Bob earlier
        // Block and mute go through the API as this user, so the lists open with Bob already on
        // them.
        appUser.post("user/block", "{\"action\":\"block\",\"targetId\":\"" + bob.user._id + "\"}");
        appUser.post("user/mute", "{\"action\":\"mute\",\"targetId\":\"" + bob.user._id + "\",\"type\":1}");

        click(privacy, R.id.rlBlockedMuted);
        BlockedMutedActivity lists = next(privacy, BlockedMutedActivity.class);
        row(lists.findViewById(R.id.rvList), "Bob").performClick();
        click(dialog(), R.id.btnPositive);
        waitFor(() -> seenBy(appUser).blocked.isEmpty());
        // The blocked list shows first. rlMuted switches to the muted list, where Bob's row is
        // tapped and confirmed the same way.
        click(lists, R.id.rlMuted);
        row(lists.findViewById(R.id.rvList), "Bob").performClick();
        click(dialog(), R.id.btnPositive);
        waitFor(() -> seenBy(appUser).muted.isEmpty());
        assertEquals(List.of(), seenBy(appUser).blocked);
        assertEquals(List.of(), seenBy(appUser).muted);
    }

    /** This user as the server shows him to the viewer's app (to himself with his blocked and muted lists). */
    private UserModel seenBy(OtherUser viewer) {
        // Reads data.user from user/detail for this user's id as the viewer sees it. Any failure
        // is rethrown as an AssertionError, so callers need no throws clause.
        try {
            return new Gson().fromJson(viewer.get("user/detail/" + me._id).getAsJsonObject("data").get("user"), UserModel.class);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
