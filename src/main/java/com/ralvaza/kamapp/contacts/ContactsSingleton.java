/*
 * Keeps a local cache of "favorites": phonebook contacts whose numbers belong to users known to
 * the server. A sync reads phone rows through the contacts provider on a background task and turns
 * them into one ContactModel per contact, with normalized numbers. It posts all numbers as one
 * comma-joined string, marks the contacts the server matches, and stores them in ContactsJsonDB.
 * It then reloads the in-memory list and its lookup map, sends display names back to the server,
 * and writes app-account raw contacts joined to the user's own. The static isInSyncMode flag and
 * the syncStartedTimestamp field tie the steps together, and the sync time is stored only once a
 * run completes.
 */
package com.ralvaza.kamapp.contacts;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.StaleDataException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.CustomResponseNoNewToken;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.database.tables.ContactsJsonDB;
import com.ralvaza.kamapp.database.tables.RecentJsonDB;
import com.ralvaza.kamapp.models.BaseModel;
import com.ralvaza.kamapp.models.SyncModel;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.models.post_models.SyncPostModel;
import com.ralvaza.kamapp.models.post_models.UpdateContactPostModel;
import com.ralvaza.kamapp.singletons.UserSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Callers share one favorites list and one lookup map through getInstance, so any read from
 * ContactsJsonDB made here replaces what every other caller sees.
 */
public class ContactsSingleton {

    /**
     * Set by each of the three sync entry points before any work starts. It is cleared in
     * parseContacts when nothing is sent, in the two failure callbacks of the sync call, and in
     * linkContacts when linking ends. While it is true, a new sync request returns at once and its
     * SyncFinished is never called.
     */
    public static boolean isInSyncMode = false;
    private static ContactsSingleton singleton;
    /**
     * Favorites as last read from ContactsJsonDB; each reload replaces the whole list rather than
     * merging into it.
     */
    private List<ContactModel> favoriteContact = new ArrayList<>();
    /**
     * Despite its name this is a map, rebuilt by generateHashSet. Lookup keys, server user ids and
     * formatted numbers share it as keys, and all of them point to the same ContactModel. Lookups
     * use it only when it is non-empty.
     */
    private HashMap<String, ContactModel> favoriteContactHashSet = new HashMap<>();

    /**
     * Queried against Phone.CONTENT_URI, so each cursor row is one phone number, and a contact
     * with two numbers yields two rows that parseContacts merges. The trailing index comments must
     * stay in step with the constants below.
     */
    private static final String[] PROJECTION =
            new String[]{
                    ContactsContract.Data._ID, // 0
                    ContactsContract.Data.LOOKUP_KEY, // 1
                    ContactsContract.Data.CONTACT_LAST_UPDATED_TIMESTAMP, // 2
                    ContactsContract.Data.DISPLAY_NAME, // 3
                    ContactsContract.Data.HAS_PHONE_NUMBER, // 4
                    ContactsContract.CommonDataKinds.Phone.NUMBER, // 5
                    ContactsContract.CommonDataKinds.Phone.TYPE, // 6
            };

    // The column index for the _ID column
    private static final int CONTACT_ID_INDEX = 0;
    // The column index for the LOOKUP_KEY column
    private static final int LOOKUP_KEY_INDEX = 1;
    //The timestamp for last time contact was updated
    private static final int CONTACT_LAST_UPDATED_TIMESTAMP = 2;
    // The column index for display name
    private static final int DISPLAY_NAME = 3;
    // The column index for has phone number
    private static final int HAS_PHONE_NUMBER = 4;
    // The column index for phone number
    private static final int PHONE_NUMBER = 5;
    // The column index for phone type
    private static final int PHONE_TYPE = 6;

    /**
     * Rows come back ordered by display name, so the collected contacts keep that order.
     */
    private static final String SORT_ORDER = ContactsContract.Data.DISPLAY_NAME;

    /**
     * Set by getContacts when the stored contacts version is older than CONTACTS_VERSION, and
     * consumed once by linkContacts, which then rebuilds the app account from empty.
     */
    private boolean doContactCleanup = false;

    // Taken when a sync starts, before its query; stored as the sync time when the sync ends.
    private long syncStartedTimestamp;

    /**
     * Compared with the stored "CONTACTS_VERSION" preference. A stored 8, or a missing key read as
     * 0, is below 9, so the next sync becomes a full one with cleanup, and 9 is stored at once.
     */
    private static final int CONTACTS_VERSION = 9;

    /**
     * Receives the cached favorites list itself, so sorting or editing it changes the shared
     * cache.
     */
    public interface GetContacts {
        void getContacts(List<ContactModel> favorites);
    }

    /**
     * Receives a single favorite, or null from the lookups that report a miss.
     */
    public interface GetContact {
        void getContact(ContactModel favorite);
    }

    /**
     * Called once a sync path ends, whether it succeeded, failed or found nothing to send. It is
     * not called when a request is dropped because another sync is running.
     */
    public interface SyncFinished {
        void onFinish();
    }

    /**
     * totalUpdated is the number of stored favorites that were removed because their phonebook
     * contact no longer resolves.
     */
    public interface CheckForRemovedContacts {
        void onCheckComplete(int totalUpdated);
    }

    /**
     * Creates the instance on first call and hands the same object back afterwards.
     */
    public static ContactsSingleton getInstance() {
        if (singleton == null) {
            singleton = new ContactsSingleton();
        }
        return singleton;
    }

    /**
     * Runs a full sync of every phone row, whatever its timestamp. Both READ_CONTACTS and
     * WRITE_CONTACTS must be granted, because linking later writes raw contacts. Without them the
     * app account and the stored favorites are dropped instead.
     */
    @SuppressLint("StaticFieldLeak")
    public void getContacts(SyncFinished syncFinished) {
        if (isInSyncMode) {
            return;
        }
        if (ContextCompat.checkSelfPermission(KamappApplication.getAppContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(KamappApplication.getAppContext(), Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

            // The new version is stored before the sync runs, so the cleanup is requested only
            // once, even if this sync later fails.
            if (getCurrentContactsVersion() < CONTACTS_VERSION) {
                KamappApplication.getEnterpriseSharedPreferences().setCustomInt("CONTACTS_VERSION", CONTACTS_VERSION);
                doContactCleanup = true;
            }

            final long startedLoader = System.currentTimeMillis();
            // Records when the last full sync started, under a key separate from the incremental
            // sync time.
            KamappApplication.getEnterpriseSharedPreferences().setCustomLong("LAST_TIME_FULL_CONTACT_SYNCED_TIMESTAMP", startedLoader);
            isInSyncMode = true;
            // Taken before the query, so contacts edited while the sync runs carry a later
            // timestamp and are picked up by the next incremental query.
            syncStartedTimestamp = System.currentTimeMillis();
            // The query runs on the thread pool; parseContacts is started from onPostExecute on
            // the main thread and opens its own task.
            new AsyncTask<Void, Void, Void>() {
                Cursor cur;
                String countryCode;
                String shortCountryName;
                long timestampLastSynced;
                PhoneNumberUtil phoneNumberUtil;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    countryCode = KamappApplication.getEnterpriseSharedPreferences().getCustomString("COUNTRY_CODE_SELECTED");
                    shortCountryName = KamappApplication.getEnterpriseSharedPreferences().getCustomString("COUNTRY_SHORT_NAME");
                    phoneNumberUtil = PhoneNumberUtil.getInstance();
                    timestampLastSynced = KamappApplication.getEnterpriseSharedPreferences().getCustomLong("LAST_TIME_CONTACT_SYNCED_TIMESTAMP");
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    // No selection is given, so every phone row is read, including contacts
                    // updated before the last stored sync time.
                    cur = KamappApplication.getAppContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            PROJECTION, null, null, SORT_ORDER);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // isFullUpdate true makes getFavoriteContact run removeOldContactsAsync after
                    // saving, and timestampUpdated is the moment parsing is handed off.
                    parseContacts(cur, phoneNumberUtil, countryCode, shortCountryName, KamappApplication.getAppContext(), syncFinished, System.currentTimeMillis(), true);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            onContactsPermissionRevoked();
        }
    }

    /**
     * Runs an incremental sync of the contacts changed since the last stored sync time, with the
     * same permission rule as getContacts.
     */
    @SuppressLint("StaticFieldLeak")
    public void getContactsFromLastTimestamp(SyncFinished syncFinished) {
        if (isInSyncMode) {
            return;
        }
        if (ContextCompat.checkSelfPermission(KamappApplication.getAppContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(KamappApplication.getAppContext(), Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

            // An outdated contacts version turns this into a full sync. isInSyncMode is still
            // false here, so the guard in getContacts lets it through.
            if (getCurrentContactsVersion() < CONTACTS_VERSION) {
                getContacts(syncFinished);
                return;
            }

            isInSyncMode = true;
            syncStartedTimestamp = System.currentTimeMillis();
            // Removed phonebook contacts are pruned from the stored favorites in parallel with the
            // query. Its null callback means nothing waits for it.
            checkForDeletedContacts(KamappApplication.getAppContext(), null);
            new AsyncTask<Void, Void, Void>() {
                Cursor cur;
                String countryCode;
                String shortCountryName;
                long timestampLastSynced;
                PhoneNumberUtil phoneNumberUtil;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    countryCode = KamappApplication.getEnterpriseSharedPreferences().getCustomString("COUNTRY_CODE_SELECTED");
                    shortCountryName = KamappApplication.getEnterpriseSharedPreferences().getCustomString("COUNTRY_SHORT_NAME");
                    phoneNumberUtil = PhoneNumberUtil.getInstance();
                    timestampLastSynced = KamappApplication.getEnterpriseSharedPreferences().getCustomLong("LAST_TIME_CONTACT_SYNCED_TIMESTAMP");
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    // The stored timestamp is concatenated into the selection as a number. With a
                    // stored 1000, a contact updated at 1001 is read and one updated at 1000 is
                    // not. Only rows whose contact has a phone number are kept.
                    cur = KamappApplication.getAppContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            PROJECTION, ContactsContract.Data.CONTACT_LAST_UPDATED_TIMESTAMP + " > " + timestampLastSynced + " AND " + ContactsContract.Data.HAS_PHONE_NUMBER + " = 1", null, SORT_ORDER);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // isFullUpdate false means the stored favorites are added to or updated, and
                    // none are removed for being absent from this run.
                    parseContacts(cur, phoneNumberUtil, countryCode, shortCountryName, KamappApplication.getAppContext(), syncFinished, System.currentTimeMillis(), false);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            onContactsPermissionRevoked();
        }
    }

    /**
     * The same incremental query as getContactsFromLastTimestamp, started without a caller
     * callback and without the version check, so it never escalates to a full sync.
     */
    @SuppressLint("StaticFieldLeak")
    public void getContactsFromObserver() {
        if (isInSyncMode) {
            return;
        }
        if (ContextCompat.checkSelfPermission(KamappApplication.getAppContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(KamappApplication.getAppContext(), Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

            isInSyncMode = true;
            syncStartedTimestamp = System.currentTimeMillis();
            checkForDeletedContacts(KamappApplication.getAppContext(), null);
            new AsyncTask<Void, Void, Void>() {
                Cursor cur;
                long startObserver;
                String countryCode;
                String shortCountryName;
                long timestampLastSynced;
                PhoneNumberUtil phoneNumberUtil;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    startObserver = System.currentTimeMillis();
                    countryCode = KamappApplication.getEnterpriseSharedPreferences().getCustomString("COUNTRY_CODE_SELECTED");
                    shortCountryName = KamappApplication.getEnterpriseSharedPreferences().getCustomString("COUNTRY_SHORT_NAME");
                    phoneNumberUtil = PhoneNumberUtil.getInstance();
                    timestampLastSynced = KamappApplication.getEnterpriseSharedPreferences().getCustomLong("LAST_TIME_CONTACT_SYNCED_TIMESTAMP");
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    cur = KamappApplication.getAppContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            PROJECTION, ContactsContract.Data.CONTACT_LAST_UPDATED_TIMESTAMP + " > " + timestampLastSynced + " AND " + ContactsContract.Data.HAS_PHONE_NUMBER + " = 1", null, SORT_ORDER);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // Logs how long the query took, measured from onPreExecute.
                    Timber.w("LOADER FINISH: %s", System.currentTimeMillis() - startObserver);
                    parseContacts(cur, phoneNumberUtil, countryCode, shortCountryName, KamappApplication.getAppContext(), null, System.currentTimeMillis(), false);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            onContactsPermissionRevoked();
        }
    }

    /**
     * Turns the cursor into ContactModels on a second background task, then hands them to the
     * server step or ends the sync. It owns the cursor and closes it whichever way reading ends.
     */
    @SuppressLint("StaticFieldLeak")
    private void parseContacts(Cursor cur, PhoneNumberUtil phoneNumberUtil, String countryCode, String shortCountryName, Context context, SyncFinished syncFinished, long timestampUpdated, boolean isFullUpdate) {
        new AsyncTask<Void, Void, Void>() {
            List<ContactModel> contacts;
            List<String> numbers;
            // Resolved once when the task is created, on the calling thread, and then used for
            // every number in the cursor.
            String regionCode = ContactUtils.getShortCountryNameFromCode(countryCode, shortCountryName);
            long startParse;
            boolean readFailed;

            // Marks the start time used by the parse duration log.
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                Timber.w("PARSE START");
                startParse = System.currentTimeMillis();
            }

            // Builds two lists: contacts, with one model per distinct contact, and numbers, with
            // each distinct formatted number once. The server request is built from the second
            // list.
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    contacts = new ArrayList<>();
                    numbers = new ArrayList<>();
                    // The closed check runs on each pass, so a cursor closed elsewhere ends the
                    // loop instead of throwing here.
                    while (cur != null && !cur.isClosed() && cur.moveToNext()) {
                        String phoneNumber = cur.getString(PHONE_NUMBER);
                        // Sometimes, a contact can have a display name, but no phone number
                        if (phoneNumber != null) {
                            String realFormattedNumber = ContactUtils.parseNumber(phoneNumber, regionCode, phoneNumberUtil);
                            // A "-1" result from ContactUtils.parseNumber means the number could
                            // not be parsed, and the whole row is skipped.
                            if (realFormattedNumber.equals("-1")) {
                                continue;
                            }
                            String personName = cur.getString(DISPLAY_NAME);
                            String lastUpdatedTimestamp = cur.getString(CONTACT_LAST_UPDATED_TIMESTAMP);
                            String lookUpKey = cur.getString(LOOKUP_KEY_INDEX);
                            String phoneType = cur.getString(PHONE_TYPE);
                            // Column 0 is the _ID of the phone data row, so contactId identifies
                            // that row rather than the aggregate contact. linkContacts relies on
                            // this when it maps it to a raw contact.
                            long contactId = cur.getInt(CONTACT_ID_INDEX);

                            ContactModel contactModel = new ContactModel();
                            contactModel.contactId = contactId;
                            contactModel.lookUpKey = lookUpKey;
                            // The provider returns the timestamp as text; a null value is stored
                            // as 0.
                            contactModel.timestamp = lastUpdatedTimestamp != null ? Long.parseLong(lastUpdatedTimestamp) : 0;
                            contactModel.displayName = personName;
                            contactModel.numbers = new ArrayList<>();
                            contactModel.numbers.add(new PhoneModel(phoneNumber, realFormattedNumber, phoneType));

                            if (!realFormattedNumber.equals("-1") && !numbers.contains(realFormattedNumber)) {
                                numbers.add(realFormattedNumber);
                            }

                            // If ContactModel.equals matches a model already collected, this row's
                            // phone is added to that model unless an equal PhoneModel is already
                            // there, and the new model is dropped. A contact with rows "+1 555
                            // 0100" and "+1 555 0199" therefore ends up as one model holding two
                            // numbers.
                            if (contacts.contains(contactModel)) {
                                int index = contacts.indexOf(contactModel);
                                PhoneModel phoneModel = new PhoneModel(phoneNumber, realFormattedNumber, phoneType);
                                if (!realFormattedNumber.equals("-1") && !contacts.get(index).numbers.contains(phoneModel)) {
                                    contacts.get(index).numbers.add(phoneModel);
                                }

                            } else {
                                contacts.add(contactModel);
                            }
                        }
                    }
                } catch (StaleDataException | IllegalStateException ignored) {
                    ignored.printStackTrace();
                    readFailed = true;
                } finally {
                    // Closes the cursor on success and on the caught failures alike.
                    if (cur != null && !cur.isClosed()) {
                        cur.close();
                    }
                }
                return null;
            }

            // Runs on the main thread. It goes to the server step only when reading succeeded and
            // at least one number was collected, and otherwise ends the sync itself.
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                Timber.w("PARSE FINISH: %s", System.currentTimeMillis() - startParse);
                Timber.w("Contacts size: %s", contacts.size());
                Timber.w("Contacts: %s", contacts.toString());
                if (!readFailed && contacts.size() > 0 && numbers.size() > 0) {
                    getFavoriteContact(contacts, numbers, context, syncFinished, timestampUpdated, isFullUpdate);
                } else {
                    // When nothing is left to send, the sync time is still stamped unless reading
                    // failed, and the sync ends here.
                    if (!readFailed) {
                        // Even when no rows were collected, the stored sync time moves to the
                        // start of this run, so the next incremental query does not scan the same
                        // window again.
                        KamappApplication.getEnterpriseSharedPreferences().setCustomLong("LAST_TIME_CONTACT_SYNCED_TIMESTAMP", syncStartedTimestamp);
                    }
                    ContactsSingleton.isInSyncMode = false;
                    if (syncFinished != null) {
                        syncFinished.onFinish();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Posts every collected number to the server's sync call. It marks the contacts whose numbers
     * match returned users as favorites, saves them, and starts both the name update and the
     * phonebook linking.
     */
    private void getFavoriteContact(List<ContactModel> contactModelList, List<String> numbers, Context context, SyncFinished syncFinished, long timestampUpdated, boolean isFullUpdate) {
        final long startFavorite = System.currentTimeMillis();
        Timber.w("FAVORITES START");

        StringBuilder allNumbers = new StringBuilder();
        for (String item : numbers) {
            allNumbers.append(item);
            allNumbers.append(",");
        }
        // The caller guarantees at least one number, so dropping the last character removes the
        // trailing comma: ["+111", "+222"] gives "+111,+222".
        String formattedAllNumbers = allNumbers.substring(0, allNumbers.length() - 1);
        Timber.e("STRING: %s", formattedAllNumbers);
        SyncPostModel requestModel = new SyncPostModel(formattedAllNumbers);

        RetrofitClient.registration().syncContact(requestModel, NetworkUtils.getHeaders(context)).enqueue(new CustomResponseNoNewToken<SyncModel>(context, false, false) {
            // A transport failure ends the sync here: the flag is cleared and syncFinished runs,
            // and the stored sync time is left unchanged.
            @Override
            public void onFailure(Call<SyncModel> call, Throwable t) {
                super.onFailure(call, t);
                // The flag is cleared and syncFinished is invoked here, since
                // updateContactOnServer is not reached on this path.
                isInSyncMode = false;
                if (syncFinished != null) {
                    syncFinished.onFinish();
                }
            }

            // Matches server users to local contacts by normalized number. It skips the user's own
            // number and any "-1" entry, and collects each matched contact once in
            // contactModelListUpdated.
            @Override
            public void onCustomSuccess(Call<SyncModel> call, Response<SyncModel> response) {
                super.onCustomSuccess(call, response);
                Timber.w("API FINISH: %s", System.currentTimeMillis() - startFavorite);

                SyncModel syncModel = response.body();
                // Falls back to the number saved during sign-up when the user model has none yet,
                // so the user is never listed as their own favorite.
                String myNumber = UserSingleton.getInstance().getUser().phoneNumber;
                if (TextUtils.isEmpty(myNumber)) {
                    myNumber = KamappApplication.getEnterpriseSharedPreferences().getCustomString("SIGN_UP_TEMP_FORMATTED_NUMBER");
                }

                List<ContactModel> contactModelListUpdated = new ArrayList<>();
                // Only the first model seen for each lookup key is examined; later models with the
                // same key are skipped entirely.
                Set<String> lookUpKeyExists = new HashSet<>();
                for (ContactModel contact : contactModelList) {
                    // Kept per contact, so two entries of one contact that normalize alike are
                    // matched against the server only once.
                    Set<String> formattedNumbersExists = new HashSet<>();
                    if (!lookUpKeyExists.contains(contact.lookUpKey)) {
                        lookUpKeyExists.add(contact.lookUpKey);
                        for (PhoneModel number : contact.numbers) {
                            // normalizeDiallableCharsOnly keeps only characters that can be
                            // dialled, so "+1 (555) 010-0000" and "+15550100000" compare equal.
                            if (!formattedNumbersExists.contains(PhoneNumberUtil.normalizeDiallableCharsOnly(number.formattedNumber)) &&
                                    !number.formattedNumber.equals("-1")) {
                                formattedNumbersExists.add(PhoneNumberUtil.normalizeDiallableCharsOnly(number.formattedNumber));
                                // The scan stops at the first server user matching this number.
                                // When several numbers of one contact match, favoritesNumbers
                                // collects each, and userFromServer is left as the user of the
                                // last matched number.
                                for (UserModel userFromServer : syncModel.data.users) {
                                    if (!userFromServer.phoneNumber.equals(myNumber) &&
                                            !userFromServer.phoneNumber.equals("-1") &&
                                            PhoneNumberUtil.normalizeDiallableCharsOnly(userFromServer.phoneNumber).equals(PhoneNumberUtil.normalizeDiallableCharsOnly(number.formattedNumber))) {
                                        number.isKamapp = true;
                                        contact.isFavorite = true;
                                        contact.userFromServer = userFromServer;
                                        if (contact.favoritesNumbers == null) {
                                            contact.favoritesNumbers = new ArrayList<>();
                                        }
                                        contact.favoritesNumbers.add(userFromServer.phoneNumber);
                                        break;
                                    }
                                }
                            }
                        }
                        // In this loop isFavorite is set only together with an add to
                        // favoritesNumbers, so generateFavoriteNumbersString gets a non-empty list
                        // here.
                        if (contact.isFavorite) {
                            generateFavoriteNumbersString(contact);
                            // A model equal to one already collected takes its place at the same
                            // index, so the list keeps one entry per equal contact.
                            if (contactModelListUpdated.contains(contact)) {
                                int index = contactModelListUpdated.indexOf(contact);
                                contactModelListUpdated.remove(index);
                                contactModelListUpdated.add(index, contact);
                            } else {
                                contactModelListUpdated.add(contact);
                            }
                        }
                    }
                }

                // The DB write is asynchronous. Once the favorites are read back into the cache,
                // updateContactOnServer sends them and ends the sync (syncFinished); linkContacts
                // below starts without waiting for it.
                ContactsJsonDB.addContactsList(contactModelListUpdated, timestampUpdated, new ContactsJsonDB.OnGetContacts() {
                    @Override
                    public void onGetContacts(List<ContactModel> favorites) {
                        // For a full update, removeOldContactsAsync receives the same
                        // timestampUpdated that addContactsList was given. The cache is reloaded
                        // only after that removal step has called back.
                        if (isFullUpdate) {
                            ContactsJsonDB.removeOldContactsAsync(timestampUpdated, new ContactsJsonDB.OnGetContacts() {
                                @Override
                                public void onGetContacts(List<ContactModel> favorites) {
                                    ContactsJsonDB.getContactsAsync(new ContactsJsonDB.OnGetContacts() {
                                        @Override
                                        public void onGetContacts(List<ContactModel> favorites) {
                                            // The cache is replaced and the broadcast sent before
                                            // the lookup map is rebuilt. Only after both does
                                            // updateContactOnServer run, and its callbacks call
                                            // syncFinished.
                                            favoriteContact = favorites;
                                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("CONTACT_UPDATED"));
                                            generateHashSet();
                                            updateContactOnServer(contactModelListUpdated, context, syncFinished);
                                        }
                                    });
                                }
                            });
                        } else {
                            ContactsJsonDB.getContactsAsync(new ContactsJsonDB.OnGetContacts() {
                                @Override
                                public void onGetContacts(List<ContactModel> favorites) {
                                    favoriteContact = favorites;
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("CONTACT_UPDATED"));
                                    generateHashSet();
                                    updateContactOnServer(contactModelListUpdated, context, syncFinished);
                                }
                            });
                        }
                    }
                });

                Timber.w("FAVORITES SAVED TO DB: %s", System.currentTimeMillis() - startFavorite);
                Timber.e("FAVORITES SAVED TO DB: %s", contactModelListUpdated.toString());

                // Runs at the same time as the DB chain above. It is linkContacts, not the DB
                // chain, that stores the sync time and clears isInSyncMode on this path.
                linkContacts(contactModelListUpdated, context);
            }

            // A non-success server response ends the sync the same way as a transport failure,
            // without touching the stored sync time.
            @Override
            public void onCustomFailed(Call<SyncModel> call, Response<SyncModel> response) {
                super.onCustomFailed(call, response);
                // Same as onFailure: the flag is cleared and syncFinished is invoked.
                isInSyncMode = false;
                if (syncFinished != null) {
                    syncFinished.onFinish();
                }
            }
        });
    }

    /**
     * Each favorite is entered under its lookup key, its server user id and each of its formatted
     * numbers. A contact with key "abc", server id "u1" and number "+1555" gets three entries
     * pointing to it. Every cached favorite must have a userFromServer.
     */
    private void generateHashSet() {
        favoriteContactHashSet.clear();
        for (ContactModel contactModel : favoriteContact) {
            favoriteContactHashSet.put(contactModel.lookUpKey, contactModel);
            favoriteContactHashSet.put(contactModel.userFromServer._id, contactModel);
            for (PhoneModel phoneModel : contactModel.numbers) {
                favoriteContactHashSet.put(phoneModel.formattedNumber, contactModel);
            }
        }
    }

    /**
     * Sends each favorite's server user id with its local display name. FIRST_TIME_CONTACT_UPDATE
     * becomes true only on a success response. Every outcome calls syncFinished, so callers learn
     * the sync ended even when this request fails. An empty list is still posted.
     */
    public void updateContactOnServer(List<ContactModel> favoritesList, Context context, SyncFinished syncFinished) {
        List<UpdateContactPostModel.UpdateContactPostModelInside> list = new ArrayList<>();
        for (ContactModel contact : favoritesList) {
            list.add(new UpdateContactPostModel.UpdateContactPostModelInside(contact.userFromServer._id, contact.displayName));
        }

        UpdateContactPostModel updateContactPostModel = new UpdateContactPostModel(list);

        RetrofitClient.registration().updateContacts(updateContactPostModel, NetworkUtils.getHeaders(context)).enqueue(new CustomResponseNoNewToken<BaseModel>(context, false, false) {
            @Override
            public void onFailure(Call<BaseModel> call, Throwable t) {
                super.onFailure(call, t);
                KamappApplication.getEnterpriseSharedPreferences().setCustomBoolean("FIRST_TIME_CONTACT_UPDATE", false);
                if (syncFinished != null) {
                    syncFinished.onFinish();
                }
            }

            @Override
            public void onCustomSuccess(Call<BaseModel> call, Response<BaseModel> response) {
                super.onCustomSuccess(call, response);
                KamappApplication.getEnterpriseSharedPreferences().setCustomBoolean("FIRST_TIME_CONTACT_UPDATE", true);
                if (syncFinished != null) {
                    syncFinished.onFinish();
                }
            }

            @Override
            public void onCustomFailed(Call<BaseModel> call, Response<BaseModel> response) {
                super.onCustomFailed(call, response);
                KamappApplication.getEnterpriseSharedPreferences().setCustomBoolean("FIRST_TIME_CONTACT_UPDATE", false);
                if (syncFinished != null) {
                    syncFinished.onFinish();
                }
            }
        });
    }

    /**
     * Joins favoritesNumbers with commas and trims the last one, so ["+111", "+222"] is stored as
     * "+111,+222". The list must hold at least one number.
     */
    private void generateFavoriteNumbersString(ContactModel contact) {
        StringBuilder allNumbers = new StringBuilder();
        for (String item : contact.favoritesNumbers) {
            allNumbers.append(item);
            allNumbers.append(",");
        }

        String formattedAllNumbers = allNumbers.substring(0, allNumbers.length() - 1);
        contact.favoritesNumbersInString = formattedAllNumbers;
    }

    /**
     * For each favorite with no app raw contact yet, inserts one under the app account with a name
     * row, a phone row and message and call rows, and joins it to the user's own raw contact.
     * Account access and provider writes all run on the background thread.
     */
    @SuppressLint("StaticFieldLeak")
    private void linkContacts(List<ContactModel> favorites, Context context) {
        new AsyncTask<Void, Void, Void>() {

            String accountType;
            ContentResolver resolver;
            long startedTime;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                startedTime = System.currentTimeMillis();
                accountType = context.getString(R.string.account_type);
                resolver = context.getContentResolver();
                Timber.w("LINK START");
            }

            @Override
            protected Void doInBackground(Void... voids) {
                Account account = getOrCreateAccount(context);
                // Existing app raw contacts, keyed by the SYNC1 number written below. This map is
                // emptied after a cleanup, since removing the account drops those rows.
                HashMap<String, Long> rawContactIds = getKamappPhonebookContacts(context);

                // After a contacts-version bump the account is removed and the call blocks until
                // removal finishes, so the re-created account starts empty. Clearing the map then
                // makes every favorite count as new.
                if (doContactCleanup) {
                    doContactCleanup = false;
                    //we do this for cleanup contact when we update to new version of contacts
                    deleteAccountAndWait(context, account);
                    account = getOrCreateAccount(context); //create it again
                    rawContactIds.clear();
                }

                for (ContactModel contact : favorites) {
                    boolean doesExist = false;
                    // SYNC1 keys and the first favorite number are compared after normalizing
                    // both, so a stored "+15550100000" matches a favorite "+1 555 0100000" and
                    // that contact is skipped.
                    Iterator<String> it = rawContactIds.keySet().iterator();
                    String key;
                    while (it.hasNext()) {
                        key = it.next();
                        if (key != null && PhoneNumberUtil.normalizeDiallableCharsOnly(key).equals(PhoneNumberUtil.normalizeDiallableCharsOnly(contact.favoritesNumbers.get(0)))) {
                            doesExist = true;
                            break;
                        }
                    }
                    if (doesExist) {
                        continue;
                    }

                    if (contact.favoritesNumbers == null || contact.favoritesNumbers.size() < 1) {
                        continue;
                    }

                    // The normalized number is written to SYNC1, which is where
                    // getKamappPhonebookContacts looks on the next run to find raw contacts
                    // already linked.
                    String number = PhoneNumberUtil.normalizeDiallableCharsOnly(contact.favoritesNumbers.get(0));
                    Timber.i("TRY TO LINK: %s", contact.displayName);
                    Timber.d("COMTACT ID: %s", contact.contactId);
                    ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                    // The raw contact insert must stay at index 0: every later operation takes its
                    // new row id through withValueBackReference(..., 0).
                    operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
                            .withValue(ContactsContract.RawContacts.SYNC1, number)
                            .withValue(ContactsContract.RawContacts.SOURCE_ID, String.valueOf(contact.contactId))
                            .build());

                    // The name row gives the new raw contact the same display name as the user's
                    // contact.
                    operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.displayName)
                            .build());

                    //PHONE NUMBER OPERATION
                    String message_mime = context.getString(R.string.message_mime);
                    // Both mime types come from string resources. Each custom row carries the
                    // number and a label built from it, such as "Message to +15550100000".
                    String call_mime = context.getString(R.string.call_mime);

                    operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, -12345)
                            .build());

                    operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, message_mime)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, "Kamapp")
                            .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, "Message to " + number)
                            .build());

                    operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, call_mime)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, "Kamapp")
                            .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, "Call to " + number)
                            .build());

                    // Maps the stored data row id to the raw contact that owns that phone row; -1
                    // means the row no longer exists.
                    long userRawContactId = getRawContactIdForDataRow(context, contact.contactId);
                    if (userRawContactId != -1) {
                        // TYPE_KEEP_TOGETHER merges the user's raw contact and the new one into
                        // one aggregate. Without a found raw contact this step is left out, and
                        // the new raw contact is inserted on its own.
                        operations.add(ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI)
                                .withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, userRawContactId)
                                .withValueBackReference(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, 0)
                                .withValue(ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER)
                                .build());
                    }

                    // Each favorite is written in its own batch. A failed batch is logged to
                    // Crashlytics and the loop goes on with the next favorite.
                    try {
                        resolver.applyBatch(ContactsContract.AUTHORITY, operations);
                    } catch (Exception e) {
                        Crashlytics.log(e.getMessage());
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }
                    Timber.i("LINKED: %s", contact.displayName);
                }
                return null;
            }

            // Ends the successful sync path: recent entries pick up contact names, the sync start
            // time is stored for the next incremental query, and the flag is cleared.
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                Timber.w("LINK FINISH: %s", System.currentTimeMillis() - startedTime);
                RecentJsonDB.repopulateContactNames();
                KamappApplication.getEnterpriseSharedPreferences().setCustomLong("LAST_TIME_CONTACT_SYNCED_TIMESTAMP", syncStartedTimestamp);
                ContactsSingleton.isInSyncMode = false;
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns the LOOKUP_KEY from the first row the URI yields, or "" when the query gives no
     * cursor or no rows. The cursor is closed on each path.
     */
    public String getRealLookUpKeyForUri(Uri uri, Activity context) {
        String[] projection = new String[]{ContactsContract.Contacts.LOOKUP_KEY};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            String lookUp = cursor.getString(0);
            cursor.close();
            return lookUp;
        }
        if (cursor != null) {
            cursor.close();
        }
        return "";
    }

    /**
     * With a non-empty cache it clears every selection mark and sorts the shared list in place, in
     * reverse of ContactModel's natural order. Otherwise it loads from ContactsJsonDB, rebuilds
     * the map and sorts, without clearing selections.
     */
    public void getFavoritesWithListener(GetContacts listener) {
        if (favoriteContact.size() > 0) {
            resetSelectedContacts();
            Collections.sort(favoriteContact, Collections.reverseOrder());
            listener.getContacts(favoriteContact);
        } else {
            ContactsJsonDB.getContactsAsync(new ContactsJsonDB.OnGetContacts() {
                @Override
                public void onGetContacts(List<ContactModel> favorites) {
                    favoriteContact = favorites;
                    generateHashSet();
                    Collections.sort(favoriteContact, Collections.reverseOrder());
                    listener.getContacts(favoriteContact);
                }
            });
        }
    }

    /**
     * Clears isSelected on every cached favorite, so a new selection starts from none.
     */
    public void resetSelectedContacts() {
        if (favoriteContact != null && favoriteContact.size() > 0) {
            for (ContactModel contactModel : this.favoriteContact) {
                contactModel.isSelected = false;
            }
        }
    }

    /**
     * Tries the map first, which may deliver null for an unknown key. Then it scans the list, and
     * then it loads from ContactsJsonDB. On the scan and load paths the listener is called only
     * when a contact with that lookup key is found.
     */
    public void getContactWithLookUpKey(String lookUpKey, GetContact listener) {
        if (favoriteContactHashSet.size() > 0) {
            listener.getContact(favoriteContactHashSet.get(lookUpKey));
        } else if (favoriteContact.size() > 0) {
            for (ContactModel contact : favoriteContact) {
                if (contact.lookUpKey.equals(lookUpKey)) {
                    listener.getContact(contact);
                    break;
                }
            }
        } else {
            ContactsJsonDB.getContactsAsync(new ContactsJsonDB.OnGetContacts() {
                @Override
                public void onGetContacts(List<ContactModel> favorites) {
                    favoriteContact = favorites;
                    generateHashSet();
                    for (ContactModel contact : favoriteContact) {
                        if (contact.lookUpKey.equals(lookUpKey)) {
                            listener.getContact(contact);
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Never touches the database: with an empty cache it returns null at once. The map path
     * matches the exact formatted number, and the list path compares each number's formattedNumber
     * for equality.
     */
    public ContactModel getContactWithFormattedNumber(String formattedNumber) {
        if (favoriteContactHashSet.size() > 0) {
            return favoriteContactHashSet.get(formattedNumber);
        } else if (favoriteContact.size() > 0) {
            for (ContactModel contact : favoriteContact) {
                for (PhoneModel number : contact.numbers) {
                    if (number.formattedNumber.equals(formattedNumber)) {
                        return contact;
                    }
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Calls the listener exactly once on every path, with null when no cached or stored favorite
     * has that formatted number. An empty cache triggers a load from ContactsJsonDB first.
     */
    public void getContactWithFormattedNumber(String formattedNumber, GetContact listener) {
        if (favoriteContactHashSet.size() > 0) {
            listener.getContact(favoriteContactHashSet.get(formattedNumber));
        } else if (favoriteContact.size() > 0) {
            for (ContactModel contact : favoriteContact) {
                for (PhoneModel number : contact.numbers) {
                    if (number.formattedNumber.equals(formattedNumber)) {
                        listener.getContact(contact);
                        return;
                    }
                }
            }
            listener.getContact(null);
        } else {
            ContactsJsonDB.getContactsAsync(new ContactsJsonDB.OnGetContacts() {
                @Override
                public void onGetContacts(List<ContactModel> favorites) {
                    favoriteContact = favorites;
                    generateHashSet();
                    for (ContactModel contact : favoriteContact) {
                        for (PhoneModel number : contact.numbers) {
                            if (number.formattedNumber.equals(formattedNumber)) {
                                listener.getContact(contact);
                                return;
                            }
                        }
                    }
                    listener.getContact(null);
                }
            });
        }
    }

    /**
     * With the map empty it scans the list. On a miss it starts a background reload and returns
     * null now, so a later call may find the contact once the reload has rebuilt the map.
     */
    public ContactModel getContactFromServerId(String serverId) {
        if (favoriteContactHashSet.size() > 0) {
            return favoriteContactHashSet.get(serverId);
        } else {
            ContactModel favoriteToReturn = null;
            if (favoriteContact.size() > 0) {
                for (ContactModel contactModel : favoriteContact) {
                    if (contactModel.userFromServer._id.equals(serverId)) {
                        favoriteToReturn = contactModel;
                        break;
                    }
                }
            }
            if (favoriteToReturn == null) {
                repopulateContacts();
            }
            return favoriteToReturn;
        }
    }

    /**
     * A miss in the map falls through to the list scan, and then to a ContactsJsonDB reload. The
     * callback is called once, with null only when the reloaded favorites do not contain that
     * server id either.
     */
    public void getContactFromServerId(String serverId, GetContact getContact) {
        if (favoriteContactHashSet.size() > 0 && favoriteContactHashSet.containsKey(serverId)) {
            getContact.getContact(favoriteContactHashSet.get(serverId));
        } else {
            ContactModel favoriteToReturn = null;
            if (favoriteContact != null && favoriteContact.size() > 0) {
                for (ContactModel contactModel : favoriteContact) {
                    if (contactModel.userFromServer._id.equals(serverId)) {
                        favoriteToReturn = contactModel;
                        break;
                    }
                }
            }
            if (favoriteToReturn != null) {
                getContact.getContact(favoriteToReturn);
            } else {
                repopulateContacts(serverId, getContact);
            }
        }
    }

    /**
     * Replaces the cache and rebuilds the map from ContactsJsonDB, then reports the favorite with
     * that server id, or null.
     */
    private void repopulateContacts(final String serverId, GetContact getContact) {
        ContactsJsonDB.getContactsAsync(new ContactsJsonDB.OnGetContacts() {
            @Override
            public void onGetContacts(List<ContactModel> favorites) {
                favoriteContact = favorites;
                generateHashSet();
                for (ContactModel contactModel : favoriteContact) {
                    if (contactModel.userFromServer._id.equals(serverId)) {
                        getContact.getContact(contactModel);
                        return;
                    }
                }
                getContact.getContact(null);
            }
        });
    }

    /**
     * Reloads the cache and map from ContactsJsonDB without reporting anything back.
     */
    public void repopulateContacts() {
        ContactsJsonDB.getContactsAsync(favorites -> {
            favoriteContact = favorites;
            generateHashSet();
        });
    }

    /**
     * Empties both the list and the map, so later lookups fall through to ContactsJsonDB.
     */
    public void clearFavorites() {
        favoriteContact.clear();
        favoriteContactHashSet.clear();
    }

    /**
     * Refreshes stored favorites from the server's current user data. A cached contact is updated
     * only when UserModel.checkIfTwoModelsEqualsForSync reports a change. Changed contacts are
     * saved with the current time and a broadcast follows. Failures only run the base handlers.
     */
    public void getFavoriteDataFromServer(Context context) {
        Timber.w("GET FAVORITE FROM SERVER START");
        RetrofitClient.registration().getFavoriteFromServer(NetworkUtils.getHeaders(context)).enqueue(new CustomResponseNoNewToken<SyncModel>(context, false, false) {
            @Override
            public void onFailure(Call<SyncModel> call, Throwable t) {
                super.onFailure(call, t);
            }

            @Override
            public void onCustomSuccess(Call<SyncModel> call, Response<SyncModel> response) {
                super.onCustomSuccess(call, response);
                SyncModel syncModel = response.body();
                List<ContactModel> newFavoriteForUpdate = new ArrayList<>();
                for (UserModel userModel : syncModel.data.users) {
                    // Uses the synchronous lookup, so a favorite missing from the cache is skipped
                    // in this pass; the miss only starts a background reload.
                    ContactModel contactModel = getContactFromServerId(userModel._id);
                    if (contactModel != null && !UserModel.checkIfTwoModelsEqualsForSync(contactModel.userFromServer, userModel)) {
                        contactModel.userFromServer = userModel;
                        newFavoriteForUpdate.add(contactModel);
                    }
                }
                if (newFavoriteForUpdate.size() > 0) {
                    ContactsJsonDB.addContactsList(newFavoriteForUpdate, System.currentTimeMillis(), new ContactsJsonDB.OnGetContacts() {
                        @Override
                        public void onGetContacts(List<ContactModel> favorites) {
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("CONTACT_UPDATED"));
                            Timber.w("GET FAVORITE FROM SERVER UPDATED IN DB: %s", newFavoriteForUpdate.toString());
                        }
                    });
                }
                Timber.w("GET FAVORITE FROM SERVER FINISH");
            }

            @Override
            public void onCustomFailed(Call<SyncModel> call, Response<SyncModel> response) {
                super.onCustomFailed(call, response);
            }
        });
    }

    /**
     * lookupContact resolves the lookup URI to the current contact URI; null means no contact for
     * that key remains.
     */
    private boolean checkContactExistsByLookupKey(Context context, String lookupKey) {
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
        Uri contactUri = ContactsContract.Contacts.lookupContact(context.getContentResolver(), lookupUri);
        return contactUri != null;
    }

    /**
     * Checks every stored favorite's lookup key against the phonebook. A missing one is removed
     * from the cached list and ContactsJsonDB and reported to the server. The broadcast goes out
     * only when something was removed, while the map is rebuilt either way.
     */
    public void checkForDeletedContacts(Context context, CheckForRemovedContacts checkForRemovedContacts) {
        ContactsJsonDB.getContactsAsync(new ContactsJsonDB.OnGetContacts() {
            @Override
            public void onGetContacts(List<ContactModel> favorites) {
                int totalUpdated = 0;
                for (ContactModel contact : favorites) {
                    if (!checkContactExistsByLookupKey(context, contact.lookUpKey)) {
                        favoriteContact.remove(contact);
                        ContactsJsonDB.removeContact(contact);
                        contactDeletedApiCall(context, contact.userFromServer._id);
                        totalUpdated++;
                    }
                }
                if (totalUpdated > 0) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("CONTACT_UPDATED"));
                }
                generateHashSet();
                if (checkForRemovedContacts != null) {
                    checkForRemovedContacts.onCheckComplete(totalUpdated);
                }
            }
        });
    }

    /**
     * A retry signal from onTryAgain sends the same delete request again for the same id, each
     * time it fires.
     */
    private void contactDeletedApiCall(Context context, String _id) {
        RetrofitClient.registration().deleteContact(_id, NetworkUtils.getHeaders(context)).enqueue(new CustomResponseNoNewToken<BaseModel>(context, true, false) {
            @Override
            public void onCustomFailed(Call<BaseModel> call, Response<BaseModel> response) {
                super.onCustomFailed(call, response);
            }

            @Override
            public void onCustomSuccess(Call<BaseModel> call, Response<BaseModel> response) {
                super.onCustomSuccess(call, response);
                Timber.w("CONTACT ON SERVER DELETED");
            }

            @Override
            public void onTryAgain(Call<BaseModel> call, Response<BaseModel> response) {
                super.onTryAgain(call, response);
                contactDeletedApiCall(context, _id);
            }
        });
    }

    /**
     * Reads the app account's raw contacts and maps each SYNC1 number to its raw contact id. Rows
     * marked DELETED = 1 are left out. Two rows with the same SYNC1 keep the id read last, and a
     * null SYNC1 becomes a null key.
     */
    private static HashMap<String, Long> getKamappPhonebookContacts(Context context) {
        Uri RawContactUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, "Kamapp")
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.ralvaza.kamapp")
                .build();
        HashMap<String, Long> rawContactIds = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(RawContactUri, new String[]{
                    ContactsContract.RawContacts._ID,
                    ContactsContract.RawContacts.SYNC1,
                    ContactsContract.RawContacts.SYNC4,
                    ContactsContract.RawContacts.CONTACT_ID,
                    ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY,
                    ContactsContract.RawContacts.DISPLAY_NAME_SOURCE,
                    ContactsContract.RawContacts.DELETED,

            }, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                long rawContactId = cursor.getLong(0);
                long contactId = cursor.getLong(3);
                String lookUp = cursor.getString(2);
                String name = cursor.getString(4);
                int displayNameSource = cursor.getInt(5);
                String sync1 = cursor.getString(1);
                String deleted = cursor.getString(6);

                if (deleted != null && deleted.equals("1")) {
                    continue;
                }
                rawContactIds.put(sync1, rawContactId);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rawContactIds;
    }


    /**
     * Uses the first account of the app's type, or creates one when none exist. It returns null if
     * creation fails.
     */
    private static Account getOrCreateAccount(Context context) {
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType("com.ralvaza.kamapp");

        Account account;
        if (accounts.length == 0) {
            account = createAccount(context);
        } else {
            account = accounts[0];
        }
        return account;
    }

    /**
     * Returns null when addAccountExplicitly reports the account was not added, for example when
     * it already exists.
     */
    private static Account createAccount(Context context) {
        AccountManager am = AccountManager.get(context);
        Account account = new Account("Kamapp", "com.ralvaza.kamapp");
        if (am.addAccountExplicitly(account, null, null)) {
            return account;
        }
        return null;
    }

    /**
     * Removal runs without waiting for it to finish. From API 22 the four-argument overload is
     * used, and the older three-argument one below that.
     */
    private static void deleteAccount(Context context, Account account) {
        AccountManager am = AccountManager.get(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            am.removeAccount(account, null, null, null);
        } else {
            am.removeAccount(account, null, null);
        }
    }

    /**
     * getResult blocks until the account manager finishes removing the account, so this must be
     * called off the main thread. Any failure is printed and the caller goes on.
     */
    private static void deleteAccountAndWait(Context context, Account account) {
        AccountManager am = AccountManager.get(context);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                am.removeAccount(account, null, null, null).getResult();
            } else {
                am.removeAccount(account, null, null).getResult();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when the app account exists: it removes the account, which takes its raw contacts
     * with it, and clears all stored favorites. The in-memory cache is left as it is.
     */
    public static void onContactsPermissionRevoked() {
        Account[] accounts = AccountManager.get(KamappApplication.getAppContext()).getAccountsByType("com.ralvaza.kamapp");
        if (accounts.length > 0) {
            //we delete account and reset contacts json
            deleteAccount(KamappApplication.getAppContext(), accounts[0]);
            ContactsJsonDB.removeAllContactsAsync(null);
        }
    }

    /**
     * Returns the _ID of the first raw contact belonging to the given aggregate contact id, or -1
     * when the query gives no cursor or no rows.
     */
    private int getRawContactId(Context context, long contactId) {
        String[] projection = new String[]{ContactsContract.RawContacts._ID};
        String selection = ContactsContract.RawContacts.CONTACT_ID + "=?";
        String[] selectionArgs = new String[]{String.valueOf(contactId)};
        Cursor c = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection, selection, selectionArgs, null);
        if (c != null && c.moveToNext()) {
            int id = c.getInt(c.getColumnIndex(ContactsContract.RawContacts._ID));
            c.close();
            return id;
        }
        return -1;
    }

    /**
     * Looks up the data row by its _ID and returns the raw contact that owns it. It returns -1
     * when the cursor is null or empty, and the cursor is closed in the finally block.
     */
    private long getRawContactIdForDataRow(Context context, long dataId) {
        Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.RAW_CONTACT_ID},
                ContactsContract.Data._ID + "=?", new String[]{String.valueOf(dataId)}, null);
        if (c == null) {
            return -1;
        }
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    /**
     * A missing key counts as version 0, so a first install is always older than CONTACTS_VERSION
     * and gets the full sync with cleanup.
     */
    private int getCurrentContactsVersion() {
        if (!KamappApplication.getEnterpriseSharedPreferences().hasPreferences("CONTACTS_VERSION")) {
            return 0;
        } else {
            return KamappApplication.getEnterpriseSharedPreferences().getCustomInt("CONTACTS_VERSION");
        }
    }

}
