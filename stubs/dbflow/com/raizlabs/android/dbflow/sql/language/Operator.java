// Stand-in for DBFlow's Operator: "column op value". Values are bound; a null value is written as
// NULL, so "= NULL" matches no row, as SQL has it.
package com.raizlabs.android.dbflow.sql.language;

import java.util.Collection;
import java.util.List;

public class Operator<T> implements SQLOperator {

    private final String column;
    private final String operation;
    private final Object value;

    /** @param value a single value, or a Collection for IN; ignored for " IS NULL". */
    public Operator(String column, String operation, Object value) {
        this.column = column;
        this.operation = operation;
        this.value = value;
    }

    @Override
    public void appendConditionToQuery(StringBuilder sql, List<Object> args) {
        sql.append(column).append(operation);
        if (value instanceof Collection) {
            sql.append("(");
            String separator = "";
            for (Object item : (Collection<?>) value) {
                sql.append(separator);
                appendValue(sql, args, item);
                separator = ",";
            }
            sql.append(")");
        } else if (!operation.endsWith("NULL")) {
            appendValue(sql, args, value);
        }
    }

    private static void appendValue(StringBuilder sql, List<Object> args, Object item) {
        if (item == null) {
            sql.append("NULL");
        } else {
            sql.append("?");
            args.add(item);
        }
    }
}
