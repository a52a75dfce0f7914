// Stand-in for DBFlow's DatabaseHolder: maps model classes and database classes to their definitions.
package com.raizlabs.android.dbflow.config;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class DatabaseHolder {

    private final Map<Class<?>, DatabaseDefinition> byTable = new HashMap<>();
    private final Map<Class<?>, DatabaseDefinition> byDatabase = new HashMap<>();

    void putDatabaseForTable(Class<?> table, DatabaseDefinition definition) {
        byTable.put(table, definition);
        byDatabase.put(definition.getAssociatedDatabaseClassFile(), definition);
    }

    DatabaseDefinition getDatabaseForTable(Class<?> table) {
        return byTable.get(table);
    }

    DatabaseDefinition getDatabase(Class<?> databaseClass) {
        return byDatabase.get(databaseClass);
    }

    Collection<DatabaseDefinition> getDatabaseDefinitions() {
        return byDatabase.values();
    }
}
