package com.ralvaza.kamapp.database.migrations;

import static com.ralvaza.kamapp.database.DatabaseConst.Messages.LOCALLY_DELETED;
import static com.ralvaza.kamapp.database.DatabaseConst.Messages.LOCAL_PATH;
import static com.ralvaza.kamapp.database.DatabaseConst.Messages.LOCAL_THUMB_PATH;
import static com.ralvaza.kamapp.database.DatabaseConst.Messages.MESSAGE_TEXT;
import static com.ralvaza.kamapp.database.DatabaseConst.Messages.PRIMARY_DB_ID;
import static com.ralvaza.kamapp.database.DatabaseConst.Messages.STATUS;
import static com.ralvaza.kamapp.database.DatabaseConst.Recent.ARCHIVED_TIMESTAMP;
import static com.ralvaza.kamapp.database.DatabaseConst.Recent.CHAT_TYPE;
import static com.ralvaza.kamapp.database.DatabaseConst.Recent.LAST_MESSAGE_CREATED;
import static com.ralvaza.kamapp.database.DatabaseConst.Recent.LAST_MESSAGE_ID;
import static com.ralvaza.kamapp.database.DatabaseConst.Recent.NAME;
import static com.ralvaza.kamapp.database.DatabaseConst.Recent.PINNED;
import static com.ralvaza.kamapp.database.DatabaseConst.Recent.ROOM_ID;
import static com.ralvaza.kamapp.database.DatabaseConst.Recent.TABLE_NAME;

import androidx.annotation.NonNull;

import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.ralvaza.kamapp.contacts.ContactsSingleton;
import com.ralvaza.kamapp.database.DatabaseConst;
import com.ralvaza.kamapp.database.tables.MessageJsonDB;
import com.ralvaza.kamapp.database.tables.RecentJsonDB;

import timber.log.Timber;

public class Migration8 extends BaseKamappMigration {

	private static final int MIGRATION_VERSION = 8;

	public static class Migration8_0 extends BaseMigration {

		@Override
		public void migrate(@NonNull DatabaseWrapper wrapper) {
			// Unqualified TABLE_NAME is the statically imported Recent one, RecentJsonDB;
			// MessageJsonDB columns use the qualified Messages name. Every add is guarded, so
			// columns Migration7 already created, such as messageText and name, are skipped.
			Timber.w("MIGRATION VERSION %s", MIGRATION_VERSION);
			// add roomId column in RecentJsonDB table
			if (!checkIfColumnExists(ROOM_ID, TABLE_NAME, wrapper)) {
				// Text columns get an empty default and so no DEFAULT clause, leaving existing
				// rows NULL; the INTEGER columns start at 0.
				addColumnToTable(ROOM_ID, "TEXT", TABLE_NAME, "", wrapper);
			}
			// add lastMessageId column in RecentJsonDB table
			if (!checkIfColumnExists(LAST_MESSAGE_ID, TABLE_NAME, wrapper)) {
				addColumnToTable(LAST_MESSAGE_ID, "TEXT", TABLE_NAME, "", wrapper);
			}
			// add lastMessageCreated column in RecentJsonDB table
			if (!checkIfColumnExists(LAST_MESSAGE_CREATED, TABLE_NAME, wrapper)) {
				addColumnToTable(LAST_MESSAGE_CREATED, "INTEGER", TABLE_NAME, "0", wrapper);
			}
			// add chatType column in RecentJsonDB table
			if (!checkIfColumnExists(CHAT_TYPE, TABLE_NAME, wrapper)) {
				addColumnToTable(CHAT_TYPE, "INTEGER", TABLE_NAME, "0", wrapper);
			}
			// add archivedTimestamp column in RecentJsonDB table
			if (!checkIfColumnExists(ARCHIVED_TIMESTAMP, TABLE_NAME, wrapper)) {
				addColumnToTable(ARCHIVED_TIMESTAMP, "INTEGER", TABLE_NAME, "0", wrapper);
			}
			// add pinned column in RecentJsonDB table
			if (!checkIfColumnExists(PINNED, TABLE_NAME, wrapper)) {
				addColumnToTable(PINNED, "INTEGER", TABLE_NAME, "0", wrapper);
			}
			// add name column in RecentJsonDB table
			if (!checkIfColumnExists(NAME, TABLE_NAME, wrapper)) {
				addColumnToTable(NAME, "TEXT", TABLE_NAME, "", wrapper);
			}
			// add primaryDBId column in MessageJsonDB table
			if (!checkIfColumnExists(PRIMARY_DB_ID, DatabaseConst.Messages.TABLE_NAME, wrapper)) {
				addColumnToTable(PRIMARY_DB_ID, "TEXT", DatabaseConst.Messages.TABLE_NAME, "", wrapper);
			}
			// add localPath column in MessageJsonDB table
			if (!checkIfColumnExists(LOCAL_PATH, DatabaseConst.Messages.TABLE_NAME, wrapper)) {
				addColumnToTable(LOCAL_PATH, "TEXT", DatabaseConst.Messages.TABLE_NAME, "", wrapper);
			}
			// add localThumbPath column in MessageJsonDB table
			if (!checkIfColumnExists(LOCAL_THUMB_PATH, DatabaseConst.Messages.TABLE_NAME, wrapper)) {
				addColumnToTable(LOCAL_THUMB_PATH, "TEXT", DatabaseConst.Messages.TABLE_NAME, "", wrapper);
			}
			// add status column in MessageJsonDB table
			if (!checkIfColumnExists(STATUS, DatabaseConst.Messages.TABLE_NAME, wrapper)) {
				addColumnToTable(STATUS, "INTEGER", DatabaseConst.Messages.TABLE_NAME, "0", wrapper);
			}
			// add locallyDeleted column in MessageJsonDB table
			if (!checkIfColumnExists(LOCALLY_DELETED, DatabaseConst.Messages.TABLE_NAME, wrapper)) {
				// Every read filters locallyDeleted = 0, so existing messages must start at 0.
				addColumnToTable(LOCALLY_DELETED, "INTEGER", DatabaseConst.Messages.TABLE_NAME, "0", wrapper);
			}
			// add messageText column in MessageJsonDB table
			if (!checkIfColumnExists(MESSAGE_TEXT, DatabaseConst.Messages.TABLE_NAME, wrapper)) {
				addColumnToTable(MESSAGE_TEXT, "TEXT", DatabaseConst.Messages.TABLE_NAME, "", wrapper);
			}
		}

	}

	/**
	 * Repopulates the same two tables as Migration7's dataUpdate and also calls
	 * ContactsSingleton.getContacts with null.
	 */
	public static void dataUpdate() {
		MessageJsonDB.repopulateTable();
		RecentJsonDB.repopulateTable();
		ContactsSingleton.getInstance().getContacts(null);
	}

}
