// Stand-in for DBFlow's BaseQueriable: runs a built statement on the table's database. SELECTs
// return a cursor or models; other statements are compiled, their values bound, and executed.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseQueriable<T> {

    private final Class<T> table;

    protected BaseQueriable(Class<T> table) {
        this.table = table;
    }

    public Class<T> getTable() {
        return table;
    }

    /** Writes the statement, with '?' for each value it adds to args. */
    protected abstract void appendSql(StringBuilder sql, List<Object> args);

    /** @return the rows of a SELECT; null for any other statement, which is executed. */
    public FlowCursor query() {
        return query(FlowManager.getWritableDatabaseForTable(table));
    }

    FlowCursor query(DatabaseWrapper wrapper) {
        List<Object> args = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        appendSql(builder, args);
        String sql = builder.toString();
        if (sql.trim().regionMatches(true, 0, "SELECT", 0, 6)) {
            String[] selectionArgs = new String[args.size()];
            for (int i = 0; i < selectionArgs.length; i++) {
                Object value = args.get(i);
                selectionArgs[i] = value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString();
            }
            return wrapper.rawQuery(sql, selectionArgs);
        }
        DatabaseStatement statement = wrapper.compileStatement(sql);
        try {
            for (int i = 0; i < args.size(); i++) {
                Object value = args.get(i);
                if (value instanceof Number) {
                    statement.bindLong(i + 1, ((Number) value).longValue());
                } else if (value instanceof Boolean) {
                    statement.bindLong(i + 1, (Boolean) value ? 1 : 0);
                } else {
                    statement.bindStringOrNull(i + 1, value.toString());
                }
            }
            statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
        return null;
    }

    public void execute() {
        FlowCursor cursor = query();
        if (cursor != null) {
            cursor.close();
        }
    }

    /** @return the rows as models; empty for a statement that is not a SELECT. */
    public List<T> queryList() {
        List<T> list = new ArrayList<>();
        FlowCursor cursor = query();
        if (cursor != null) {
            try {
                ModelAdapter<T> adapter = FlowManager.getModelAdapter(table);
                while (cursor.moveToNext()) {
                    T model = adapter.newInstance();
                    adapter.loadFromCursor(cursor, model);
                    list.add(model);
                }
            } finally {
                cursor.close();
            }
        }
        return list;
    }

    /** @return the first row as a model, or null. */
    public T querySingle() {
        FlowCursor cursor = query();
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            ModelAdapter<T> adapter = FlowManager.getModelAdapter(table);
            T model = adapter.newInstance();
            adapter.loadFromCursor(cursor, model);
            return model;
        } finally {
            cursor.close();
        }
    }
}
