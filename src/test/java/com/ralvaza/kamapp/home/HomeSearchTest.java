/*
 * Checks Home's search against a contact from the phone book. Berta signs up on the server as
 * "Berta", while the phone book lists her as "Berta Ruiz" with a differently spaced number. Typing
 * "ber" into the search must bring up the phone-book name.
 */
package com.ralvaza.kamapp.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.ralvaza.kamapp.testing.Ui.*;

import android.widget.EditText;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.testing.OtherUser;
import com.ralvaza.kamapp.testing.PhoneBook;
import com.ralvaza.kamapp.testing.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Home's search finds a contact by part of the name the phone book gives him. */
@RunWith(RobolectricTestRunner.class)
public class HomeSearchTest {

    @Test
    public void searchingPartOfANameListsTheContact() throws Exception {
        try (ServerStandIn server = ServerStandIn.start()) {
            OtherUser berta = OtherUser.signUp(server, "+34622000111", "Berta");
            newProcess(server);
            signedUpEarlier();
            PhoneBook.holds("Berta Ruiz", "+34 622 00 01 11");

            HomeActivity home = next(launch(), HomeActivity.class);
            PhoneBook.found(berta);
            // The search menu item opens the search view, whose text field search_src_text takes
            // the query. waitFor then polls all texts under the window until the name appears.
            shadowOf(home).clickMenuItem(R.id.menuSearch);
            ((EditText) home.findViewById(R.id.search_src_text)).setText("ber");
            waitFor(() -> texts(home.getWindow().getDecorView(), new ArrayList<>()).contains("Berta Ruiz"));
            show(home);
            assertTrue(texts(home.getWindow().getDecorView(), new ArrayList<>()).contains("Berta Ruiz"));
        }
    }
}
