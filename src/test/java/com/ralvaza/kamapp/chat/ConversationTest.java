/*
 * Runs end-to-end chat scenarios under Robolectric against a ServerStandIn. Each test starts the
 * server and has the other user (berta) sign up and post texts over the HTTP API. It then launches
 * the app, opens the first chat from Home and drives the ChatActivity's views. Checks read both
 * the chat's adapter, through shown, and the server's copy of the room, through berta.messages,
 * and they are polled with Ui.waitFor because loading, sending and marking seen all happen
 * asynchronously. openChatAfterBertaWrote sets the berta and room fields, so it must run before
 * bertasLast or seenOnServer. The attachment tests grant runtime permissions first and install
 * shadows so that recording and MP4 handling produce real files.
 */
package com.ralvaza.kamapp.chat;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.chat.adapters.ChatAdapter;
import com.ralvaza.kamapp.chat.media.MediaActivity;
import com.ralvaza.kamapp.gallery.GalleryActivity;
import com.ralvaza.kamapp.home.HomeActivity;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.testing.Mp4Device;
import com.ralvaza.kamapp.testing.OtherUser;
import com.ralvaza.kamapp.testing.ServerStandIn;
import com.ralvaza.kamapp.testing.TrimmedVideo;
import com.ralvaza.kamapp.testing.Ui;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.cryptor.Cryptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** A chat with Berta, opened from Home's chat row once she has written. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

    /**
     * Set by openChatAfterBertaWrote at the start of each test, so the helpers that read it always
     * see the current test's user.
     */
    private OtherUser berta;
    /**
     * Id of the room between berta and the signed-up app user, used to ask the server for that
     * room's messages.
     */
    private String room;

    /** Messages she sent while the app was not running. */
    @Test
    public void messagesSentWhileAwayShowInOrderAndAreMarkedSeen() throws Exception {
        // try-with-resources closes the server even when an assertion fails part way through.
        try (ServerStandIn server = ServerStandIn.start()) {
            ChatActivity chat = openChatAfterBertaWrote(server, List.of("first", "second"));
            // Waits until both texts are in the adapter before comparing, because they load
            // asynchronously; the list equality checks order as well as content.
            Ui.waitFor(() -> shown(chat).size() == 2);
            assertEquals(List.of("first", "second"), shown(chat));

            // seenOnServer counts a message as seen when its seenBy array is non-empty, so 2 means
            // both texts were marked seen after the chat showed them.
            Ui.waitFor(() -> seenOnServer() == 2);
            assertEquals(2, seenOnServer());
        }
    }

    /** Older messages come page by page as the user scrolls up. */
    @Test
    public void olderMessagesLoadPageByPageWhenScrollingUp() throws Exception {
        try (ServerStandIn server = ServerStandIn.start()) {
            List<String> texts = new ArrayList<>();
            for (int i = 0; i < 25; i++) texts.add("m" + i); // more than the server's page of 20
            ChatActivity chat = openChatAfterBertaWrote(server, texts);
            // The scroll to position 0 sits inside the polled condition, so it repeats on every
            // poll and each page that arrives at the top can trigger the next load; with pages of
            // 20, reaching 25 needs more than one load.
            Ui.waitFor(() -> {
                chat.rvMessages.scrollToPosition(0); // the user scrolls to the top
                return shown(chat).size() == 25;
            });
            // Equality with texts shows the older page was put before the newer one, with m0 first
            // and m24 last.
            assertEquals(texts, shown(chat));
        }
    }

    /** A document picked from the attachments menu is sent and kept in the documents folder, its temporary copy removed. */
    @Test
    public void sentDocumentIsKeptInTheDocumentsFolder() throws Exception {
        try (ServerStandIn server = ServerStandIn.start()) {
            ChatActivity chat = openChatAfterBertaWrote(server, List.of("Send me the contract"));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE); // allowed earlier
            // The file is placed in the cache directory so FileProvider can build a content URI
            // for it; its contents are only a PDF header.
            File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "contract.pdf");
            Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
            Ui.click(chat, R.id.btnAttachmentMenu);
            // performClick returns true only when the view has a click listener, so this also
            // asserts that the menu's file entry is wired up.
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.file).performClick());
            // the system's file picker hands back the chosen file as content
            Uri picked = FileProvider.getUriForFile(chat, "com.ralvaza.kamapp.provider", pdf);
            // Hands the content URI back as the result of the activity that the file entry
            // started, the way the system picker would.
            shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
            File documents = new File(Utils.getDocumentsFolderPath());
            // Two items means berta's text at index 0 and the sent document at index 1; the folder
            // check waits for the kept copy to be written.
            Ui.waitFor(() -> shown(chat).size() == 2 && documents.list().length == 1);
            assertEquals(1, documents.listFiles((dir, name) -> name.endsWith(".pdf")).length);
            assertEquals("application/pdf", ((ChatAdapter) chat.rvMessages.getAdapter()).getItem(1).file.file.mimeType);
            // Only plain files are counted, so subfolders of the temp folder do not break the
            // check that the temporary copy was removed.
            assertEquals(0, new File(Utils.getTempFolderPath()).listFiles(File::isFile).length);

            // it opens from its bubble and from Menu, Media, Documents
            String name = ((ChatAdapter) chat.rvMessages.getAdapter()).getItem(1).file.file.name;
            Ui.row(chat.rvMessages, name).performClick();
            assertEquals("%PDF-1.4", Ui.openedDocument(chat));
            Ui.menu(chat, R.id.menuMedia);
            MediaActivity media = Ui.next(chat, MediaActivity.class);
            ((ViewPager) media.findViewById(R.id.vpMedia)).setCurrentItem(1);
            Ui.row(media.findViewById(R.id.rvDocuments), name).performClick();
            assertEquals("%PDF-1.4", Ui.openedDocument(media));
        }
    }

    /** A voice note recorded while the mic is held is sent, and the message field is back for typing. */
    @Test
    @Config(shadows = Microphone.class)
    public void voiceNoteIsSentAndTheInputRowComesBack() throws Exception {
        try (ServerStandIn server = ServerStandIn.start()) {
            ChatActivity chat = openChatAfterBertaWrote(server, List.of("Say it"));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
            View mic = chat.findViewById(R.id.ibRecordSend);
            // The event goes straight to the mic view, so its 0,0 coordinates are inside that
            // view.
            mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            Thread.sleep(400); // held longer than a tap
            // Ui.idle lets the main looper run the posted work that swaps in the recording row.
            Ui.idle(1500);
            assertTrue(chat.findViewById(R.id.rlRecordAudio).isShown());
            // INVISIBLE rather than GONE keeps the space of the send controls in the layout while
            // the recording row is shown.
            assertEquals(View.INVISIBLE, chat.findViewById(R.id.rlSendControls).getVisibility());

            mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            // Type 2 is the file message type, also used for the photo and document in
            // ChatMediaTest; two shown items are berta's text plus the voice note.
            Ui.waitFor(() -> bertasLast().get("type").getAsInt() == 2 && shown(chat).size() == 2);
            Ui.idle(500);
            assertTrue(chat.findViewById(R.id.etMessage).isShown());
            assertTrue(chat.findViewById(R.id.btnAttachmentMenu).isShown());
            assertEquals(View.GONE, chat.findViewById(R.id.rlRecordAudio).getVisibility());
            // An empty temp folder shows the recording was moved rather than left there, and the
            // audio folder holds exactly this one note.
            assertEquals(0, new File(Utils.getTempFolderPath()).listFiles(File::isFile).length);
            assertEquals(1, new File(Utils.getAudioFolderPath()).list().length); // where the chat plays it from

            // held again and dragged onto the recording indicator: the recording is dropped
            View screen = chat.getWindow().getDecorView();
            int[] at = new int[2];
            mic.getLocationOnScreen(at);
            // Adding 24 pixels to the mic's top-left corner puts the touch inside the button in
            // screen coordinates.
            screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 24, at[1] + 24, 0));
            Thread.sleep(400);
            Ui.idle(1500);
            assertTrue(chat.findViewById(R.id.rlRecordAudio).isShown());
            chat.findViewById(R.id.ivRecordingIndicator).getLocationOnScreen(at);
            for (int move = 0; move < 2; move++) { // the finger reaches the indicator and rests there
                screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, at[0], at[1], 0));
                Ui.idle(100);
            }
            Ui.idle(1500);
            screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0], at[1], 0));
            Ui.idle(1500);
            assertTrue(chat.findViewById(R.id.etMessage).isShown());
            // Still two messages on the server and in the chat, so the recording dropped on the
            // indicator was never sent.
            assertEquals(2, berta.messages(room).size());
            assertEquals(2, shown(chat).size());
        }
    }

    /** The device's microphone: what it records lands where the recorder was pointed. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            super.start();
            try {
                // getOutputPath is the file the app gave the recorder; writing a few WAV header
                // bytes there leaves a non-empty file to upload, as a real recording would.
                Files.write(Paths.get(getOutputPath()), "RIFF\0\0\0\0WAVEfmt ".getBytes());
            } catch (IOException e) {
                // start cannot throw a checked exception, so a failed write fails the test as an
                // unchecked one.
                throw new IllegalStateException(e);
            }
        }
    }

    /** A video trimmed in the media editor reaches Berta as the window the user kept. */
    @Test
    @Config(shadows = {Mp4Device.Muxer.class, Mp4Device.Extractor.class, Mp4Device.Retriever.class})
    public void videoTrimmedInTheEditorIsSentAsTheWindow() throws Exception {
        try (ServerStandIn server = ServerStandIn.start()) {
            ChatActivity chat = openChatAfterBertaWrote(server, List.of("Send me the clip"));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
            File cache = RuntimeEnvironment.getApplication().getCacheDir();
            TrimmedVideo.inGallery(new File(cache, "VID_1.mp4"));
            Ui.click(chat, R.id.btnAttachmentMenu);
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.gallery).performClick());
            TrimmedVideo.pickTrimAndSend(Ui.next(chat, GalleryActivity.class), chat);
            // A one-element array lets the lambda keep the last message it read, since lambdas may
            // only capture effectively final locals.
            JsonObject[] video = new JsonObject[1];
            Ui.waitFor(() -> (video[0] = bertasLast()).get("type").getAsInt() == 2);
            // The download URL is built from the id nested at file.file.id in berta's copy of the
            // message, and the uploaded bytes are saved to uploaded.mp4 in the cache for the
            // check.
            TrimmedVideo.assertUploadedIsTheWindow(server.baseUrl() + "api/v2/file/"
                    + video[0].getAsJsonObject("file").getAsJsonObject("file").get("id").getAsString(), new File(cache, "uploaded.mp4"));
        }
    }

    /**
     * Resets the app's process state against the server, signs berta up and posts each text into
     * the room with the earlier signed-up user. Each text is encrypted with the shared Cryptor and
     * sent as a type 1 message. The method then launches the app and opens the first chat on Home,
     * so every text already exists on the server before the app starts.
     */
    private ChatActivity openChatAfterBertaWrote(ServerStandIn server, List<String> texts) throws Exception {
        Ui.newProcess(server);
        berta = OtherUser.signUp(server, "+34600000001", "Berta");
        UserModel me = Ui.signedUpEarlier();
        room = berta.roomIdWith(me);
        for (String text : texts) { // as Berta's app sends them
            // Each text is also its localID, and it is spliced into the JSON without escaping, so
            // texts must not contain quotes or backslashes.
            berta.post("message/send", "{\"roomID\":\"" + room + "\",\"type\":1,\"localID\":\"" + text
                    + "\",\"message\":\"" + Cryptor.getInstance().encryptString(text) + "\"}");
        }
        return Ui.openFirstChat(Ui.next(Ui.launch(), HomeActivity.class));
    }

    /**
     * Decrypts every adapter item in adapter order, which the tests compare against the
     * oldest-first order in which berta posted.
     */
    private static List<String> shown(ChatActivity chat) {
        List<String> shown = new ArrayList<>();
        for (Message m : ((ChatAdapter) chat.rvMessages.getAdapter()).getData()) shown.add(m.getDecryptedMessage());
        return shown;
    }

    /** The room's last message as the server gives it to Berta. */
    private JsonObject bertasLast() {
        // Asks the server again on each call, so polling sees new messages; an empty room makes
        // index -1 and the get throws.
        JsonArray messages = berta.messages(room);
        return messages.get(messages.size() - 1).getAsJsonObject();
    }

    /** How many of the room's messages the server counts as seen. */
    private int seenOnServer() {
        int seen = 0;
        for (JsonElement m : berta.messages(room)) {
            // A message counts once however many users are listed in its seenBy array.
            if (m.getAsJsonObject().getAsJsonArray("seenBy").size() > 0) seen++;
        }
        return seen;
    }
}
