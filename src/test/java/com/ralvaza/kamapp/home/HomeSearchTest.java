package com.ralvaza.kamapp.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.ralvaza.kamapp.testing.Ui.*;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.contacts.ContactsSingleton;
import com.ralvaza.kamapp.testing.OtherUser;
import com.ralvaza.kamapp.testing.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** J41: Home's search finds a contact by part of the name the phone book gives him. */
@RunWith(RobolectricTestRunner.class)
public class HomeSearchTest {

    @Test
    public void searchingPartOfANameListsTheContact() throws Exception {
        try (ServerStandIn server = ServerStandIn.start()) {
            OtherUser berta = OtherUser.signUp(server, "+34622000111", "Berta");
            newProcess(server);
            signedUpEarlier();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
            Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);

            HomeActivity home = next(launch(), HomeActivity.class);
            waitFor(() -> ContactsSingleton.getInstance().getContactFromServerId(berta.user._id) != null); // the phone book synced
            shadowOf(home).clickMenuItem(R.id.menuSearch);
            ((EditText) home.findViewById(R.id.search_src_text)).setText("ber");
            waitFor(() -> texts(home.getWindow().getDecorView(), new ArrayList<>()).contains("Berta Ruiz"));
            show(home);
            assertTrue(texts(home.getWindow().getDecorView(), new ArrayList<>()).contains("Berta Ruiz"));
        }
    }

    /** The device's phone book (Robolectric has none): Berta Ruiz and her number; what the app writes is taken. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (!uri.equals(Phone.CONTENT_URI)) return cursor;
            Object[] row = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                row[c] = projection[c].equals(ContactsContract.Data.LOOKUP_KEY) ? "berta"
                        : projection[c].equals(ContactsContract.Data.DISPLAY_NAME) ? "Berta Ruiz"
                        : projection[c].equals(Phone.NUMBER) ? "+34 622 00 01 11" : (Object) Phone.TYPE_MOBILE; // 2: the type, and the id, time and has-number columns
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 1); }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
