/*
 * Tests opening a user's profile photo full screen. bob signs up and uploads a 64 × 48 PNG through
 * a multipart form to user/update. He then sends a text so the app has a chat with him. The app
 * opens that chat, its details and the full-screen avatar. The test checks the picture's aspect
 * ratio and the title, and that the share intent streams exactly the bytes he uploaded.
 */
package com.ralvaza.kamapp.chat.media;

import static com.ralvaza.kamapp.testing.Ui.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.UserDetailsActivity;
import com.ralvaza.kamapp.chat.ChatActivity;
import com.ralvaza.kamapp.home.HomeActivity;
import com.ralvaza.kamapp.testing.OtherUser;
import com.ralvaza.kamapp.testing.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/** Bob's profile photo, opened full screen from his details in the chat, is shown and shared. */
@RunWith(RobolectricTestRunner.class)
public class AvatarFullScreenTest {

    @Test
    public void avatarFromUserDetailsShowsThePhotoAndSharesIt() throws Exception {
        try (ServerStandIn server = ServerStandIn.start()) {
            newProcess(server);
            OtherUser bob = OtherUser.signUp(server, "+34611000001", "Bob");
            ByteArrayOutputStream photo = new ByteArrayOutputStream();
            // An all-black image; only its 64 × 48 size and bytes matter.
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);
            bob.form("user/update", "me.png", "image/png", photo.toByteArray(), "name", "Bob"); // his profile photo
            // This text creates the conversation that openFirstChat opens.
            bob.sendText(bob.roomIdWith(signedUpEarlier()), "Hi");

            ChatActivity chat = openFirstChat(next(launch(), HomeActivity.class));
            menu(chat, R.id.menuDetails);
            UserDetailsActivity details = next(chat, UserDetailsActivity.class);
            waitFor(() -> details.findViewById(R.id.collapsingToolbar).hasOnClickListeners()); // once his photo loaded
            click(details, R.id.collapsingToolbar);
            AvatarPreviewActivity avatar = next(details, AvatarPreviewActivity.class);
            ImageView shown = avatar.findViewById(R.id.photoView);
            waitFor(() -> shown.getDrawable() != null);
            Drawable picture = shown.getDrawable();
            // Cross-multiplying compares the ratios without division, so scaling to the screen
            // doesn't matter: a 640 × 480 picture gives 64 × 480 = 48 × 640 = 30720.
            assertEquals(64 * picture.getIntrinsicHeight(), 48 * picture.getIntrinsicWidth()); // his 64 × 48 photo, fit to the screen
            assertEquals("Bob", ((Toolbar) avatar.findViewById(R.id.tToolbar)).getTitle());

            menu(avatar, R.id.menuShare);
            // peek does not consume the started intent, so getNextStartedActivity below still
            // returns it.
            waitFor(() -> shadowOf(avatar).peekNextStartedActivity() != null);
            // The started activity is a chooser; the ACTION_SEND intent it wraps is in
            // EXTRA_INTENT.
            Intent share = shadowOf(avatar).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            // Reading the shared URI through the content resolver proves the shared file holds
            // byte for byte the photo bob uploaded.
            assertArrayEquals(photo.toByteArray(), avatar.getContentResolver().openInputStream((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).readAllBytes());
        }
    }
}
