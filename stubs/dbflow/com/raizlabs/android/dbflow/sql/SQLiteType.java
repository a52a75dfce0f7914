// Stand-in for DBFlow's SQLiteType: the column type an AlterTableMigration adds.
package com.raizlabs.android.dbflow.sql;

public enum SQLiteType {
    TEXT
}
