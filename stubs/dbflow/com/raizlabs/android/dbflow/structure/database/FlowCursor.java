// Stand-in for DBFlow's FlowCursor: a Cursor whose by-name getters give a default for a missing
// column or a NULL.
package com.raizlabs.android.dbflow.structure.database;

import android.database.Cursor;
import android.database.CursorWrapper;

public class FlowCursor extends CursorWrapper {

    FlowCursor(Cursor cursor) {
        super(cursor);
    }

    private int valueIndex(String columnName) {
        int index = getColumnIndex(columnName);
        return index != -1 && !isNull(index) ? index : -1;
    }

    public String getStringOrDefault(String columnName) {
        int index = valueIndex(columnName);
        return index == -1 ? null : getString(index);
    }

    public long getLongOrDefault(String columnName) {
        int index = valueIndex(columnName);
        return index == -1 ? 0L : getLong(index);
    }

    public int getIntOrDefault(String columnName) {
        int index = valueIndex(columnName);
        return index == -1 ? 0 : getInt(index);
    }

    public boolean getBoolean(int index) {
        return getInt(index) == 1;
    }
}
