// Stand-in for DBFlow's ModelAdapter: the base of the checked-in *_Table adapters, which supply
// each table's SQL, bindings and cursor loading.
package com.raizlabs.android.dbflow.structure;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.sql.saveable.ModelSaver;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

public abstract class ModelAdapter<T> {

    private ModelSaver<T> modelSaver;

    /**
     * The definition is ignored here; DBFlow's adapter uses it to find the table's configuration,
     * such as a custom ModelSaver.
     */
    public ModelAdapter(DatabaseDefinition databaseDefinition) {
    }

    public synchronized ModelSaver<T> getModelSaver() {
        if (modelSaver == null) {
            modelSaver = createSingleModelSaver();
            modelSaver.setModelAdapter(this);
        }
        return modelSaver;
    }

    /** The quoted table name: the model's @Table name, else its simple class name. */
    public String getTableName() {
        // DBFlow's generated adapters return their table name directly; this stub derives it from
        // @Table at run time.
        Table table = getModelClass().getAnnotation(Table.class);
        String name = table != null && !table.name().isEmpty() ? table.name() : getModelClass().getSimpleName();
        return QueryBuilder.quoteIfNeeded(name);
    }

    public IProperty[] getAllColumnProperties() {
        // Empty unless a subclass overrides it; DBFlow's generated adapters list every column.
        return new IProperty[0];
    }

    public abstract Class<T> getModelClass();

    public abstract T newInstance();

    public abstract Property getProperty(String columnName);

    public abstract void updateAutoIncrement(T model, Number id);

    public abstract Number getAutoIncrementingId(T model);

    public abstract String getAutoIncrementingColumnName();

    public abstract ModelSaver<T> createSingleModelSaver();

    public abstract void bindToInsertValues(ContentValues values, T model);

    public abstract void bindToContentValues(ContentValues values, T model);

    public abstract void bindToInsertStatement(DatabaseStatement statement, T model, int start);

    public abstract void bindToStatement(DatabaseStatement statement, T model);

    public abstract void bindToUpdateStatement(DatabaseStatement statement, T model);

    public abstract void bindToDeleteStatement(DatabaseStatement statement, T model);

    public abstract void loadFromCursor(FlowCursor cursor, T model);

    public abstract boolean exists(T model, DatabaseWrapper wrapper);

    public abstract OperatorGroup getPrimaryConditionClause(T model);

    public abstract String getCreationQuery();

    public abstract String getInsertStatementQuery();

    public abstract String getCompiledStatementQuery();

    public abstract String getUpdateStatementQuery();

    public abstract String getDeleteStatementQuery();
}
