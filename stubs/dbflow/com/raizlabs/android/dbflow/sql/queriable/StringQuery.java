// Stand-in for DBFlow's StringQuery: runs SQL given as a string against a table's database.
package com.raizlabs.android.dbflow.sql.queriable;

import com.raizlabs.android.dbflow.sql.language.BaseQueriable;

import java.util.List;

public class StringQuery<T> extends BaseQueriable<T> {

    private final String query;

    public StringQuery(Class<T> table, String query) {
        super(table);
        this.query = query;
    }

    @Override
    protected void appendSql(StringBuilder sql, List<Object> args) {
        sql.append(query);
    }
}
