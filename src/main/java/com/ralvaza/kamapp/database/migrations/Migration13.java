/*
 * Schema step for version 13 that adds three INTEGER columns defaulting to 0: statusUpdatesMuted
 * to contacts, seen to statuses and lastModified to messages. Each add comes after a column check,
 * so a table that already has the column is left as it is.
 */
package com.ralvaza.kamapp.database.migrations;

import androidx.annotation.NonNull;

import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.ralvaza.kamapp.database.DatabaseConst;

import timber.log.Timber;

public class Migration13 extends BaseKamappMigration {

	private static final int MIGRATION_VERSION = 13;

	public static class Migration13_0 extends BaseMigration {

		@Override
		public void migrate(@NonNull DatabaseWrapper wrapper) {
			Timber.w("MIGRATION VERSION %s", MIGRATION_VERSION);
			// add statusUpdatesMuted column in ContactsJsonDB table
			if (!checkIfColumnExists(DatabaseConst.Contacts.STATUS_UPDATES_MUTED, DatabaseConst.Contacts.TABLE_NAME, wrapper)) {
				// SQLite rejects ADD COLUMN for a name that is already present, which is why the
				// check comes first; DEFAULT 0 gives existing rows 0 instead of NULL.
				addColumnToTable(DatabaseConst.Contacts.STATUS_UPDATES_MUTED, "INTEGER", DatabaseConst.Contacts.TABLE_NAME, "0", wrapper);
			}
			// add seen column in StatusDB table
			if (!checkIfColumnExists(DatabaseConst.Status.SEEN, DatabaseConst.Status.TABLE_NAME, wrapper)) {
				addColumnToTable(DatabaseConst.Status.SEEN, "INTEGER", DatabaseConst.Status.TABLE_NAME, "0", wrapper);
			}
			// add lastModified column in MessageJsonDB table
			if (!checkIfColumnExists(DatabaseConst.Messages.LAST_MODIFIED_TIMESTAMP, DatabaseConst.Messages.TABLE_NAME, wrapper)) {
				addColumnToTable(DatabaseConst.Messages.LAST_MODIFIED_TIMESTAMP, "INTEGER", DatabaseConst.Messages.TABLE_NAME, "0", wrapper);
			}
		}

	}

}
