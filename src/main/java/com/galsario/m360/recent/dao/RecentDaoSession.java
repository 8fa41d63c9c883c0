/*
 * Holds one AirplayServerDao for a session, built from its own copy of the master's configuration
 * so its cache is separate from other sessions. clearIdentityScope empties that cache, and
 * RecentManager calls it through clearCache.
 */
package com.galsario.m360.recent.dao;

import org.greenrobot.greendao.identityscope.IdentityScopeType;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

public class RecentDaoSession extends AbstractDaoSession {

    private final DaoConfig identityScope;

    private final AirplayServerDao airplayServerDao;

    public RecentDaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Cloning the configuration gives this session its own identity scope instead of sharing
        // one through the master's map.
        identityScope = daoConfigMap.get(AirplayServerDao.class).clone();
        identityScope.initIdentityScope(type);

        airplayServerDao = new AirplayServerDao(identityScope, this);

        registerDao(AirplayServer.class, airplayServerDao);
    }

    public void clearIdentityScope() {
        // Drops cached entities, so later queries build fresh objects from the rows.
        identityScope.clearIdentityScope();
    }

    public AirplayServerDao getAirplayServerDao() {
        return airplayServerDao;
    }

}
