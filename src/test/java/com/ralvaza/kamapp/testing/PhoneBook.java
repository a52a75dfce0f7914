package com.ralvaza.kamapp.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.ralvaza.kamapp.contacts.ContactsSingleton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's phone book (the Contacts provider, which Robolectric lacks): people with one number
 * each, found by the phone list, by their lookup keys and by the id of a data row of theirs (person
 * i's rows are all data/i+1); what the app writes there is taken and not kept.
 */
public final class PhoneBook extends ContentProvider {

    private static final List<String[]> people = new ArrayList<>();

    /** The phone book holds these people (name, number, name, number…); the app may read and write contacts. */
    public static void holds(String... namesAndNumbers) {
        people.clear();
        for (int i = 0; i < namesAndNumbers.length; i += 2) people.add(new String[]{namesAndNumbers[i], namesAndNumbers[i + 1]});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    /** Waits until the app's contact sync has found these users among the phone book's people. */
    public static void found(OtherUser... users) {
        for (OtherUser user : users) Ui.waitFor(() -> ContactsSingleton.getInstance().getContactFromServerId(user.user._id) != null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        List<String> path = uri.getPathSegments();
        boolean byLookup = path.contains("lookup"), byDataRow = path.size() == 2 && path.get(0).equals("data") && path.get(1).matches("\\d+");
        if (!path.contains("phones") && !byLookup && !byDataRow) return cursor;
        for (int i = 0; i < people.size(); i++) {
            if (byLookup && !path.contains("lookup-" + i) || byDataRow && !path.get(1).equals(String.valueOf(i + 1))) continue;
            Object[] row = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                switch (projection[c]) {
                    case ContactsContract.Data._ID: row[c] = i + 1; break;
                    case ContactsContract.Data.LOOKUP_KEY: row[c] = "lookup-" + i; break;
                    case ContactsContract.Data.DISPLAY_NAME: row[c] = people.get(i)[0]; break;
                    case ContactsContract.CommonDataKinds.Phone.NUMBER: row[c] = people.get(i)[1]; break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE: row[c] = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE; break;
                    default: row[c] = 1; // has a phone number, updated at 1
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 1); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
