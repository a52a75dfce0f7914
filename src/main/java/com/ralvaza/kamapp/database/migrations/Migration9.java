/*
 * Version 9 step that adds a contactId TEXT column to the contacts table when it is missing. The
 * imported COLUMN_EXTERNAL_ID is the Contacts constant, whose value is contactId rather than _id.
 */
package com.ralvaza.kamapp.database.migrations;

import static com.ralvaza.kamapp.database.DatabaseConst.Contacts.COLUMN_EXTERNAL_ID;

import androidx.annotation.NonNull;

import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.ralvaza.kamapp.contacts.ContactsSingleton;
import com.ralvaza.kamapp.database.DatabaseConst.Contacts;

import timber.log.Timber;

public class Migration9 extends BaseKamappMigration {

	private static final int MIGRATION_VERSION = 9;

	public static class Migration9_0 extends BaseMigration {

		@Override
		public void migrate(@NonNull DatabaseWrapper wrapper) {
			Timber.w("MIGRATION VERSION %s", MIGRATION_VERSION);
			// add contactId column in ContactsJsonDB table
			if (!checkIfColumnExists(COLUMN_EXTERNAL_ID, Contacts.TABLE_NAME, wrapper)) {
				addColumnToTable(COLUMN_EXTERNAL_ID, "TEXT", Contacts.TABLE_NAME, "", wrapper);
			}
		}

	}

	/**
	 * Static and separate from migrate, so the schema change alone does not trigger it.
	 */
	public static void dataUpdate() {
		ContactsSingleton.getInstance().getContacts(null);
	}

}
