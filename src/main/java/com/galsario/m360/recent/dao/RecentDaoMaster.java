/*
 * Ties the AIRPLAY_SERVER DAO into greenDAO at schema version 2. A master wraps an open database
 * and registers the DAO's configuration; newSession then turns that configuration into a
 * RecentDaoSession for queries. The two open helpers pass SCHEMA_VERSION to SQLite and create the
 * table on first open. They differ on upgrade: RecentDevOpenHelper rebuilds from scratch, while
 * subclasses of RecentOpenHelper such as RecentManager's helper supply their own migrations.
 */
package com.galsario.m360.recent.dao;

import org.greenrobot.greendao.identityscope.IdentityScopeType;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;

/**
 * Master of DAO (schema version 2): knows all DAOs.
 */
public class RecentDaoMaster extends AbstractDaoMaster {
    /**
     * Passed to both open helpers as the database version; an older stored version makes SQLite
     * call onUpgrade.
     */
    public static final int SCHEMA_VERSION = 2;

    /**
     * Creates underlying database table using DAOs.
     */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // AIRPLAY_SERVER is the only table in this schema.
        AirplayServerDao.createTable(db, ifNotExists);
    }

    /**
     * Drops underlying database table using DAOs.
     */
    public static void dropAllTables(Database db, boolean ifExists) {
        AirplayServerDao.dropTable(db, ifExists);
    }

    /**
     * Any upgrade here deletes all stored rows.
     */
    public static class RecentDevOpenHelper extends RecentOpenHelper {
        public RecentDevOpenHelper(Context context, String name) {
            super(context, name);
        }

        public RecentDevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // ifExists true lets the drop work even when the table is missing. onCreate below
            // then recreates the tables.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    /**
     * Leaves onUpgrade to subclasses and only handles first-time creation.
     */
    public static abstract class RecentOpenHelper extends DatabaseOpenHelper {
        public RecentOpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public RecentOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Plain CREATE TABLE without IF NOT EXISTS, which is fine because onCreate runs only
            // on a new database.
            createAllTables(db, false);
        }
    }

    /**
     * WARNING: Drops all table on Upgrade! Use only during development.
     * Convenience method using a {@link RecentDevOpenHelper}.
     */
    public static RecentDaoSession openSession(Context context, String name) {
        Database db = new RecentDevOpenHelper(context, name).getWritableDb();
        RecentDaoMaster daoMaster = new RecentDaoMaster(db);
        return daoMaster.newSession();
    }

    public RecentDaoMaster(SQLiteDatabase db) {
        // Wraps a raw Android database in greenDAO's Database interface; RecentManager uses this
        // constructor.
        this(new StandardDatabase(db));
    }

    public RecentDaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Registration adds the DAO's configuration to daoConfigMap, which each new session
        // copies.
        registerDaoClass(AirplayServerDao.class);
    }

    @Override
    public RecentDaoSession newSession() {
        // The default session caches entities by id for the session's life.
        return new RecentDaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public RecentDaoSession newSession(IdentityScopeType type) {
        return new RecentDaoSession(db, type, daoConfigMap);
    }

}
