/*
 * greenDAO session that wires two DAOs, one for TempCacheDaoModel and one for CacheDaoModel, over
 * a shared Database. The constructor clones each DAO's config from the supplied map, gives each
 * clone its own identity scope of the requested type, builds the DAO on that config and registers
 * it under its entity class, so session lookups by entity resolve to these instances. clear()
 * empties both scopes.
 */
package com.nortalor.greendao.gen;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig tempCacheDaoModelDaoConfig;
    private final DaoConfig cacheDaoModelDaoConfig;

    private final TempCacheDaoModelDao tempCacheDaoModelDao;
    private final CacheDaoModelDao cacheDaoModelDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>,
            DaoConfig>daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope apart from the template config in the map. A
        // map without this key yields null, and the clone call then throws a NullPointerException.
        tempCacheDaoModelDaoConfig = daoConfigMap.get(TempCacheDaoModelDao.class).clone();
        tempCacheDaoModelDaoConfig.initIdentityScope(type);

        cacheDaoModelDaoConfig = daoConfigMap.get(CacheDaoModelDao.class).clone();
        cacheDaoModelDaoConfig.initIdentityScope(type);

        tempCacheDaoModelDao = new TempCacheDaoModelDao(tempCacheDaoModelDaoConfig, this);
        cacheDaoModelDao = new CacheDaoModelDao(cacheDaoModelDaoConfig, this);

        registerDao(TempCacheDaoModel.class, tempCacheDaoModelDao);
        registerDao(CacheDaoModel.class, cacheDaoModelDao);
    }
    
    /**
     * Drops only the entity instances cached in the identity scopes; rows in the database are left
     * as they are.
     */
    public void clear() {
        tempCacheDaoModelDaoConfig.clearIdentityScope();
        cacheDaoModelDaoConfig.clearIdentityScope();
    }

    public TempCacheDaoModelDao getTempCacheDaoModelDao() {
        return tempCacheDaoModelDao;
    }

    public CacheDaoModelDao getCacheDaoModelDao() {
        return cacheDaoModelDao;
    }

}
