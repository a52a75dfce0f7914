/*
 * Tests a chat's media, documents and links tabs and the photo and video preview, with bea sending
 * files from her account through the server's upload and message/send API. Before each test the
 * network is set to connected Wi-Fi and Home opens. The setup waits until bea sees the app user
 * online, and she sends a photo, a PDF and a text with a link preview. The chat is then opened,
 * and each test starts from it. send builds her message JSON, and star reads which drawable the
 * preview's favourite item shows.
 */
package com.ralvaza.kamapp.chat.media;

import static com.ralvaza.kamapp.testing.Ui.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.chat.ChatActivity;
import com.ralvaza.kamapp.gallery.MediaPreviewActivity;
import com.ralvaza.kamapp.home.HomeActivity;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.testing.OtherUser;
import com.ralvaza.kamapp.testing.ServerStandIn;
import com.ralvaza.kamapp.testing.Ui;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.cryptor.Cryptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

/** A chat's media, documents and links and the preview of a photo and a video in it, sent by Bea from her own device. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {

    /**
     * PNG bytes used as the photo and the video thumbnail; the share check compares against their
     * length.
     */
    private static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", Base64.DEFAULT);

    private ServerStandIn server;
    private OtherUser bea;
    private ChatActivity chat;
    /**
     * Server id of the photo message, compared with the favourite the preview creates.
     */
    private String photo;
    /**
     * Upload response for the PDF; its file.name is the name used in the documents tab and the
     * documents folder.
     */
    private JsonObject report;
    private String room;

    /** Bea sent a photo, a PDF and a link while the app was open; the chat with her is open. */
    @Before
    public void beaSendsMedia() throws Exception {
        server = ServerStandIn.start();
        newProcess(server);
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // on Wi-Fi, where documents too download as they come
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        UserModel me = Ui.signedUpEarlier();
        bea = OtherUser.signUp(server, "+34622000001", "Bea");
        HomeActivity home = next(launch(), HomeActivity.class);
        // Waiting until bea sees the app user online means the messages below arrive while the app
        // is connected.
        waitFor(() -> bea.seesOnline(me));
        room = bea.roomIdWith(me);
        photo = send(room, 2, "Beach", bea.upload("beach.png", "image/png", PNG), null).get("_id").getAsString();
        report = bea.upload("report.pdf", "application/pdf", "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.UTF_8));
        // Type 2 with no text is the document message.
        send(room, 2, null, report, null);
        JsonObject link = new JsonObject();
        link.addProperty("url", "https://example.org/news");
        link.addProperty("host", "example.org");
        link.addProperty("title", "News");
        // A type 1 text whose attributes.linkData gives the links tab its title and host.
        send(room, 1, "Look https://example.org/news", null, link);
        // The newest message is shown in the chat row, so the row is found by the link text.
        row(home.findViewById(R.id.rvChats), "Look https://example.org/news").performClick();
        chat = next(home, ChatActivity.class);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void mediaDocumentsAndLinksTabs() throws Exception {
        menu(chat, R.id.menuMedia);
        MediaActivity media = next(chat, MediaActivity.class);
        ViewPager pages = media.findViewById(R.id.vpMedia);
        RecyclerView photos = pages.findViewById(R.id.rvMedia);
        waitFor(() -> photos.getChildCount() == 2); // this month's header and the photo (downloaded)
        assertEquals(2, photos.getChildCount());
        // Page 1 is documents and page 2 is links.
        pages.setCurrentItem(1);
        String name = report.getAsJsonObject("file").get("name").getAsString();
        View document = row(media.findViewById(R.id.rvDocuments), name);
        // On Wi-Fi the document downloads as it arrives; waiting for a non-empty file before
        // clicking means the opened content is the whole file.
        waitFor(() -> new File(Utils.getDocumentsFolderPath(), name).length() > 0);
        document.performClick();
        assertEquals("%PDF-1.4\n%%EOF\n", openedDocument(media));
        pages.setCurrentItem(2);
        assertNotNull(row(media.findViewById(R.id.rvLinks), "News"));
    }

    @Test
    public void previewStarsAndSharesThePhoto() throws Exception {
        RecyclerView messages = chat.findViewById(R.id.rvMessages);
        // The click is retried inside the wait because the row starts the preview only once the
        // photo has downloaded.
        waitFor(() -> row(messages, "Beach").performClick() && shadowOf(chat).peekNextStartedActivity() != null); // once downloaded
        MediaPreviewActivity preview = next(chat, MediaPreviewActivity.class);
        // Pausing and stopping the chat follows the order the lifecycle takes when the preview
        // covers it.
        controller(chat).pause().stop();
        waitFor(() -> "+34622000001".equals(preview.getSupportActionBar().getTitle())); // Bea, not in the phone book
        assertEquals("+34622000001", preview.getSupportActionBar().getTitle());
        menu(preview, R.id.menuFavorite);
        // The star state is told apart by the drawable resource the icon came from: full after
        // starring, empty after unstarring, and the third toggle leaves it starred for the chat
        // check below.
        waitFor(() -> star(preview) == R.drawable.ic_star_full_white_24);
        assertEquals(photo, OtherUser.appUser(server).favorites().get(0).getAsJsonObject().get("messageId").getAsString());
        menu(preview, R.id.menuFavorite);
        waitFor(() -> star(preview) == R.drawable.ic_star_empty_white_24);
        assertEquals(0, OtherUser.appUser(server).favorites().size());
        menu(preview, R.id.menuFavorite);
        waitFor(() -> star(preview) == R.drawable.ic_star_full_white_24);

        menu(preview, R.id.menuShare);
        Intent share = shadowOf(preview).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Only the length is compared with the PNG sent.
        assertEquals(PNG.length, preview.getContentResolver().openInputStream((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).readAllBytes().length);

        // back in the chat, the photo shows the star the preview left, and Favourite there takes it off
        preview.finish();
        // The lifecycle is driven by hand: the preview is destroyed and the chat restarted and
        // resumed, so the chat refreshes and shows favoriteView on the starred photo.
        controller(preview).pause().stop().destroy();
        controller(chat).restart().resume();
        waitFor(() -> row(messages, "Beach").findViewById(R.id.favoriteView).isShown());
        row(messages, "Beach").performLongClick();
        // Favourite on an already starred message removes it, so the server's list goes back to
        // zero.
        menu(chat, R.id.menuFavorite);
        waitFor(() -> OtherUser.appUser(server).favorites().size() == 0);
        assertEquals(0, OtherUser.appUser(server).favorites().size());
    }

    /** A copy of Bea's video cut short by an interrupted download is downloaded again when the video is opened. */
    @Test
    public void previewDownloadsAnInterruptedVideoAgain() throws Exception {
        byte[] clip = new byte[4096];
        // A fixed seed gives the same 4096 bytes on every run.
        new Random(7).nextBytes(clip);
        JsonObject file = bea.upload("clip.mp4", "video/mp4", clip);
        // thumb is set to the PNG upload's file object, so the video message carries a thumbnail.
        file.add("thumb", bea.upload("clip.png", "image/png", PNG).get("file"));
        File copy = new File(Utils.getVideoFolderPath(), file.getAsJsonObject("file").get("name").getAsString());
        // Only the first 1000 of 4096 bytes are written, under the server's file name in the app's
        // video folder, as an interrupted download would leave them.
        Files.write(copy.toPath(), Arrays.copyOf(clip, 1000));
        send(room, 2, "Clip", file, null);
        RecyclerView messages = chat.findViewById(R.id.rvMessages);
        waitFor(() -> row(messages, "Clip").performClick() && shadowOf(chat).peekNextStartedActivity() != null);
        next(chat, MediaPreviewActivity.class);
        // Opening the preview must replace the short copy: first the full length, then identical
        // bytes.
        waitFor(() -> copy.length() == clip.length);
        assertArrayEquals(clip, Files.readAllBytes(copy.toPath()));
    }

    /** Bea's app sends a message into the room: a file message carries the upload, a text its link's preview. */
    private JsonObject send(String room, int type, String text, JsonObject file, JsonObject linkData) throws Exception {
        // Optional parts are added only when non-null: text is encrypted into message, file is
        // added as is, and linkData goes under attributes.
        JsonObject message = new JsonObject();
        message.addProperty("roomID", room);
        message.addProperty("type", type);
        // nanoTime keeps each localID distinct within a test.
        message.addProperty("localID", "bea-" + System.nanoTime()); // as her app names each message
        if (text != null) message.addProperty("message", Cryptor.getInstance().encryptString(text));
        if (file != null) message.add("file", file);
        if (linkData != null) {
            message.add("attributes", new JsonObject());
            message.getAsJsonObject("attributes").add("linkData", linkData);
        }
        // Returns data.message from the response; callers keep its _id.
        return bea.post("message/send", message.toString()).getAsJsonObject("data").getAsJsonObject("message");
    }

    /** The star the preview's toolbar shows. */
    private static int star(MediaPreviewActivity preview) {
        Toolbar toolbar = preview.findViewById(R.id.tToolbar);
        // getCreatedFromResId gives the resource id the icon was loaded from, which is how the
        // tests tell the full star from the empty one.
        return shadowOf(toolbar.getMenu().findItem(R.id.menuFavorite).getIcon()).getCreatedFromResId();
    }
}
