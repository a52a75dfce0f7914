/*
 * Keeps a local table of status posts, each row holding a few indexed columns plus the whole
 * Status model serialized to JSON, and rebuilds Status objects from it. saveStatus matches
 * incoming posts to rows by server id or local id, so a post saved before upload and later echoed
 * by the server updates one row instead of two. Every public method runs its queries in an
 * AsyncTask and hands the result to a listener in onPostExecute, so callers get results later, on
 * the main thread. List reads keep only rows created in the last 24 hours, newest first, and
 * addStatus and addStatusList also delete older rows.
 */
package com.ralvaza.kamapp.database.tables;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.BaseModel;
import com.ralvaza.kamapp.contacts.ContactModel;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.status.models.Status;
import com.ralvaza.kamapp.status.models.StatusContact;
import com.ralvaza.kamapp.status.models.StatusDataInside;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

/**
 * One row per status post; _id is the server id and localId is the id given before upload, so
 * either may be the one a caller knows.
 */
public class StatusDB extends BaseModel {
    String _id;
    int backgroundColor;
    long created;
    long deleted;
    String fileId;
    int font;
    long id;
    /**
     * Full Status as JSON, written by saveStatus; parseStatus rebuilds from it but takes status,
     * thumbnailId and seen from their own columns, since the update methods change only those
     * columns.
     */
    String jsonData;
    String localId;
    String localPath;
    String localThumbPath;
    /**
     * Stored as 1 or 0 because the seen flag is kept as an int column; parseStatus turns it back
     * into a boolean.
     */
    int seen;
    int status;
    String text;
    String thumbnailId;
    int type;
    String userId;

    /**
     * Upserts one post and logs any exception instead of throwing, so one bad item does not stop
     * saveStatusList. Lookup by _id comes first, then localId, which lets a row first saved with
     * only a local id be found once the server id arrives.
     */
    private static void saveStatus(Status status, Gson gson) {
        try {
            StatusDB statusDB = getStatusById(status._id);
            if (statusDB == null)
                statusDB = getStatusByLocalId(status.localFileId);

            boolean justCreated = false;
            // Type, created time, author, text, colour and font are copied only on insert; later
            // saves leave them as first stored.
            if (statusDB == null) {
                statusDB = new StatusDB();
                statusDB.localId = status.localFileId;
                statusDB.type = status.type;
                statusDB.created = status.created;
                statusDB.userId = status.userId;
                statusDB.text = status.text;
                statusDB.backgroundColor = status.backgroundColor;
                statusDB.font = status.font;
                justCreated = true;
            }

            // Always overwritten, so a row found by localId takes the server id once the incoming
            // post carries it.
            statusDB._id = status._id;

            statusDB.fileId = status.fileId;
            statusDB.thumbnailId = status.thumbnailId;
            statusDB.jsonData = gson.toJson(status);
            statusDB.status = status.status;
            statusDB.localPath = status.localPath;
            statusDB.localThumbPath = status.localThumbPath;
            // Seen only moves from 0 to 1 here: a stored 1 with incoming seen=false stays 1, while
            // a stored 0 with incoming seen=true becomes 1.
            if (statusDB.seen != 1) {
                statusDB.seen = status.seen ? 1 : 0;
            }

            // A new row needs save to insert it; a row read from the table is written back with
            // update.
            if (justCreated) {
                statusDB.save();
            } else {
                statusDB.update();
            }
        } catch (Exception e) {
            Timber.e("DATABASE_MESSAGE_ERROR: %s", e.toString());
        }
    }
    /**
     * One Gson instance is shared across the loop instead of one per post.
     */
    private static void saveStatusList(List<Status> statusList) {
        Gson gson = new Gson();
        for (Status s: statusList) {
            saveStatus(s,gson);
        }
    }

    /**
     * Returns null when no row matches; saveStatus relies on that to try localId next.
     */
    private static StatusDB getStatusById(String id) {
        return new Select().from(StatusDB.class)
                .where(StatusDB_Table._id.eq(id)).querySingle();
    }

    private static StatusDB getStatusByLocalId(String localId) {
        return new Select().from(StatusDB.class)
                .where(StatusDB_Table.localId.eq(localId)).querySingle();
    }

    /**
     * Reads one row by server id off the main thread; the listener gets null when no row matches
     * or its JSON fails to parse.
     */
    public static void getStatusById(String statusId, OnFinishWithStatusResultListener listener) {
        new AsyncTask<Void, Void, Void>() {
            com.ralvaza.kamapp.status.models.Status resultStatus = null;

            @Override
            protected Void doInBackground(Void... params) {
                resultStatus = parseStatus(new Select().from(StatusDB.class).where(StatusDB_Table._id.eq(statusId)).querySingle(),
                        new Gson());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (listener != null)
                    listener.onFinish(resultStatus);
            }
        }.execute();
    }

    /**
     * Deletes by server id only, so a row that still has no server id is not matched here.
     */
    public static void removeStatusById(String statusId, OnFinishListener listener) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                new Delete().from(StatusDB.class).where(StatusDB_Table._id.eq(statusId)).query();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (listener != null) {
                    listener.onFinish();
                }
            }
        }.execute();
    }

    public static void removeStatusList(List<Status> statusList, OnFinishListener listener) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Each post is matched by local id or server id, so rows saved before upload are
                // removed as well.
                for (com.ralvaza.kamapp.status.models.Status status : statusList)
                    new Delete().from(StatusDB.class).where(StatusDB_Table.localId.eq(status.localFileId)).or(StatusDB_Table._id.eq(status._id)).query();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (listener != null) {
                    listener.onFinish();
                }
            }
        }.execute();
    }
    /**
     * Returns null on any failure, including a null model, because the resulting exception is
     * caught and logged; callers must check for null.
     */
    public static Status parseStatus(StatusDB model, Gson gson) {
        Status status = null;
        try {
            status = gson.fromJson(model.jsonData, Status.class);
            status.status = model.status;
            status.thumbnailId = model.thumbnailId;
            status.seen = model.seen == 1;
        } catch (Exception e) {
            Timber.e("JSON_MESSAGE_ERROR: %s",e.toString());
        }
        return status;
    }

    /**
     * Rows whose JSON fails to parse are dropped, so the result can be shorter than the input.
     */
    private static List<Status> parseStatusList(List<StatusDB> modelList) {
        Gson gson = new Gson();
        List<Status> statusList = new ArrayList<>();
        for (StatusDB model: modelList) {
            Status status = parseStatus(model,gson);
            if (status != null)
                statusList.add(status);
        }
        return statusList;
    }

    /**
     * Splits posts into the signed-in user's own and those of everyone else grouped by author.
     * Each group keeps the input order, which from the list queries is newest first. userContacts
     * comes from HashMap values, so the order of the groups is not the order in which authors
     * first appeared.
     */
    private static StatusDataInside parseByUser(List<StatusDB> statusList) {
        List<Status> statusDBS = parseStatusList(statusList);
        StatusDataInside returnData = new StatusDataInside();
        List<Status> myStatus = new ArrayList<>();

        HashMap<String,StatusContact> map = new HashMap<>();
        for (Status s : statusDBS) {
            // UserSingleton must already hold a user, since its _id is read for every post.
            if (s.userId.equals(UserSingleton.getInstance().getUser()._id)) {
                myStatus.add(s);
            } else {
                if (!map.containsKey(s.userId)) {

                    StatusContact m = new StatusContact();
                    m.status = new ArrayList<>();
                    m.status.add(s);

                    // Contact lookup is synchronous, which is why this runs only inside the
                    // background tasks.
                    ContactModel contactModel = ContactsJsonDB.getContactModelByIdSync(s.userId);
                    if (contactModel != null) {
                        m.name = contactModel.getName();
                        m.statusUpdatesMuted = contactModel.areStatusUpdatesMuted;
                        m.userId = contactModel.userFromServer._id;
                    } else {
                        // With no saved contact, the post's phone number stands in as the display
                        // name.
                        m.name = s.phoneNumber;
                        m.userId = s.userId;
                    }
                    map.put(s.userId,m);
                } else
                    map.get(s.userId).status.add(s);
            }
        }

        returnData.userContacts = new ArrayList<>(map.values());
        returnData.userStatus = myStatus;
        return returnData;
    }

    /**
     * A null status returns at once and the listener is never called.
     */
    public static void addStatus(Status status, OnFinishWithStatusResultListener listener) {
        if (status == null)
            return;
        new AsyncTask<Void, Void, Status>() {

            @Override
            protected com.ralvaza.kamapp.status.models.Status doInBackground(Void... params) {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, so a row created more than one day before
                // now is treated as expired.
                long oneDayAgo = System.currentTimeMillis() - (24 * 60 * 60 * 1000);
                saveStatus(status,new Gson());
                // Re-read after saving so the listener gets the stored row, including a seen flag
                // kept at 1 by saveStatus.
                StatusDB statusDB = new Select().from(StatusDB.class)
                        .where(StatusDB_Table.localId.eq(status.localFileId)).or(StatusDB_Table._id.eq(status._id))
                        .querySingle();
                // Expired rows are purged after the read, so a post older than a day is still
                // returned once and then removed.
                new Delete().from(StatusDB.class).where(StatusDB_Table.created.lessThan(oneDayAgo)).query();
                return parseStatus(statusDB,new Gson());
            }

            @Override
            protected void onPostExecute(com.ralvaza.kamapp.status.models.Status status) {
                super.onPostExecute(status);
                if (listener != null)
                    listener.onFinish(status);
            }
        }.execute();
    }

    /**
     * Syncs the table with a freshly downloaded list of posts and returns all unexpired posts
     * grouped by author. Steps run in order: read the current day's posts, treat those not in the
     * download as deleted on the server, save the download, purge expired and deleted rows, then
     * read again. Saving before the purge means a downloaded post is never deleted by this call
     * unless it is already expired.
     */
    public static void addStatusList(List<Status> statusList, OnFinishWithResultListener listener) {
        new AsyncTask<Void, Void, Void>() {
            StatusDataInside returnData = new StatusDataInside();

            @Override
            protected Void doInBackground(Void... params) {
                long oneDayAgo = System.currentTimeMillis() - (24 * 60 * 60 * 1000);
                List<StatusDB> statusDBS = new Select().from(StatusDB.class)
                        .where(StatusDB_Table.created.greaterThanOrEq(oneDayAgo))
                        .orderBy(StatusDB_Table.created,false).queryList();
                // removeAll matches posts with Status.equals, so which stored posts count as
                // present in the download depends on that method.
                List<com.ralvaza.kamapp.status.models.Status> oldStatus = parseStatusList(statusDBS);

                // we remove the new downloaded status so they won't be included in the list
                oldStatus.removeAll(statusList);

                // handle status that get deleted from server by getting the old onedaystatus - the new ones
                List<String> deletedStatusId = getStatusIdList(oldStatus);


                // save new downloaded list
                saveStatusList(statusList);

                // delete expired status and the ones no longer on the server
                new Delete().from(StatusDB.class)
                        .where(StatusDB_Table.created.lessThan(oneDayAgo))
                        .or(StatusDB_Table._id.in(deletedStatusId)).query();

                // query the data and parse it
                statusDBS = new Select().from(StatusDB.class)
                        .where(StatusDB_Table.created.greaterThanOrEq(oneDayAgo))
                        .orderBy(StatusDB_Table.created,false).queryList();
                // The second read reflects saves and deletes just made, so the result is what the
                // table now holds.
                returnData = parseByUser(statusDBS);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (listener != null) {
                    listener.onFinishWithParsedResult(returnData);
                }
            }
        }.execute();
    }

    /**
     * Read-only version of the same grouped result: no save, no purge, so rows older than a day
     * stay in the table but are filtered out here.
     */
    public static void getStatusList(OnFinishWithResultListener listener) {
        new AsyncTask<Void, Void, Void>() {
            StatusDataInside returnData = new StatusDataInside();

            @Override
            protected Void doInBackground(Void... params) {
                long oneDayAgo = System.currentTimeMillis() - (24 * 60 * 60 * 1000);
                List<StatusDB> statusDBS = new Select().from(StatusDB.class)
                        .where(StatusDB_Table.created.greaterThanOrEq(oneDayAgo))
                        .orderBy(StatusDB_Table.created,false).queryList();
                returnData = parseByUser(statusDBS);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (listener != null) {
                    listener.onFinishWithParsedResult(returnData);
                }
            }
        }.execute();
    }

    /**
     * Only the signed-in user's posts from the last day, newest first, without grouping.
     */
    public static void getMyStatusList(OnFinishWithStatusListResultListener listener) {
        new AsyncTask<Void, Void, List<Status>>() {

            @Override
            protected List<com.ralvaza.kamapp.status.models.Status> doInBackground(Void... params) {
                long oneDayAgo = System.currentTimeMillis() - (24 * 60 * 60 * 1000);
                List<StatusDB> statusDBList = new Select().from(StatusDB.class)
                        .where(StatusDB_Table.created.greaterThanOrEq(oneDayAgo))
                        .and(StatusDB_Table.userID.eq(UserSingleton.getInstance().getUser()._id))
                        .orderBy(StatusDB_Table.created,false).queryList();
                return parseStatusList(statusDBList);
            }

            @Override
            protected void onPostExecute(List<com.ralvaza.kamapp.status.models.Status> model) {
                super.onPostExecute(model);
                if (listener != null) {
                    listener.onFinish(model);
                }
            }
        }.execute();
    }

    /**
     * Not limited to the last day, so an undelivered post is found however old it is.
     */
    public static void getUndeliveredStatusesList(OnFinishWithStatusListResultListener listener) {
        new AsyncTask<Void, Void, Void>() {
            List<com.ralvaza.kamapp.status.models.Status> statusList;
            @Override
            protected Void doInBackground(Void... params) {
                // sending states 1 and 2 are the ones not yet delivered
                List<StatusDB> statusDBS = new Select().from(StatusDB.class)
                        .where(StatusDB_Table.status.eq(1))
                        .or(StatusDB_Table.status.eq(2))
                        .queryList();
                statusList = parseStatusList(statusDBS);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (listener != null) {
                    listener.onFinish(statusList);
                }
            }
        }.execute();
    }

    /**
     * Changes only the status column by local id, leaving jsonData as it was; parseStatus then
     * overlays the new value from the column. The listener gets null if no row has that local id.
     */
    public static void updateStatusSendingStatus(final String localId, final int newStatus, OnFinishWithStatusResultListener listener) {
        new AsyncTask<Void, Void, Status>() {
            @Override
            protected com.ralvaza.kamapp.status.models.Status doInBackground(Void... params) {
                SQLite.update(StatusDB.class).set(StatusDB_Table.status.eq(newStatus))
                        .where(StatusDB_Table.localId.eq(localId)).execute();
                StatusDB statusDB = SQLite.select().from(StatusDB.class).where(StatusDB_Table.localId.eq(localId)).querySingle();
                return parseStatus(statusDB,new Gson());
            }

            @Override
            protected void onPostExecute(com.ralvaza.kamapp.status.models.Status aVoid) {
                super.onPostExecute(aVoid);
                if (listener != null) {
                    listener.onFinish(aVoid);
                }
            }
        }.execute();
    }

    /**
     * Unlike saveStatus, this can set seen back to 0. The row is re-read only when a listener
     * exists, to skip the query when nobody gets the result.
     */
    public static void updateStatusSeenStatus(final String statusId, final boolean seenStatus, OnFinishWithStatusResultListener listener) {
        new AsyncTask<Void, Void, Status>() {
            @Override
            protected com.ralvaza.kamapp.status.models.Status doInBackground(Void... params) {
                SQLite.update(StatusDB.class).set(StatusDB_Table.seen.eq(seenStatus ? 1 : 0))
                        .where(StatusDB_Table._id.eq(statusId)).execute();

                if (listener != null) {
                    StatusDB statusDB = SQLite.select().from(StatusDB.class).where(StatusDB_Table._id.eq(statusId)).querySingle();
                    return parseStatus(statusDB,new Gson());
                }
                return null;
            }

            @Override
            protected void onPostExecute(com.ralvaza.kamapp.status.models.Status aVoid) {
                super.onPostExecute(aVoid);
                if (listener != null) {
                    listener.onFinish(aVoid);
                }
            }
        }.execute();
    }

    /**
     * Rows whose _id is null add a null entry to the list used in the delete's in clause.
     */
    private static List<String> getStatusIdList(List<Status> statusList) {
        List<String> returnList = new ArrayList<>();
        for (Status status: statusList) {
            returnList.add(status._id);
        }
        return returnList;
    }

    /**
     * Empty common parent that all four callback types extend.
     */
    public interface BaseListener {

    }

    public interface OnFinishListener extends  BaseListener{
        void onFinish();
    }

    public interface OnFinishWithStatusListResultListener extends BaseListener {
        void onFinish(List<Status> result);
    }

    public interface OnFinishWithStatusResultListener extends BaseListener {
        void onFinish(Status status);
    }

    /**
     * Gets the grouped result; its userContacts and userStatus lists are empty when the table has
     * no unexpired rows.
     */
    public interface OnFinishWithResultListener extends BaseListener {
        void onFinishWithParsedResult(StatusDataInside returnData);
    }
}
