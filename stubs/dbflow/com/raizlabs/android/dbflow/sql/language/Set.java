// Stand-in for DBFlow's Set: "UPDATE table SET column = ?, ...".
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;

import java.util.List;

public class Set<T> extends BaseQueriable<T> {

    private final SQLOperator[] values;

    Set(Class<T> table, SQLOperator[] values) {
        super(table);
        this.values = values;
    }

    @Override
    protected void appendSql(StringBuilder sql, List<Object> args) {
        sql.append("UPDATE ").append(FlowManager.getTableName(getTable())).append(" SET ");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sql.append(",");
            }
            values[i].appendConditionToQuery(sql, args);
        }
    }

    public Where<T> where(SQLOperator... conditions) {
        Where<T> where = new Where<>(this);
        for (SQLOperator condition : conditions) {
            where.and(condition);
        }
        return where;
    }
}
