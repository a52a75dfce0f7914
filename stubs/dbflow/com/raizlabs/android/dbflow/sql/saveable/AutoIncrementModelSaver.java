// Stand-in for DBFlow's AutoIncrementModelSaver: a model without a key yet is inserted without the
// key column, and the key SQLite assigns is written back to it.
package com.raizlabs.android.dbflow.sql.saveable;

import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;

public class AutoIncrementModelSaver<T> extends ModelSaver<T> {

    @Override
    public synchronized long insert(T model) {
        ModelAdapter<T> adapter = getModelAdapter();
        Number id = adapter.getAutoIncrementingId(model);
        if (id != null && id.longValue() > 0) {
            return super.insert(model);
        }
        DatabaseStatement statement = getWritableDatabase().compileStatement(adapter.getInsertStatementQuery());
        try {
            adapter.bindToInsertStatement(statement, model, 0);
            long rowId = statement.executeInsert();
            adapter.updateAutoIncrement(model, rowId);
            return rowId;
        } finally {
            statement.close();
        }
    }
}
