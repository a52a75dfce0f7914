/*
 * Version 0 migration that only logs its version number and leaves every table unchanged.
 */
package com.ralvaza.kamapp.database.migrations;

import androidx.annotation.NonNull;

import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import timber.log.Timber;

public class Migration0 {

	/**
	 * Read by the nested migration class for its log line.
	 */
	private static final int MIGRATION_VERSION = 0;

	public static class Migration0_0 extends BaseMigration {

		@Override
		public void migrate(@NonNull DatabaseWrapper wrapper) {
			Timber.w("MIGRATION VERSION %s", MIGRATION_VERSION);
		}

	}

}
