// Stand-in for DBFlow's Where: conditions, ORDER BY and LIMIT after a FROM or an UPDATE ... SET.
package com.raizlabs.android.dbflow.sql.language;

import android.text.TextUtils;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.queriable.AsyncQuery;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.util.ArrayList;
import java.util.List;

public class Where<T> extends BaseQueriable<T> {

    private final BaseQueriable<T> head;
    private final OperatorGroup conditions = OperatorGroup.clause();
    private final List<String> orderBy = new ArrayList<>();
    private int limit = -1;

    Where(BaseQueriable<T> head) {
        super(head.getTable());
        this.head = head;
    }

    public Where<T> and(SQLOperator condition) {
        conditions.and(condition);
        return this;
    }

    public Where<T> or(SQLOperator condition) {
        conditions.or(condition);
        return this;
    }

    public Where<T> orderBy(IProperty property, boolean ascending) {
        orderBy.add(property.getName() + (ascending ? " ASC" : " DESC"));
        return this;
    }

    public Where<T> limit(int count) {
        limit = count;
        return this;
    }

    @Override
    protected void appendSql(StringBuilder sql, List<Object> args) {
        head.appendSql(sql, args);
        if (!conditions.isEmpty()) {
            sql.append(" WHERE ");
            conditions.appendConditions(sql, args);
        }
        if (!orderBy.isEmpty()) {
            sql.append(" ORDER BY ").append(TextUtils.join(",", orderBy));
        }
        if (limit >= 0) {
            sql.append(" LIMIT ").append(limit);
        }
    }

    /** @return whether the first column of the first row, the count of a selectCountOf, is above 0. */
    public boolean hasData(DatabaseWrapper wrapper) {
        FlowCursor cursor = query(wrapper);
        try {
            return cursor.moveToFirst() && cursor.getLong(0) > 0;
        } finally {
            cursor.close();
        }
    }

    public AsyncQuery<T> async() {
        return new AsyncQuery<>(this);
    }
}
