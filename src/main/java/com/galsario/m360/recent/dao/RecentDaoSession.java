package com.galsario.m360.recent.dao;

import Q2.d_2;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

public class RecentDaoSession extends AbstractDaoSession {

    private final DaoConfig identityScope;

    private final AirplayServerDao airplayServerDao;

    public RecentDaoSession(Database db, d_2 type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // The config is cloned so that setting this session's identity scope does not change the
        // master's shared config. If AirplayServerDao is not registered, this throws
        // NullPointerException.
        identityScope = daoConfigMap.get(AirplayServerDao.class).clone();
        identityScope.f(type);

        airplayServerDao = new AirplayServerDao(identityScope, this);

        registerDao(AirplayServer.class, airplayServerDao);
    }

    /**
     * RecentManager.clearCache calls this.
     */
    public void clearIdentityScope() {
        identityScope.b();
    }

    public AirplayServerDao getAirplayServerDao() {
        return airplayServerDao;
    }

}
