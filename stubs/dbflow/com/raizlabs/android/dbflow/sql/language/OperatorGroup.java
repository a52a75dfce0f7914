// Stand-in for DBFlow's OperatorGroup: conditions joined by AND / OR, in the order given.
package com.raizlabs.android.dbflow.sql.language;

import java.util.ArrayList;
import java.util.List;

public class OperatorGroup implements SQLOperator {

    private final List<SQLOperator> operators = new ArrayList<>();
    private final List<String> separators = new ArrayList<>();

    public static OperatorGroup clause() {
        return new OperatorGroup();
    }

    public OperatorGroup and(SQLOperator operator) {
        return add(" AND ", operator);
    }

    public OperatorGroup or(SQLOperator operator) {
        return add(" OR ", operator);
    }

    private OperatorGroup add(String separator, SQLOperator operator) {
        separators.add(separator);
        operators.add(operator);
        return this;
    }

    boolean isEmpty() {
        return operators.isEmpty();
    }

    /** Writes the conditions without enclosing parentheses. */
    void appendConditions(StringBuilder sql, List<Object> args) {
        for (int i = 0; i < operators.size(); i++) {
            if (i > 0) {
                sql.append(separators.get(i));
            }
            operators.get(i).appendConditionToQuery(sql, args);
        }
    }

    @Override
    public void appendConditionToQuery(StringBuilder sql, List<Object> args) {
        sql.append("(");
        appendConditions(sql, args);
        sql.append(")");
    }
}
