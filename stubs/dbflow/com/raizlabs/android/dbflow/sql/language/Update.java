// Stand-in for DBFlow's Update: the start of "UPDATE table SET ...".
package com.raizlabs.android.dbflow.sql.language;

public class Update<T> {

    private final Class<T> table;

    public Update(Class<T> table) {
        this.table = table;
    }

    public Set<T> set(SQLOperator... values) {
        return new Set<>(table, values);
    }
}
