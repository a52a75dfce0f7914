/*
 * Describes a DBFlow database to the library: the constructor registers one adapter for each of
 * five tables with the shared holder and attaches migrations keyed by schema version, while the
 * overrides report the backing class, the name "KamappDatabase", version 14, and that backups,
 * consistency checks and foreign keys are all off.
 */
package com.raizlabs.android.dbflow.config;

import com.ralvaza.kamapp.database.KamappDatabase;
import com.ralvaza.kamapp.database.migrations.Migration0;
import com.ralvaza.kamapp.database.migrations.Migration13;
import com.ralvaza.kamapp.database.migrations.Migration14;
import com.ralvaza.kamapp.database.migrations.Migration7;
import com.ralvaza.kamapp.database.migrations.Migration8;
import com.ralvaza.kamapp.database.migrations.Migration9;
import com.ralvaza.kamapp.database.tables.CallLogJsonDB_Table;
import com.ralvaza.kamapp.database.tables.ContactsJsonDB_Table;
import com.ralvaza.kamapp.database.tables.MessageJsonDB;
import com.ralvaza.kamapp.database.tables.MessageJsonDB_Table;
import com.ralvaza.kamapp.database.tables.RecentJsonDB;
import com.ralvaza.kamapp.database.tables.RecentJsonDB_Table;
import com.ralvaza.kamapp.database.tables.StatusDB_Table;

public final class KamappDatabaseKamappDatabase_Database extends DatabaseDefinition {
  public KamappDatabaseKamappDatabase_Database(DatabaseHolder holder) {
    addModelAdapter(new CallLogJsonDB_Table(this), holder);
    addModelAdapter(new ContactsJsonDB_Table(this), holder);
    addModelAdapter(new MessageJsonDB_Table(this), holder);
    addModelAdapter(new RecentJsonDB_Table(this), holder);
    addModelAdapter(new StatusDB_Table(this), holder);
    // Each migration is keyed by a schema version; version 7 carries two entries, one for
    // MessageJsonDB and one for RecentJsonDB, added in that order.
    addMigration(14,new Migration14.Migration14_0());
    addMigration(13,new Migration13.Migration13_0());
    addMigration(9,new Migration9.Migration9_0());
    addMigration(8,new Migration8.Migration8_0());
    addMigration(7,new Migration7.Migration7_0(MessageJsonDB.class));
    addMigration(7,new Migration7.Migration7_1(RecentJsonDB.class));
    addMigration(0,new Migration0.Migration0_0());
  }

  @Override
  public final Class<?> getAssociatedDatabaseClassFile() {
    return KamappDatabase.class;
  }

  @Override
  public final String getDatabaseName() {
    return "KamappDatabase";
  }

  @Override
  public final int getDatabaseVersion() {
    // Equals the highest key used in the migrations above, 14.
    return 14;
  }

  @Override
  public final boolean backupEnabled() {
    return false;
  }

  @Override
  public final boolean areConsistencyChecksEnabled() {
    return false;
  }

  @Override
  public final boolean isForeignKeysSupported() {
    return false;
  }
}
