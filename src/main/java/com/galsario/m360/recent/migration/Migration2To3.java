/*
 * Step from schema version 2 to 3 that runs only the shared migrateBase work and then reports
 * version 3; AddMirrorIdMigration is the step before it.
 */
package com.galsario.m360.recent.migration;

import android.database.sqlite.SQLiteDatabase;

public class Migration2To3 extends BaseMigration {
    @Override
    public int getFromVersion() {
        return 2;
    }

    @Override
    public int getToVersion() {
        return 3;
    }

    @Override
    public Migration getPreviousMigration() {
        return new AddMirrorIdMigration();
    }

    @Override
    public int migrate(SQLiteDatabase db, int version) {
        super.migrateBase(db, version);

        return this.getToVersion();
    }

}
