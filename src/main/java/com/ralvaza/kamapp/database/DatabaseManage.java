/*
 * Static helpers that clear the recent, message, call log and contact tables, and keep the stored
 * DB_VERSION preference in step with KamappDatabase.VERSION.
 */
package com.ralvaza.kamapp.database;

import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.database.tables.CallLogJsonDB;
import com.ralvaza.kamapp.database.tables.ContactsJsonDB;
import com.ralvaza.kamapp.database.tables.MessageJsonDB;
import com.ralvaza.kamapp.database.tables.RecentJsonDB;

public class DatabaseManage {

	public static void clearAllDataFromTables() {
		RecentJsonDB.removeAllRecent(null);
		MessageJsonDB.removeAllMessagesAsync();
		CallLogJsonDB.removeAllCallLogsAsync(null);
		ContactsJsonDB.removeAllContactsAsync(null);
	}

	public static void updateIfNecessary() {
		int storedVersionCode = KamappApplication.getEnterpriseSharedPreferences().getCustomInt("DB_VERSION");
		// A stored 0 is left untouched, and only a nonzero value below VERSION is raised. For
		// example, a stored 13 with VERSION 14 becomes 14, while a stored 14 stays as it is.
		if (storedVersionCode != 0 && KamappDatabase.VERSION > storedVersionCode) {
			KamappApplication.getEnterpriseSharedPreferences().setCustomInt("DB_VERSION", KamappDatabase.VERSION);
		}
	}

}
