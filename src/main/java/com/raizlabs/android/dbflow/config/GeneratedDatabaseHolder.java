package com.raizlabs.android.dbflow.config;

/**
 * The holder FlowManager.init loads by this name: registers the app's one database, whose
 * definition registers its five tables and its migrations.
 */
public final class GeneratedDatabaseHolder extends DatabaseHolder {
  public GeneratedDatabaseHolder() {
    new KamappDatabaseKamappDatabase_Database(this);
  }
}
