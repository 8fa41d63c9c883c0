/*
 * Lets each migration step run its predecessors recursively before its own work.
 */
package com.galsario.m360.recent.migration;

import android.database.sqlite.SQLiteDatabase;

/**
 * A step in the migration chain. getPreviousMigration names the step that brings the database up to
 * this step's from-version, so a database older than that runs the earlier steps first.
 */
public abstract class BaseMigration implements Migration {

    protected void migrateBase(SQLiteDatabase db, int version) {
        final Migration previous = getPreviousMigration();
        // For example, with steps from 1 and from 2, migrating version 1 through the second step
        // first runs the first. Version 2 runs nothing earlier.
        if (previous != null && version < getFromVersion()) {
            previous.migrate(db, version);
        }
    }
}
