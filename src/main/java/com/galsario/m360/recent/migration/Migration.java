/*
 * Contract for one step in a chain of schema migrations. Each step names the version it starts
 * from and the version it reaches, and points to the step before it (null for the first). migrate
 * applies the change to an open SQLiteDatabase and returns the version the database is now in.
 */
package com.galsario.m360.recent.migration;

import android.database.sqlite.SQLiteDatabase;

public interface Migration {

    /**
     * @return The version that this migration can update from
     */
    int getFromVersion();

    /**
     * @return The version that this migration performs
     */
    int getToVersion();

    /**
     * @return the migration that leads up to this one, or null
     */
    Migration getPreviousMigration();

    /**
     * Execute this migration, migrating the database from getFromVersion
     * to getToVersion.
     *
     * @param sqLiteDatabase The database being migrated
     * @param fromVersion The version of the database being migrated
     * @return the version that the database can be considered to be fully in
     */
    int migrate(SQLiteDatabase sqLiteDatabase, int fromVersion);
}
