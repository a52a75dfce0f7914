// Stand-in for DBFlow's From: "SELECT ... FROM table" or "DELETE FROM table".
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;

import java.util.List;

public class From<T> extends BaseQueriable<T> {

    private final String head;

    From(String head, Class<T> table) {
        super(table);
        this.head = head;
    }

    @Override
    protected void appendSql(StringBuilder sql, List<Object> args) {
        sql.append(head).append(" FROM ").append(FlowManager.getTableName(getTable()));
    }

    public Where<T> where(SQLOperator... conditions) {
        Where<T> where = new Where<>(this);
        for (SQLOperator condition : conditions) {
            where.and(condition);
        }
        return where;
    }

    public Where<T> orderBy(IProperty property, boolean ascending) {
        return new Where<>(this).orderBy(property, ascending);
    }
}
