/*
 * Stores call logs in a local SQLite table through DBFlow and returns them as CallLogModel
 * objects. The target user is kept as a Gson JSON string in jsonUserData, and every other call
 * field maps to its own column. Each public async method passes a WorkType and only the argument
 * that work reads to startAsyncTask. The AsyncTask does the database work on a background thread,
 * then hands the resulting list to OnDatabaseFinish.onGetCallLogs on the main thread. Most work
 * types finish by re-reading the whole table ordered by timeOfCall descending, so the listener
 * gets the full current list rather than only the changed rows.
 */
package com.ralvaza.kamapp.database.tables;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Update;
import com.raizlabs.android.dbflow.structure.BaseModel;
import com.ralvaza.kamapp.contacts.ContactModel;
import com.ralvaza.kamapp.models.CallLogModel;
import com.ralvaza.kamapp.models.UserModel;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * One stored call log row. Fields are package-private so CallLogJsonDB_Table can read and write
 * them directly when it binds statements and loads cursors.
 */
public class CallLogJsonDB extends BaseModel {
    /**
     * Picks the branch that doInBackground runs. GET_MISSED_ACTIVE_COUNT returns the matching rows
     * as a list, not a number.
     */
    private enum WorkType {
        ADD_CALL_LOGS_LIST,
        ADD_CALL_LOG,
        REMOVE_ALL_CALL_LOGS,
        REMOVE_CALL_LOG,
        GET_CALL_LOGS,
        UPDATE_MISSED_CALL,
        GET_MISSED_ACTIVE_COUNT,
        GET_CALL_LOGS_WITH_PRIVACY
    }

    /**
     * Marker type accepted by startAsyncTask. onPostExecute only calls back listeners that also
     * implement OnDatabaseFinish.
     */
    public interface BaseListener {

    }

    public interface OnDatabaseFinish extends BaseListener {
        /**
         * will return call logs.
         */
        void onGetCallLogs(List<CallLogModel> callLogs);
    }

    /**
     * Local auto-increment primary key, set by the database on insert. It is separate from _id and
     * is what update and delete statements match on.
     */
    long id;

    /**
     * External identifier, stored in a UNIQUE column. Used as the key for upsert, lookup and
     * delete by id.
     */
    String _id;

    long timeOfCall;

    int callStatus;

    int callType;

    long callDuration;

    boolean isMeInitiator;

    /**
     * Target user serialized with Gson. parseCallLog turns it back into a UserModel.
     */
    String jsonUserData;

    /**
     * Selected by getMissedActiveCount while true. updateMissedCall clears it on every row in one
     * statement.
     */
    boolean isNewMissedCall;



    //region database main methods.
    private static void saveCallLog(CallLogModel callLogModel,
                                    Gson gson) {
        // Upsert keyed by _id. Reusing the loaded row keeps its id, so update() rewrites that row.
        // Inserting a second row with the same _id would break the UNIQUE ON CONFLICT FAIL
        // constraint. Any exception, including one from Gson, is logged and swallowed, so one bad
        // item does not stop a list save.
        try {
            boolean shouldCreate = false;
            CallLogJsonDB callLogJsonDB = getCallLogById(callLogModel._id);
            if (callLogJsonDB == null) {
                shouldCreate = true;
                callLogJsonDB = new CallLogJsonDB();
                callLogJsonDB._id = callLogModel._id;
            }
            // Every stored field is overwritten, so a later save of the same _id fully replaces
            // the older values.
            callLogJsonDB.jsonUserData = gson.toJson(callLogModel.targetUser);
            callLogJsonDB.callStatus = callLogModel.callStatus;
            callLogJsonDB.callType = callLogModel.callType;
            callLogJsonDB.callDuration = callLogModel.callDuration;
            callLogJsonDB.timeOfCall = callLogModel.timeOfCall;
            callLogJsonDB.isMeInitiator = callLogModel.isMeInitiator;
            callLogJsonDB.isNewMissedCall = callLogModel.isNewMissedCall;
            if (shouldCreate) {
                callLogJsonDB.save();
            } else {
                callLogJsonDB.update();
            }
        } catch (Exception e) {
            Timber.e("DATABASE_MESSAGE_ERROR: %s", e.toString());
        }
    }

    /**
     * One Gson instance is shared across the loop. Items are saved one by one, not in a
     * transaction, so a failure on one item is logged and the rest still save.
     */
    private static void saveCallLogList(List<CallLogModel> callLogModels) {
        Gson gson = new Gson();
        for (CallLogModel callLogModel : callLogModels) {
            saveCallLog(callLogModel, gson);
        }
    }

    /**
     * Rows whose data fails to parse come back null and are dropped. The result can be shorter
     * than the input but keeps the input order.
     */
    private static List<CallLogModel> parseAllCallLog(List<CallLogJsonDB> callLogModels) {
        Gson gson = new Gson();
        List<CallLogModel> result = new ArrayList<>();
        for (CallLogJsonDB callLogModel : callLogModels) {
            CallLogModel item = parseCallLog(callLogModel, gson);
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Returns null when no row matches. The unique constraint on _id keeps matches to at most one.
     */
    private static CallLogJsonDB getCallLogById(String callLogId) {
        return new Select()
                .from(CallLogJsonDB.class)
                .where(CallLogJsonDB_Table._id.eq(callLogId))
                .querySingle();
    }

    private static void removeAllCallLogs() {
        new Delete()
                .from(CallLogJsonDB.class)
                .query();
    }

    private static void removeCallLogById(String callLogId) {
        new Delete()
                .from(CallLogJsonDB.class)
                .where(CallLogJsonDB_Table._id.eq(callLogId))
                .query();
    }

    /**
     * There is no where clause, so the flag is cleared on all rows, not just missed calls.
     */
    private static void updateMissedCall() {
        new Update<>(CallLogJsonDB.class)
                .set(CallLogJsonDB_Table.isNewMissedCall.eq(false)).query();
    }

    private static List<CallLogJsonDB> getMissedActiveCount() {
        List<CallLogJsonDB> callLogJsonDBS = new Select()
                .from(CallLogJsonDB.class)
                .where(CallLogJsonDB_Table.isNewMissedCall.eq(true))
                .queryList();
        // Guarantees callers a list they can iterate without a null check.
        if (callLogJsonDBS == null) {
            callLogJsonDBS = new ArrayList<>();
        }
        return callLogJsonDBS;
    }

    /**
     * Loads all logs newest first, then replaces each log's targetUser with the user from a stored
     * contact whose server _id matches. Logs with no matching contact keep the user saved with the
     * call. The nested loop does contacts × logs comparisons; for example, 200 contacts and 500
     * logs means 100,000 checks.
     */
    private static List<CallLogModel> getCallLogWithPrivacy() {
        List<CallLogJsonDB> callLogJsonDBS = new Select()
                .from(CallLogJsonDB.class)
                .orderBy(CallLogJsonDB_Table.timeOfCall, false)
                .queryList();
        List<CallLogModel> all = CallLogJsonDB.parseAllCallLog(callLogJsonDBS);

        List<ContactsJsonDB> contactsJsonDBS = new Select()
                .from(ContactsJsonDB.class)
                .queryList();
        List<ContactModel> contactModels = ContactsJsonDB.parseAllContacts(contactsJsonDBS);

        for (ContactModel con : contactModels) {
            for (CallLogModel query : all) {
                // Contacts are the outer loop, so if two contacts share an _id, the later one in
                // the list wins.
                if (query.targetUser._id.equals(con.userFromServer._id)) {
                    query.targetUser = con.userFromServer;
                }
            }
        }

        return all;
    }

    /**
     * Returns null instead of throwing when copying or JSON parsing fails. A null jsonUserData
     * makes Gson return null, so targetUser is null rather than an error being raised.
     */
    public static CallLogModel parseCallLog(CallLogJsonDB callLogModel, Gson gson) {
        CallLogModel item = new CallLogModel();
        try {
            item._id = callLogModel._id;
            item.isMeInitiator = callLogModel.isMeInitiator;
            item.timeOfCall = callLogModel.timeOfCall;
            item.callDuration = callLogModel.callDuration;
            item.callStatus = callLogModel.callStatus;
            item.callType = callLogModel.callType;
            item.isNewMissedCall = callLogModel.isNewMissedCall;
            item.targetUser = gson.fromJson(callLogModel.jsonUserData, UserModel.class);
        } catch (Exception e) {
            Timber.e("JSON_MESSAGE_ERROR: %s", e.toString());
            item = null;
        }
        return item;
    }
    //endregion database main methods.

    //region database async calls.
    public static void addCallLogsList(List<CallLogModel> callLogModels,
                                       OnDatabaseFinish listener) {
        // Each async wrapper fills only the slot its WorkType reads and leaves the others null.
        startAsyncTask(WorkType.ADD_CALL_LOGS_LIST, callLogModels, null,null,listener);
    }

    public static void addCallLog(CallLogModel callLogModel,
                                  OnDatabaseFinish listener) {
        startAsyncTask(WorkType.ADD_CALL_LOG, null, callLogModel,null,listener);
    }

    public static void getCallLogsAsync(OnDatabaseFinish listener) {
        startAsyncTask(WorkType.GET_CALL_LOGS, null, null,null,listener);
    }

    public static void getCallLogsWithPrivacyAsync(OnDatabaseFinish listener) {
        startAsyncTask(WorkType.GET_CALL_LOGS_WITH_PRIVACY, null, null,null,listener);
    }

    public static void removeAllCallLogsAsync(OnDatabaseFinish listener) {
        startAsyncTask(WorkType.REMOVE_ALL_CALL_LOGS, null, null,null,listener);
    }

    public static void removeCallLogByIdAsync(String callLogId,OnDatabaseFinish listener) {
        startAsyncTask(WorkType.REMOVE_CALL_LOG, null, null,callLogId,listener);
    }

    public static void updateMissedCallAsync(OnDatabaseFinish listener) {
        startAsyncTask(WorkType.UPDATE_MISSED_CALL, null, null,null,listener);
    }

    public static void getMissedActiveCountAsync(OnDatabaseFinish listener) {
        startAsyncTask(WorkType.GET_MISSED_ACTIVE_COUNT, null, null,null,listener);
    }

    /**
     * The arguments are captured by a new anonymous AsyncTask on each call. execute() queues it on
     * AsyncTask's default serial executor, so tasks started here run one after another in call
     * order.
     */
    private static void startAsyncTask(final WorkType workType,
                                       final List<CallLogModel> callLogModels,
                                       final CallLogModel callLogModel,
                                       final String callLogId,
                                       final BaseListener listener) {
        new AsyncTask<Void, Void, Void>() {
            // Written in doInBackground and read in onPostExecute. AsyncTask orders those two
            // calls, so no extra synchronization is needed.
            List<CallLogModel> resultList;

            @Override
            protected Void doInBackground(Void... voids) {
                // Writes happen before the re-read, so the returned list already includes the
                // change.
                if (workType == WorkType.ADD_CALL_LOGS_LIST) {
                    saveCallLogList(callLogModels);
                    resultList = parseAllCallLog(new Select()
                            .from(CallLogJsonDB.class)
                            .orderBy(CallLogJsonDB_Table.timeOfCall, false)
                            .queryList());
                } else if (workType == WorkType.ADD_CALL_LOG) {
                    saveCallLog(callLogModel, new Gson());
                    resultList = parseAllCallLog(new Select()
                            .from(CallLogJsonDB.class)
                            .orderBy(CallLogJsonDB_Table.timeOfCall, false)
                            .queryList());
                } else if (workType == WorkType.REMOVE_ALL_CALL_LOGS) {
                    removeAllCallLogs();
                    // After deleting everything the result is known to be empty, so no query is
                    // run.
                    resultList = new ArrayList<>();
                } else if (workType == WorkType.REMOVE_CALL_LOG) {
                    removeCallLogById(callLogId);
                    resultList = parseAllCallLog(new Select()
                            .from(CallLogJsonDB.class)
                            .orderBy(CallLogJsonDB_Table.timeOfCall, false)
                            .queryList());
                } else if (workType == WorkType.GET_CALL_LOGS) {
                    resultList = parseAllCallLog(new Select()
                            .from(CallLogJsonDB.class)
                            .orderBy(CallLogJsonDB_Table.timeOfCall, false)
                            .queryList());
                } else if (workType == WorkType.GET_CALL_LOGS_WITH_PRIVACY) {
                    resultList = getCallLogWithPrivacy();
                } else if (workType == WorkType.UPDATE_MISSED_CALL) {
                    updateMissedCall();
                    resultList = parseAllCallLog(new Select()
                            .from(CallLogJsonDB.class)
                            .orderBy(CallLogJsonDB_Table.timeOfCall, false)
                            .queryList());
                } else if (workType == WorkType.UPDATE_MISSED_CALL) {
                    updateMissedCall();
                    resultList = parseAllCallLog(new Select()
                            .from(CallLogJsonDB.class)
                            .orderBy(CallLogJsonDB_Table.timeOfCall, false)
                            .queryList());
                } else if (workType == WorkType.GET_MISSED_ACTIVE_COUNT) {
                    // Only rows still flagged as new missed calls. There is no orderBy here, so
                    // the order is whatever the query returns.
                    resultList = parseAllCallLog(getMissedActiveCount());
                }else {
                    resultList = parseAllCallLog(new Select()
                            .from(CallLogJsonDB.class)
                            .orderBy(CallLogJsonDB_Table.timeOfCall, false)
                            .queryList());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // With no listener the work still runs and its result is discarded. The instanceof
                // check alone already rejects null.
                if (listener != null && listener instanceof OnDatabaseFinish) {
                    ((OnDatabaseFinish) listener).onGetCallLogs(resultList);
                }
            }
        }.execute();
    }
    //endregion database async calls.
}
