// Stand-in for DBFlow's AsyncQuery. The callers already run it off the main thread and read what
// the callback stores right after the call, so the query runs on the calling thread.
package com.raizlabs.android.dbflow.sql.queriable;

import com.raizlabs.android.dbflow.sql.language.BaseQueriable;
import com.raizlabs.android.dbflow.structure.database.transaction.QueryTransaction;

public class AsyncQuery<T> {

    private final BaseQueriable<T> queriable;

    public AsyncQuery(BaseQueriable<T> queriable) {
        this.queriable = queriable;
    }

    /** Runs the statement and hands its rows (none for an UPDATE) to the callback. */
    public AsyncQuery<T> queryListResultCallback(QueryTransaction.QueryResultListCallback<T> callback) {
        callback.onListQueryResult(new QueryTransaction(), queriable.queryList());
        return this;
    }
}
