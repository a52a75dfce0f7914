/*
 * Runs one end-to-end test. It starts a local server and a second signed-up user who listens on a
 * socket, opens the chat with that user, opens the sticker popup from the chat screen and taps the
 * first sticker in the pack's grid. It then reads the message the other user received and checks
 * its type and its URL, and fetches that URL to confirm the server returns a PNG. The packGrid
 * helper selects the page that is visible and has stickers, so the test does not rely on the order
 * of the pager's pages.
 */
package com.ralvaza.kamapp.chat.stickers;

import static com.ralvaza.kamapp.testing.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.chat.ChatActivity;
import com.ralvaza.kamapp.testing.OtherUser;
import com.ralvaza.kamapp.testing.ServerStandIn;
import com.ralvaza.kamapp.testing.Ui;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

/** From the chat's sticker panel, a sticker of the server's pack reaches the other user. */
@RunWith(RobolectricTestRunner.class)
public class StickersManagerTest {

    @Test
    public void stickerChosenInThePanelReachesTheOtherUser() throws Exception {
        // Try-with-resources closes the inner user before the server it is connected to.
        try (ServerStandIn server = ServerStandIn.start()) {
            Ui.newProcess(server);
            signedUpEarlier();
            try (OtherUser bea = OtherUser.signUp(server, "+34600000002", "Bea")) {
                // The listener is registered before anything is sent, so that
                // received("newmessage") below has the event to collect.
                bea.socket("kamappenterprise", "newmessage");
                // A bare activity is the launching context; next() then picks up the ChatActivity
                // it started.
                Activity contact = Robolectric.buildActivity(Activity.class).setup().get();
                ChatActivity.startChatActivityWithTargetUser(contact, bea.user, null, null, false, null);
                ChatActivity chat = next(contact, ChatActivity.class);

                click(chat, R.id.btnStickers);
                // The sticker panel is a PopupWindow and not part of the activity's view tree, so
                // it is reached through the application's shadow as the latest popup.
                View panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
                LinearLayout packs = panel.findViewById(R.id.llStickersCategory);
                waitFor(() -> packs.getChildCount() == 2);
                assertEquals(2, packs.getChildCount()); // "Recent" and the server's pack
                ViewPager pages = panel.findViewById(R.id.stickersViewPager);
                // A one-element array lets the lambda hand the found grid back, because a lambda
                // can capture only effectively final locals.
                RecyclerView[] grid = new RecyclerView[1];
                // packGrid returns null until the pack page is shown and filled, so the wait keeps
                // polling until then and until four sticker views are laid out.
                waitFor(() -> (grid[0] = packGrid(pages)) != null && grid[0].getChildCount() == 4);
                grid[0].getChildAt(0).performClick();

                waitFor(() -> !bea.received("newmessage").isEmpty());
                // Each received entry is an array of event arguments, and the message JSON is the
                // first argument of the first event.
                JSONObject sticker = (JSONObject) bea.received("newmessage").get(0)[0];
                assertEquals(5, sticker.getInt("type"));
                // Choosing a sticker also closes the panel.
                assertFalse(panel.isShown());
                String url = sticker.getString("message");
                assertEquals(server.baseUrl() + "stickers/circle.png", url);
                HttpURLConnection image = (HttpURLConnection) new URL(url).openConnection();
                // getContentType makes the request, so this both reaches the server and checks the
                // media type.
                assertEquals("image/png", image.getContentType());
            }
        }
    }

    /** The page showing the pack's stickers (the recent page has none yet). */
    private static RecyclerView packGrid(ViewPager pages) {
        // The pager's children are its pages; each page holds one sticker grid.
        for (int i = 0; i < pages.getChildCount(); i++) {
            RecyclerView grid = pages.getChildAt(i).findViewById(R.id.rvStickers);
            // The recent page's adapter is empty, so it is skipped even when it is visible.
            if (grid.isShown() && grid.getAdapter().getItemCount() > 0) return grid;
        }
        return null;
    }
}
