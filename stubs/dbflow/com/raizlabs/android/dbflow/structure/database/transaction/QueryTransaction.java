// Stand-in for DBFlow's QueryTransaction: handed to a list-result callback of an async query.
package com.raizlabs.android.dbflow.structure.database.transaction;

import androidx.annotation.NonNull;

import java.util.List;

public class QueryTransaction {

    public interface QueryResultListCallback<T> {
        void onListQueryResult(QueryTransaction transaction, @NonNull List<T> tResult);
    }
}
