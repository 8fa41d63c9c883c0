/*
 * Maps AirplayServer objects to the AIRPLAY_SERVER table for greenDAO, which calls these overrides
 * during inserts, updates and queries. Properties gives each column's index and name for query
 * builders such as those in RecentManager. bindValues writes an entity into a prepared statement
 * in column order, readEntity builds or refreshes one from a cursor, and the key methods tie the
 * Long id to SQLite's row id. createTable and dropTable are called from RecentDaoMaster when the
 * schema is created or rebuilt.
 */
package com.galsario.m360.recent.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "AIRPLAY_SERVER".
 */
public class AirplayServerDao extends AbstractDao<AirplayServer, Long> {

    public static final String TABLENAME = "AIRPLAY_SERVER";

    /**
     * Properties of entity AirplayServer.
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first constructor argument is the column index used by bind and read below; only id
         * is flagged as the primary key, stored in column "_id".
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property deviceId = new Property(1, String.class, "deviceId", false, "DEVICE_ID");
        public final static Property name = new Property(2, String.class, "name", false, "NAME");
        public final static Property raopPort = new Property(3, int.class, "raopPort", false, "RAOP_PORT");
        public final static Property airplayPort = new Property(4, int.class, "airplayPort", false, "AIRPLAY_PORT");
        public final static Property address = new Property(5, String.class, "address", false, "ADDRESS");
        public final static Property auth = new Property(6, boolean.class, "auth", false, "AUTH");
        public final static Property launches = new Property(7, int.class, "launches", false, "LAUNCHES");
        public final static Property lastAppear = new Property(8, long.class, "lastAppear", false, "LAST_APPEAR");
        public final static Property mirrorId = new Property(9, String.class, "mirrorId", false, "MIRROR_ID");
    }


    public AirplayServerDao(DaoConfig config) {
        super(config);
    }

    public AirplayServerDao(DaoConfig config, RecentDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false the statement fails if the table already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Only _id and MIRROR_ID may be null. DEVICE_ID has no unique constraint, so duplicates
        // are possible.
        db.execSQL("CREATE TABLE " + constraint + "\"AIRPLAY_SERVER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"DEVICE_ID\" TEXT NOT NULL ," + // 1: deviceId
                "\"NAME\" TEXT NOT NULL ," + // 2: name
                "\"RAOP_PORT\" INTEGER NOT NULL ," + // 3: raopPort
                "\"AIRPLAY_PORT\" INTEGER NOT NULL ," + // 4: airplayPort
                "\"ADDRESS\" TEXT NOT NULL ," + // 5: address
                "\"AUTH\" INTEGER NOT NULL ," + // 6: auth
                "\"LAUNCHES\" INTEGER NOT NULL ," + // 7: launches
                "\"LAST_APPEAR\" INTEGER NOT NULL ," + // 8: lastAppear
                "\"MIRROR_ID\" TEXT);"); // 9: mirrorId
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"AIRPLAY_SERVER\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, AirplayServer entity) {
        // Statements are reused, so clearing first keeps a previous entity's id or mirrorId from
        // leaking in when this entity's value is null; an unbound parameter is NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves the key unbound, so SQLite assigns a new row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // SQLiteStatement.bindString rejects null, so a null deviceId, name or address fails here.
        stmt.bindString(2, entity.getDeviceId());
        stmt.bindString(3, entity.getName());
        stmt.bindLong(4, entity.getRaopPort());
        stmt.bindLong(5, entity.getAirplayPort());
        stmt.bindString(6, entity.getAddress());
        // Booleans are stored as 1 or 0.
        stmt.bindLong(7, entity.getAuth() ? 1L : 0L);
        stmt.bindLong(8, entity.getLaunches());
        stmt.bindLong(9, entity.getLastAppear());

        String mirrorId = entity.getMirrorId();
        if (mirrorId != null) {
            stmt.bindString(10, mirrorId);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, AirplayServer entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getDeviceId());
        stmt.bindString(3, entity.getName());
        stmt.bindLong(4, entity.getRaopPort());
        stmt.bindLong(5, entity.getAirplayPort());
        stmt.bindString(6, entity.getAddress());
        stmt.bindLong(7, entity.getAuth() ? 1L : 0L);
        stmt.bindLong(8, entity.getLaunches());
        stmt.bindLong(9, entity.getLastAppear());

        String mirrorId = entity.getMirrorId();
        if (mirrorId != null) {
            stmt.bindString(10, mirrorId);
        }
    }

    @Override
    public Long getKey(AirplayServer entity) {

        // Null-safe: a null entity has no key.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(AirplayServer entity) {

        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Allows update calls such as RecentManager.update for this entity.
        return true;
    }

    @Override
    public AirplayServer readEntity(Cursor cursor, int offset) {
        // Columns are read at offset plus their index, so the entity can start at any position in
        // a wider cursor; AUTH is read as a short and any non-zero value means true.
        AirplayServer entity = new AirplayServer( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getString(offset + 1), // deviceId
                cursor.getString(offset + 2), // name
                cursor.getInt(offset + 3), // raopPort
                cursor.getInt(offset + 4), // airplayPort
                cursor.getString(offset + 5), // address
                cursor.getShort(offset + 6) != 0, // auth
                cursor.getInt(offset + 7), // launches
                cursor.getLong(offset + 8), // lastAppear
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9) // mirrorId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, AirplayServer entity, int offset) {
        // Refreshes an existing object in place with the same column mapping, keeping its
        // identity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDeviceId(cursor.getString(offset + 1));
        entity.setName(cursor.getString(offset + 2));
        entity.setRaopPort(cursor.getInt(offset + 3));
        entity.setAirplayPort(cursor.getInt(offset + 4));
        entity.setAddress(cursor.getString(offset + 5));
        entity.setAuth(cursor.getShort(offset + 6) != 0);
        entity.setLaunches(cursor.getInt(offset + 7));
        entity.setLastAppear(cursor.getLong(offset + 8));
        entity.setMirrorId(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
    }

    @Override
    protected final Long updateKeyAfterInsert(AirplayServer entity, long rowId) {
        // _id is INTEGER PRIMARY KEY, so it aliases SQLite's row id and the insert's row id is the
        // entity's key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A null key column yields null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }
}
