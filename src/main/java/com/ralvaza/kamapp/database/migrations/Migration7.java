/*
 * Version 7 step built on the library's AlterTableMigration. One class adds a messageText TEXT
 * column to the message table and the other adds a name TEXT column to the recent table, and
 * unlike the BaseMigration steps neither checks for the column first. dataUpdate repopulates both
 * tables and is a separate static call that neither migration runs.
 */
package com.ralvaza.kamapp.database.migrations;

import static com.ralvaza.kamapp.database.DatabaseConst.Messages.MESSAGE_TEXT;
import static com.ralvaza.kamapp.database.DatabaseConst.Recent.NAME;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;
import com.ralvaza.kamapp.database.tables.MessageJsonDB;
import com.ralvaza.kamapp.database.tables.RecentJsonDB;

import timber.log.Timber;

public class Migration7 extends BaseKamappMigration {

	private static final int MIGRATION_VERSION = 7;

	public static class Migration7_0 extends AlterTableMigration<MessageJsonDB> {

		/**
		 * The table class is passed to the base class, which uses it as the target of the column
		 * change.
		 */
		public Migration7_0(Class<MessageJsonDB> table) {
			super(table);
		}

		@Override
		public void onPreMigrate() {
			Timber.w("MIGRATION VERSION %s", MIGRATION_VERSION);
			addColumn(SQLiteType.TEXT, MESSAGE_TEXT);
		}

	}

	public static class Migration7_1 extends AlterTableMigration<RecentJsonDB> {

		public Migration7_1(Class<RecentJsonDB> table) {
			super(table);
		}

		@Override
		public void onPreMigrate() {
			Timber.w("MIGRATION VERSION %s", MIGRATION_VERSION);
			addColumn(SQLiteType.TEXT, NAME);
		}

	}

	public static void dataUpdate() {
		MessageJsonDB.repopulateTable();
		RecentJsonDB.repopulateTable();
	}

}
