/*
 * Tests statuses from Home's status tab against one server started for the whole class, where Bob
 * and Carl sign up once. Before each test the app is reset, both are placed in the phone book, the
 * upload service is bound, the user is signed in, and home is moved to tab 1. Results are read
 * from Bob's side through statusesBobSees, whose entries the tests expect as 3 with the text, or 1
 * and 2 with the image or video mime type.
 */
package com.ralvaza.kamapp.status;

import static com.ralvaza.kamapp.testing.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.gallery.GalleryActivity;
import com.ralvaza.kamapp.gallery.MediaEditorActivity;
import com.ralvaza.kamapp.home.HomeActivity;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.testing.MediaStoreWithOnePhoto;
import com.ralvaza.kamapp.testing.Mp4Device;
import com.ralvaza.kamapp.testing.OtherUser;
import com.ralvaza.kamapp.testing.PhoneBook;
import com.ralvaza.kamapp.testing.ServerStandIn;
import com.ralvaza.kamapp.testing.TrimmedVideo;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Statuses from Home's Status tab; Bob and Carl use the app and are in the phone book. */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {

    private static ServerStandIn server;
    private static OtherUser bob, carl;
    private UserModel me;
    private HomeActivity home;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServerStandIn.start();
        bob = OtherUser.signUp(server, "+34611000001", "Bob");
        carl = OtherUser.signUp(server, "+34611000002", "Carl");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void homeOnTheStatusTab() throws Exception {
        newProcess(server);
        // The phone book names differ from the sign-up names, so a row found by Carl Phonebook
        // shows the name taken from the contacts.
        PhoneBook.holds("Bob Phonebook", "+34611000001", "Carl Phonebook", "+34611000002");
        // the system binds the upload service to the screens that send statuses
        Application app = RuntimeEnvironment.getApplication();
        // As in the status screens' other test, binding StatusUploadService returns the binder of
        // a service instance set up here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StatusUploadService.class),
                Robolectric.setupService(StatusUploadService.class).onBind(null));
        me = signedUpEarlier();
        home = next(launch(), HomeActivity.class);
        PhoneBook.found(bob, carl);
        tab(home, 1);
    }

    @Test
    public void textStatusNeedsTextThenContactsSeeIt() throws Exception {
        click(home, R.id.fabSecondary);
        NewTextStatusActivity compose = next(home, NewTextStatusActivity.class);
        // Sending with no text leaves the composer open.
        click(compose, R.id.fabSend);
        assertFalse(compose.isFinishing());

        ((EditText) compose.findViewById(R.id.tvStatus)).setText("Off hiking");
        click(compose, R.id.fabSend);
        assertTrue(compose.isFinishing());
        waitFor(() -> statusesBobSees().contains("3 Off hiking"));
        // The waited condition is asserted again so that the test fails here if the wait ended
        // without it.
        assertTrue(statusesBobSees().contains("3 Off hiking"));
    }

    @Test
    public void photoStatusFromTheGalleryReachesContacts() throws Exception {
        // the user allowed the camera and storage earlier; the gallery holds one photo
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = tmp.newFile("IMG_1.jpg");
        // A blank 64 by 48 JPEG is written and registered as the gallery's only photo.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        MediaStoreWithOnePhoto.holds(photo.getPath());

        click(home, R.id.fabNew);
        click(ShadowDialog.getLatestDialog(), R.id.rlMediaFromGallery);
        GalleryActivity gallery = next(home, GalleryActivity.class);
        row(gallery.findViewById(R.id.rvGalleryFolders), "Camera").performClick();
        idle(100);
        RecyclerView files = gallery.findViewById(R.id.rvGalleryFiles);
        waitFor(() -> files.getChildCount() == 1);
        files.getChildAt(0).performClick(); // the one photo
        click(gallery, R.id.btnSend);
        MediaEditorActivity editor = next(gallery, MediaEditorActivity.class);
        click(editor, R.id.fabSend);
        // Backing out of the editor and the gallery returns to home, which is expected to start
        // NewMediaStatusActivity.
        back(editor, gallery);
        back(gallery, home);
        next(home, NewMediaStatusActivity.class);
        waitFor(() -> statusesBobSees().contains("1 image/jpeg"));
        assertTrue(statusesBobSees().contains("1 image/jpeg"));
    }

    @Test
    @Config(shadows = {Mp4Device.Muxer.class, Mp4Device.Extractor.class, Mp4Device.Retriever.class})
    public void videoStatusTrimmedInTheEditorUploadsTheWindow() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TrimmedVideo.inGallery(tmp.newFile("VID_1.mp4"));
        click(home, R.id.fabNew);
        click(ShadowDialog.getLatestDialog(), R.id.rlMediaFromGallery);
        GalleryActivity gallery = next(home, GalleryActivity.class);
        TrimmedVideo.pickTrimAndSend(gallery, home);
        next(home, NewMediaStatusActivity.class);
        waitFor(() -> statusesBobSees().contains("2 video/mp4"));

        // Takes the file id of the type 2 status in Bob's view; if there are several, the last one
        // found wins.
        String fileId = null;
        for (JsonElement contact : bob.get("user/status").getAsJsonObject("data").getAsJsonArray("userContacts")) {
            for (JsonElement s : contact.getAsJsonObject().getAsJsonArray("status")) {
                if (s.getAsJsonObject().get("type").getAsInt() == 2) fileId = s.getAsJsonObject().getAsJsonObject("file").get("id").getAsString();
            }
        }
        // Downloads the uploaded file from the file endpoint so TrimmedVideo can compare it with
        // the trimmed window.
        TrimmedVideo.assertUploadedIsTheWindow(server.baseUrl() + "api/v2/file/" + fileId, tmp.newFile("uploaded.mp4"));
    }

    @Test
    public void statusPrivacyExceptAContactIsSavedAndShownAgain() throws Exception {
        menu(home, R.id.menuStatusPrivacy);
        StatusPrivacyActivity privacy = next(home, StatusPrivacyActivity.class);
        click(privacy, R.id.rbStatusPrivacyContactsExcept);
        SelectStatusContactsActivity select = next(privacy, SelectStatusContactsActivity.class);
        row(select.findViewById(R.id.rvUsers), "Carl Phonebook").performClick();
        click(select, R.id.fabPrimary);
        waitFor(select::isFinishing);
        back(select, privacy);
        // Finishing the selection also closes the privacy screen.
        assertTrue(privacy.isFinishing());
        UserModel held = RetrofitClient.users().getUserDetail(me._id, NetworkUtils.getHeaders(home)).execute().body().data.user;
        // The test expects privacy status 2 after choosing contacts-except, with a user list of
        // exactly Carl.
        assertEquals(2, held.privacy.status.status);
        assertEquals(List.of(carl.user._id), held.privacy.status.users);
        menu(home, R.id.menuStatusPrivacy);
        // The reopened privacy screen must show the except option checked.
        assertTrue(((RadioButton) next(home, StatusPrivacyActivity.class).findViewById(R.id.rbStatusPrivacyContactsExcept)).isChecked());
    }

    /** The statuses Bob is shown from this user, as "type text" or "type mime type". */
    private List<String> statusesBobSees() {
        // Keeps only Bob's contact entries for this user. Text is used when type is 3 and text is
        // present and not null; otherwise the file's mimeType is used. Any parse error becomes an
        // AssertionError.
        List<String> seen = new ArrayList<>();
        try {
            for (JsonElement contact : bob.get("user/status").getAsJsonObject("data").getAsJsonArray("userContacts")) {
                if (!me._id.equals(contact.getAsJsonObject().get("userId").getAsString())) continue;
                for (JsonElement s : contact.getAsJsonObject().getAsJsonArray("status")) {
                    var st = s.getAsJsonObject();
                    seen.add(st.get("type").getAsInt() + " " + (st.has("text") && !st.get("text").isJsonNull() && st.get("type").getAsInt() == 3
                            ? st.get("text").getAsString() : st.getAsJsonObject("file").get("mimeType").getAsString()));
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return seen;
    }
}
