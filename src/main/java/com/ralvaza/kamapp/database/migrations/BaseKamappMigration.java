/*
 * Raw SQL helpers that let migrations add a column only when it is not already there.
 */
package com.ralvaza.kamapp.database.migrations;

import android.database.Cursor;
import android.text.TextUtils;

import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

public class BaseKamappMigration {

	protected static boolean checkIfColumnExists(String name, String tableName, DatabaseWrapper wrapper) {
		// SELECT * is used only for its column names, which the cursor reports even when the table
		// is empty. The finally block closes the cursor both on return and on an exception.
		Cursor cursor = wrapper.rawQuery("SELECT * FROM " + tableName, null);
		try {
			return cursor.getColumnIndex(name) != -1;
		} finally {
			cursor.close();
		}
	}

	protected static void addColumnToTable(String columnName, String type, String tableName, String defaultValue, DatabaseWrapper wrapper) {
		StringBuilder sql = new StringBuilder();
		sql.append("ALTER TABLE ");
		sql.append(tableName);
		sql.append(" ADD COLUMN ");
		sql.append(columnName);
		sql.append(" ");
		sql.append(type);
		// A null or empty defaultValue leaves out the DEFAULT clause, so existing rows get NULL.
		// For example, INTEGER with "0" yields "ALTER TABLE t ADD COLUMN c INTEGER DEFAULT 0".
		if (!TextUtils.isEmpty(defaultValue)) {
			sql.append(" DEFAULT ");
			sql.append(defaultValue);
		}
		wrapper.execSQL(sql.toString());
	}

}
