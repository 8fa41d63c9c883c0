/*
 * Moves the schema from version 1 to 2. After the shared migrateBase step it adds a MIRROR_ID text
 * column to AIRPLAY_SERVER and reports version 2 as reached.
 */
package com.galsario.m360.recent.migration;

import android.database.sqlite.SQLiteDatabase;

public class AddMirrorIdMigration extends BaseMigration {
    @Override
    public int getFromVersion() {
        return 1;
    }

    @Override
    public int getToVersion() {
        return 2;
    }

    @Override
    public Migration getPreviousMigration() {
        // Null marks this as the first step in the chain.
        return null;
    }

    @Override
    public int migrate(SQLiteDatabase db, int version) {
        super.migrateBase(db, version);

        // The column has no NOT NULL constraint, so existing rows receive NULL.
        db.execSQL("ALTER TABLE AIRPLAY_SERVER ADD COLUMN MIRROR_ID TEXT");

        return this.getToVersion();
    }

}
