// Stand-in for DBFlow's ModelSaver: saves, inserts and updates one model with its adapter's SQL.
package com.raizlabs.android.dbflow.sql.saveable;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

public class ModelSaver<T> {

    private ModelAdapter<T> modelAdapter;

    public void setModelAdapter(ModelAdapter<T> modelAdapter) {
        this.modelAdapter = modelAdapter;
    }

    public ModelAdapter<T> getModelAdapter() {
        return modelAdapter;
    }

    protected DatabaseWrapper getWritableDatabase() {
        return FlowManager.getWritableDatabaseForTable(modelAdapter.getModelClass());
    }

    /**
     * Unlike DBFlow's ModelSaver, this sends no change notification, and when the update of an
     * existing row changes nothing it does not fall back to an insert.
     */
    public synchronized boolean save(T model) {
        DatabaseWrapper wrapper = getWritableDatabase();
        if (modelAdapter.exists(model, wrapper)) {
            return update(model);
        }
        return insert(model) > -1;
    }

    public synchronized boolean update(T model) {
        DatabaseStatement statement = getWritableDatabase().compileStatement(modelAdapter.getUpdateStatementQuery());
        try {
            modelAdapter.bindToUpdateStatement(statement, model);
            return statement.executeUpdateDelete() > 0;
        } finally {
            statement.close();
        }
    }

    /** Inserts with every column, the key included. @return the row id. */
    public synchronized long insert(T model) {
        DatabaseStatement statement = getWritableDatabase().compileStatement(modelAdapter.getCompiledStatementQuery());
        try {
            modelAdapter.bindToStatement(statement, model);
            return statement.executeInsert();
        } finally {
            statement.close();
        }
    }
}
