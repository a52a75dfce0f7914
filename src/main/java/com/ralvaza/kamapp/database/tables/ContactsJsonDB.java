/*
 * Stores each contact as one SQLite row through DBFlow, keeping the whole ContactModel as Gson
 * JSON next to a few copied columns used for lookup, sorting and searching. Every public async
 * method picks a WorkType and passes it to startAsyncTask. startAsyncTask runs the matching save,
 * delete or query on a background AsyncTask thread. On the main thread it then reloads
 * ContactsSingleton, unless the operation was the full read, and hands the result to the listener.
 * Saves match an existing row by server id and overwrite it, or insert a new one. Reads rebuild
 * ContactModel from the JSON and take the mute flag from its own column. getContactModelByIdSync
 * and updateStatusUpdatesMuted work outside that dispatcher.
 */
package com.ralvaza.kamapp.database.tables;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.From;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.structure.BaseModel;
import com.ralvaza.kamapp.contacts.ContactModel;
import com.ralvaza.kamapp.contacts.ContactsSingleton;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * DBFlow persists each package-visible field as a column through ContactsJsonDB_Table. The
 * auto-incremented id is the key, while the queries here find rows by idFromServer, lookupKey or
 * nameFromBook.
 */
public class ContactsJsonDB extends BaseModel {
    long id;
    long contactId;
    String lookupKey;
    String nameFromBook;
    String nameFromServer;
    String idFromServer;
    String favoritesNumbersInString;
    /**
     * Full Gson serialization of the ContactModel. The other columns copy a few of its fields so
     * they can be queried and sorted.
     */
    String allJsonData;
    /**
     * Written only when a save passes a timestamp other than -1, so a row first inserted with -1
     * keeps 0. removeOldContacts compares against this column.
     */
    long lastUpdatedTimestamp;
    /**
     * Holds 1 when muted and 0 otherwise. On read this column overrides the flag stored inside
     * allJsonData, so updateStatusUpdatesMuted can change it without rewriting the JSON.
     */
    int statusUpdatesMuted;

    /**
     * Upserts one contact keyed by its server id. An existing row keeps its id and contactId and
     * has every other column overwritten, while a new row gets both ids set once. The table
     * declares contactId UNIQUE ON CONFLICT FAIL, so SQLite rejects inserting a new server id
     * whose contactId is already stored. Any exception, such as a null userFromServer, is logged
     * and swallowed, and callers get no failure signal.
     */
    private static void saveContact (ContactModel contact, Gson gson, long timestamp) {
        try {
            ContactsJsonDB contactsJsonDB = getContactById(contact.userFromServer._id);
            boolean isNew = false;
            if (contactsJsonDB == null) {
                contactsJsonDB = new ContactsJsonDB();
                contactsJsonDB.idFromServer = contact.userFromServer._id;
                contactsJsonDB.contactId = contact.contactId;
                isNew = true;
            }

            contactsJsonDB.lookupKey = contact.lookUpKey;
            contactsJsonDB.nameFromBook = contact.displayName;
            contactsJsonDB.nameFromServer = contact.userFromServer.name;
            contactsJsonDB.favoritesNumbersInString = contact.favoritesNumbersInString;
            contactsJsonDB.allJsonData = gson.toJson(contact);
            // A value of -1 keeps the stored timestamp. For example, an update with -1 leaves a
            // row dated 1000 at 1000.
            if (timestamp != -1) {
                contactsJsonDB.lastUpdatedTimestamp = timestamp;
            }
            contactsJsonDB.statusUpdatesMuted = contact.areStatusUpdatesMuted ? 1 : 0;
            // save() inserts and lets the saver assign id. update() writes by the id loaded from
            // the existing row.
            if (isNew) {
                contactsJsonDB.save();
            }
            else {
                contactsJsonDB.update();
            }
        }
        catch (Exception e) {
            Timber.e("DATABASE_MESSAGE_ERROR: %s", e.toString());
        }
    }

    //inserts without checking if elements of list are ok
    private static void saveContactLogList (List<ContactModel> list, long timestamp) {
        Gson gson = new Gson();
        for (ContactModel contact : list) {
            saveContact(contact, gson, timestamp);
        }
    }

    /**
     * Rows whose JSON fails to parse come back null and are dropped, so the result can be shorter
     * than the input. Order follows the input list.
     */
    public static List<ContactModel> parseAllContacts(List<ContactsJsonDB> list) {
        Gson gson = new Gson();
        List<ContactModel> parsedList = new ArrayList<>();

        for (ContactsJsonDB contact : list) {
            ContactModel parsedContact = parseContact(contact, gson);
            if (parsedContact != null) {
                parsedList.add(parsedContact);
            }
        }
        return parsedList;
    }

    private static ContactModel parseContact(ContactsJsonDB contact) {
        Gson gson = new Gson();
        return parseContact(contact, gson);
    }

    /**
     * querySingle returns the first matching row or null. idFromServer has no unique constraint,
     * so if several rows share a server id only one of them is seen here.
     */
    private static ContactsJsonDB getContactById (String userId) {
        return new Select().from(ContactsJsonDB.class).where(ContactsJsonDB_Table.idFromServer.eq(userId)).querySingle();
    }

    private static ContactsJsonDB getContactByLookupKey (String lookupKey) {
        return new Select().from(ContactsJsonDB.class).where(ContactsJsonDB_Table.lookupKey.eq(lookupKey)).querySingle();
    }

    /**
     * Gson's result always replaces the ContactModel built before the try. A null or empty
     * allJsonData makes Gson return null, the flag assignment then throws, and the catch turns
     * that into a null result, just as with malformed JSON.
     */
    private static ContactModel parseContact(ContactsJsonDB contact, Gson gson) {
        if (contact == null) {
            return null;
        }

        ContactModel parsedContact = new ContactModel();
        try {
            parsedContact = gson.fromJson(contact.allJsonData, ContactModel.class);
            parsedContact.areStatusUpdatesMuted = contact.statusUpdatesMuted > 0;
        }
        catch (Exception e) {
            Timber.e("JSON_MESSAGE_ERROR: %s", e.toString());
            return null;
        }
        return parsedContact;
    }

    /**
     * Each public async entry point only chooses a WorkType and passes the relevant argument to
     * startAsyncTask. Arguments an operation does not use are null or -1.
     */
    public static void addContactsList (List<ContactModel> list, long timestamp, OnGetContacts listener) {
        startAsyncTask(WorkType.ADD_CONTACTS_TO_LIST, list, null, timestamp, null, listener);
    }

    public static void addContact (ContactModel contact, OnGetContacts listener, long timestamp) {
        startAsyncTask(WorkType.ADD_CONTACT_TO_LIST, null, contact, timestamp, null, listener);
    }

    public static void searchContactsAsync (String searchText, OnGetContacts listener) {
        startAsyncTask(WorkType.SEARCH_CONTACTS, null, null, -1, searchText, listener);
    }

    public static void getContactsAsync (OnGetContacts listener) {
        startAsyncTask(WorkType.GET_CONTACT_FROM_LIST, null, null, -1, null, listener);
    }

    public static void removeAllContactsAsync(OnGetContacts listener) {
        startAsyncTask(WorkType.REMOVE_ALL_CONTACTS, null, null, -1, null, listener);
    }

    public static void removeOldContactsAsync(long timestamp, OnGetContacts listener) {
        startAsyncTask(WorkType.REMOVE_OLD_CONTACTS, null, null, timestamp, null, listener);
    }

    /**
     * No listener is passed, so the singleton is reloaded but nobody is called back. The row is
     * deleted by the contact's lookUpKey, not by its server id.
     */
    public static void removeContact(ContactModel contact) {
        startAsyncTask(WorkType.REMOVE_CONTACT, null, contact, -1, null, null);
    }

    private static void removeAllContacts() {
        Delete.tables(ContactsJsonDB.class);
    }

    private static void removeContact(String lookupKey) {
        Delete delete = new Delete();
        From<ContactsJsonDB> from = delete.from(ContactsJsonDB.class);
        Where<ContactsJsonDB> fromWhere = from.where(ContactsJsonDB_Table.lookupKey.eq(lookupKey));
        fromWhere.query();
    }

    private static void removeOldContacts(long timestamp) {
        Delete delete = new Delete();
        From<ContactsJsonDB> from = delete.from(ContactsJsonDB.class);
        // rows updated up to this much before the given timestamp count as old
        long duration = 5000;
        // Example: a timestamp of 100000 deletes every row with lastUpdatedTimestamp at or below
        // 95000, so rows saved within 5000 units before it survive.
        Where<ContactsJsonDB> fromWhere = from.where(ContactsJsonDB_Table.lastUpdatedTimestamp.lessThanOrEq(timestamp - duration));
        fromWhere.query();
    }

    public static void getContactModelByIdAsync(String contactId, OnGetContact listener) {
        startAsyncTask(WorkType.GET_SINGLE_CONTACT, null, null, -1, contactId, listener);
    }

    /**
     * Runs the query and parse on the caller's thread, with no singleton reload. Returns null when
     * no row matches or parsing fails.
     */
    public static ContactModel getContactModelByIdSync(String contactId) {
        ContactsJsonDB ContactsJsonDB = getContactById(contactId);
        return parseContact(ContactsJsonDB);
    }

    public static void getContactModelByLookupKey(String lookupKey, OnGetContact listener) {
        startAsyncTask(WorkType.GET_SINGLE_CONTACT_BY_LOOKUP, null, null, -1, lookupKey, listener);
    }

    /**
     * Changes only the mute column of rows with this server id, on a background thread. There is
     * no callback and no singleton reload.
     */
    public static void updateStatusUpdatesMuted(String userId, boolean statusUpdatesMuted) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                SQLite.update(ContactsJsonDB.class)
                        .set(ContactsJsonDB_Table.statusUpdatesMuted.eq(statusUpdatesMuted ? 1 : 0))
                        .where(ContactsJsonDB_Table.idFromServer.eq(userId))
                        .execute();
                return null;
            }

        }.execute();
    }

    /**
     * doInBackground fills resultList or resultContact according to workType, and onPostExecute
     * then runs on the main thread. contactIdToUpdate carries whichever string key the operation
     * needs: a server id, a lookup key or a search pattern.
     */
    private static void startAsyncTask (final WorkType workType,
                                        List<ContactModel> list,
                                        ContactModel contact,
                                        final long timestampUpdated,
                                        String contactIdToUpdate,
                                        BaseListener listener) {

        new AsyncTask<Void, Void, Void>() {
            // Write operations set this to an empty list and single-contact reads leave it null.
            // REMOVE_CONTACT sets neither result field.
            List<ContactModel> resultList;
            ContactModel resultContact;

            @Override
            protected Void doInBackground(Void... params) {
                if (workType == WorkType.ADD_CONTACTS_TO_LIST) {
                    saveContactLogList(list, timestampUpdated);
                    resultList = new ArrayList<>();
                }
                else if (workType == WorkType.ADD_CONTACT_TO_LIST) {
                    saveContact(contact, new Gson(), timestampUpdated);
                    resultList = new ArrayList<>();
                }
                else if (workType == WorkType.GET_CONTACT_FROM_LIST) {
                    Select select = new Select();
                    From<ContactsJsonDB> from = select.from(ContactsJsonDB.class);
                    // Ascending by address-book name, which is the order the full read hands to
                    // its listener.
                    List<ContactsJsonDB> resultsList = from.orderBy(ContactsJsonDB_Table.nameFromBook, true).queryList();
                    resultList = parseAllContacts(resultsList);
                }
                else if (workType == WorkType.REMOVE_ALL_CONTACTS) {
                    removeAllContacts();
                    resultList = new ArrayList<>();
                }
                else if (workType == WorkType.REMOVE_OLD_CONTACTS) {
                    removeOldContacts(timestampUpdated);
                    resultList = new ArrayList<>();
                }
                else if (workType == WorkType.GET_SINGLE_CONTACT) {
                    ContactsJsonDB ContactsJsonDB = getContactById(contactIdToUpdate);
                    resultContact = parseContact(ContactsJsonDB);
                }
                else if (workType == WorkType.GET_SINGLE_CONTACT_BY_LOOKUP) {
                    ContactsJsonDB ContactsJsonDB = getContactByLookupKey(contactIdToUpdate);
                    resultContact = parseContact(ContactsJsonDB);
                }
                else if (workType == WorkType.REMOVE_CONTACT) {
                    removeContact(contact.lookUpKey);
                }
                else if (workType == WorkType.SEARCH_CONTACTS) {
                    List<ContactsJsonDB> resultsList = new Select()
                            .from(ContactsJsonDB.class)
                            .where(ContactsJsonDB_Table.nameFromBook.like(contactIdToUpdate))
                            .queryList();
                    resultList = parseAllContacts(resultsList);
                }
                else {
                    Select select = new Select();
                    From<ContactsJsonDB> from = select.from(ContactsJsonDB.class);
                    List<ContactsJsonDB> resultsList = from.orderBy(ContactsJsonDB_Table.nameFromBook, false).queryList();
                    resultList = parseAllContacts(resultsList);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Reloads the singleton after every operation but the full read, which is what
                // repopulateContacts itself runs (reloading after it would never end).
                if (workType != WorkType.GET_CONTACT_FROM_LIST)
                    ContactsSingleton.getInstance().repopulateContacts();
                // The listener type decides which result is delivered. OnGetContacts gets
                // resultList, which is null after single-contact operations. OnGetContact gets
                // resultContact, which is null when nothing matched. A null listener fails both
                // instanceof checks and is skipped.
                if (listener instanceof OnGetContacts) {
                    ((OnGetContacts) listener).onGetContacts(resultList);
                }
                else if (listener instanceof OnGetContact) {
                    ((OnGetContact) listener).onGetContact(resultContact);
                }
            }
        }.execute();
    }


    private enum WorkType {
        ADD_CONTACTS_TO_LIST, ADD_CONTACT_TO_LIST, GET_CONTACT_FROM_LIST, GET_SINGLE_CONTACT,
        GET_SINGLE_CONTACT_BY_LOOKUP, REMOVE_ALL_CONTACTS, REMOVE_OLD_CONTACTS, REMOVE_CONTACT, SEARCH_CONTACTS
    }

    /**
     * Marker type that lets startAsyncTask accept either callback. The instanceof checks in
     * onPostExecute decide which one to call.
     */
    public interface BaseListener {

    }

    public interface OnGetContacts extends BaseListener {
        void onGetContacts(List<ContactModel> contacts);
    }

    public interface OnGetContact extends BaseListener {
        void onGetContact(ContactModel contact);
    }
}
