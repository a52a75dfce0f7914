/*
 * Plays another app sharing first a PDF and then a styled text into this one, picks Berta in
 * ShareExternalActivity each time, and checks from Berta's side that each item arrived in their
 * room. The temporary folder rule plays the sharing app's storage and is removed after the test.
 */
package com.ralvaza.kamapp.share;

import static com.ralvaza.kamapp.testing.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;

import com.google.gson.JsonObject;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.chat.ChatActivity;
import com.ralvaza.kamapp.home.HomeActivity;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.testing.OtherUser;
import com.ralvaza.kamapp.testing.ServerStandIn;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.cryptor.Cryptor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** A file or a text shared from another app goes to the chat the user picks. */
@RunWith(RobolectricTestRunner.class)
public class ShareIntoAppTest {

    @Rule
    public TemporaryFolder otherApp = new TemporaryFolder();

    @Test
    public void documentSharedFromAnotherAppReachesTheChosenChat() throws Exception {
        try (ServerStandIn server = ServerStandIn.start()) {
            newProcess(server);
            OtherUser berta = OtherUser.signUp(server, "+34622000001", "Berta");
            UserModel me = signedUpEarlier();
            String room = berta.roomIdWith(me);
            berta.sendText(room, "Send me the contract");
            HomeActivity home = next(launch(), HomeActivity.class);
            row(home.findViewById(R.id.rvChats), "Send me the contract"); // the app knows the chat
            // Storage permissions are granted up front so reading the shared file URI is not held
            // up by a permission request.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            File pdf = otherApp.newFile("contract.pdf");
            // A tiny PDF body is enough, since only the recorded mime type and the local copy are
            // checked.
            Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes());
            ShareFileActivity share = (ShareFileActivity) deliver(new Intent(Intent.ACTION_SEND).setType("application/pdf")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf)));
            ShareExternalActivity pick = next(share, ShareExternalActivity.class);
            click(row(pick.findViewById(R.id.rvUsers), berta.user.phoneNumber), R.id.parentView); // not in the phone book: her number
            click(pick, R.id.fabForwardMessages);
            next(pick, ChatActivity.class);

            // Index 0 of the room is Berta's earlier text, so a second message is the document,
            // read at index 1.
            waitFor(() -> berta.messages(room).size() == 2);
            JsonObject got = berta.messages(room).get(1).getAsJsonObject();
            assertEquals("application/pdf", got.getAsJsonObject("file").getAsJsonObject("file").get("mimeType").getAsString());
            // Exactly one .pdf in the app's documents folder shows the shared file was copied
            // there once.
            assertEquals(1, new File(Utils.getDocumentsFolderPath()).listFiles((dir, name) -> name.endsWith(".pdf")).length);

            // a styled text, as some apps share it, to the app's text share picked in the chooser
            ShareTextActivity text = (ShareTextActivity) deliver(new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), ShareTextActivity.class)
                    .setType("text/plain").putExtra(Intent.EXTRA_TEXT, new SpannableString("Meet at 5")));
            pick = next(text, ShareExternalActivity.class);
            click(row(pick.findViewById(R.id.rvUsers), berta.user.phoneNumber), R.id.parentView);
            click(pick, R.id.fabForwardMessages);
            next(pick, ChatActivity.class);
            // The third message is the text, whose message field is decrypted with Cryptor before
            // it is compared.
            waitFor(() -> berta.messages(room).size() == 3);
            // The decrypted text equals Meet at 5, so the styling of the shared text did not
            // change its characters.
            assertEquals("Meet at 5", Cryptor.getInstance().decryptString(berta.messages(room).get(2).getAsJsonObject().get("message").getAsString()));
        }
    }
}
