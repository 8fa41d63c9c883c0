/*
 * Holds one AirplayServerDao per session, built from a private copy of the master's configuration
 * so that each session has its own identity scope. clear empties that cache, so later reads go
 * back to the database.
 */
package com.galsario.m360.recent.dao.v1;

import org.greenrobot.greendao.identityscope.IdentityScopeType;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig daoConfig;
    private final AirplayServerDao airplayServerDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope separate from other sessions created by the
        // same DaoMaster.
        daoConfig = daoConfigMap.get(AirplayServerDao.class).clone();
        daoConfig.initIdentityScope(type);

        airplayServerDao = new AirplayServerDao(daoConfig, this);

        registerDao(AirplayServer.class, airplayServerDao);
    }
    
    public void clear() {
        daoConfig.clearIdentityScope();
    }

    public AirplayServerDao getAirplayServerDao() {
        return airplayServerDao;
    }

}
