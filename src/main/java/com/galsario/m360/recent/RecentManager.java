/*
 * Stores and queries recently seen AirPlay receivers in a local SQLite database through greenDAO.
 * The constructor opens the database with RecentDbHelper, which runs migrations when the stored
 * schema version is older. It then builds one session whose AirplayServerDao serves every query,
 * insert and update here. That session caches entity objects, so clearCache is needed for later
 * reads to rebuild them from the table. close releases the database; the session should not be
 * used afterwards.
 */
package com.galsario.m360.recent;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.galsario.m360.recent.dao.AirplayServer;
import com.galsario.m360.recent.dao.AirplayServerDao;
import com.galsario.m360.recent.dao.RecentDaoMaster;
import com.galsario.m360.recent.dao.RecentDaoSession;
import com.galsario.m360.recent.migration.AddMirrorIdMigration;
import com.galsario.m360.recent.migration.Migration2To3;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecentManager {
    public static final String DATABASE_NAME = "m360-tx-recent";
    private final Logger logger = LoggerFactory.getLogger("ST-M360");
    /**
     * The session's identity scope keeps one object per row id, so repeated queries can return the
     * same instance.
     */
    private RecentDaoSession session;
    private RecentDbHelper helper;

    public RecentManager(Context ctx) {
        // getWritableDatabase creates the table or runs onUpgrade if needed before the session is
        // built, so the constructor does database I/O.
        helper = new RecentDbHelper(ctx, DATABASE_NAME, null);
        RecentDaoMaster master = new RecentDaoMaster(helper.getWritableDatabase());
        // newSession uses a session-wide identity scope, which clearCache below resets.
        session = master.newSession();
    }

    public void clearCache() {
        session.clearIdentityScope();
    }

    public void insert(AirplayServer server) {
        session.getAirplayServerDao().insert(server);
    }

    public AirplayServer findByDeviceId(String deviceId) {
        List<AirplayServer> list = session.getAirplayServerDao().queryBuilder()
                .where(AirplayServerDao.Properties.deviceId.eq(deviceId))
                .list();
        // The schema has no unique constraint on DEVICE_ID, so several rows may match; the first
        // one the query returns is used, and null means none.
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    public void update(AirplayServer server) {
        session.getAirplayServerDao().update(server);
    }

    public List<AirplayServer> getRecent(int limit) {
        // Returns at most limit rows, most-launched first.
        return session.getAirplayServerDao().queryBuilder()
                .orderDesc(AirplayServerDao.Properties.launches)
                .limit(limit)
                .list();
    }

    public void close() {
        helper.close();
    }

    public void deleteExpired() {
        // The L suffix forces long arithmetic: 30 days is 2,592,000,000 ms, which overflows int.
        // Rows whose lastAppear is strictly older than that are deleted.
        long expire = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000;
        session.getAirplayServerDao().queryBuilder()
                .where(AirplayServerDao.Properties.lastAppear.lt(expire))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }

    public void insertOrReplace(AirplayServer server) {
        // A null id inserts a new row; a set id replaces the row with that id.
        session.getAirplayServerDao().insertOrReplace(server);
    }

    /**
     * Inner class so onUpgrade can use the enclosing logger.
     */
    class RecentDbHelper extends RecentDaoMaster.RecentOpenHelper {

        public RecentDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Delegates to the inherited handling, which creates the tables for a new database.
            super.onCreate(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            logger.info("UPGRADE oldVersion:{} newVersion:{}", oldVersion, newVersion);
            // Chooses the migration by target version, passing the old version on;
            // RecentOpenHelper opens with SCHEMA_VERSION 2, so case 2 is the one reached, and
            // super is not called, so tables are migrated rather than dropped.
            switch (newVersion) {
                case 2:
                    new AddMirrorIdMigration().migrate(db, oldVersion);
                    break;
                case 3:
                    new Migration2To3().migrate(db, oldVersion);
                    break;
            }
        }
    }
}
