// Stand-in for DBFlow's BaseMigration: one schema step run while the database is upgraded.
package com.raizlabs.android.dbflow.sql.migration;

import androidx.annotation.NonNull;

import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

public abstract class BaseMigration {

    public void onPreMigrate() {
    }

    public abstract void migrate(@NonNull DatabaseWrapper database);

    public void onPostMigrate() {
    }
}
