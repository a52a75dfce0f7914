/*
 * Schema step for version 14 on the status table. It adds localPath and localThumbPath as TEXT and
 * deleted as INTEGER with default 0, each only when it is missing. The path constants used are the
 * Status ones, imported statically.
 */
package com.ralvaza.kamapp.database.migrations;

import static com.ralvaza.kamapp.database.DatabaseConst.Status.LOCAL_PATH;
import static com.ralvaza.kamapp.database.DatabaseConst.Status.LOCAL_THUMB_PATH;

import androidx.annotation.NonNull;

import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.ralvaza.kamapp.database.DatabaseConst;

import timber.log.Timber;

public class Migration14 extends BaseKamappMigration {

	private static final int MIGRATION_VERSION = 14;

	public static class Migration14_0 extends BaseMigration {

		@Override
		public void migrate(@NonNull DatabaseWrapper wrapper) {
			Timber.w("MIGRATION VERSION %s", MIGRATION_VERSION);
			// add localPath column in StatusDB table
			if (!checkIfColumnExists(LOCAL_PATH, DatabaseConst.Status.TABLE_NAME, wrapper)) {
				// Because the default is empty, no DEFAULT clause is written, so existing rows
				// hold NULL here rather than an empty string.
				addColumnToTable(LOCAL_PATH, "TEXT", DatabaseConst.Status.TABLE_NAME, "", wrapper);
			}
			// add localThumbPath column in StatusDB table
			if (!checkIfColumnExists(LOCAL_THUMB_PATH, DatabaseConst.Status.TABLE_NAME, wrapper)) {
				addColumnToTable(LOCAL_THUMB_PATH, "TEXT", DatabaseConst.Status.TABLE_NAME, "", wrapper);
			}
			// add deleted column in StatusDB table
			if (!checkIfColumnExists(DatabaseConst.Status.DELETED, DatabaseConst.Status.TABLE_NAME, wrapper)) {
				// Unlike the path columns, deleted gets DEFAULT 0, so old rows read 0.
				addColumnToTable(DatabaseConst.Status.DELETED, "INTEGER", DatabaseConst.Status.TABLE_NAME, "0", wrapper);
			}
		}

	}

}
