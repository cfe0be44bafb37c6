/*
 * A single shared access point to the CACHE_DAO_MODEL table. The first getInstance call opens the
 * database file and a greenDAO session. The three calls then look up, insert or update rows,
 * catching and logging any exception instead of throwing it. The file is opened through
 * DevOpenHelper, so a rise in schema version drops the cached rows.
 */
package com.nortalor.greendao.utils;

import android.util.Log;

import com.nortalor.base.BaseApplication;
import com.nortalor.greendao.gen.CacheDaoModel;
import com.nortalor.greendao.gen.CacheDaoModelDao;
import com.nortalor.greendao.gen.DaoMaster;
import com.nortalor.greendao.gen.DaoSession;

import java.util.List;

/**
 * The key/value cache table (CACHE_DAO_MODEL) through greenDAO. Each call answers a DaoRespModel;
 * a query that finds no row succeeds with a null result.
 */
public class CacheDao {

    private static final String TAG = "CacheDao";
    private static final String DB_NAME = "cache-db";
    private static CacheDao instance;

    private final CacheDaoModelDao dao;

    /**
     * Needs BaseApplication.onCreate to have run first, since the context comes from
     * getInstance().
     */
    private CacheDao() {
        DaoSession session = new DaoMaster(
                new DaoMaster.DevOpenHelper(BaseApplication.getInstance(), DB_NAME).getWritableDb()).newSession();
        dao = session.getCacheDaoModelDao();
    }

    public static synchronized CacheDao getInstance() {
        if (instance == null) {
            instance = new CacheDao();
        }
        return instance;
    }

    public DaoRespModel<CacheDaoModel> queryByKey(String key) {
        try {
            // Reads only the first matching row; if one key has several rows, which one comes back
            // is not fixed, since no order is given.
            List<CacheDaoModel> rows = dao.queryBuilder()
                    .where(CacheDaoModelDao.Properties.CacheKey.eq(key)).limit(1).list();
            return new DaoRespModel<>(true, rows.isEmpty() ? null : rows.get(0), null);
        } catch (Exception e) {
            Log.e(TAG, "queryByKey " + key, e);
            return new DaoRespModel<>(false, null, e.getMessage());
        }
    }

    public DaoRespModel<CacheDaoModel> put(CacheDaoModel model) {
        try {
            // insert does not check for an existing cacheKey, so keeping one row per key is up to
            // the caller. On success, greenDAO writes the new id into the model.
            dao.insert(model);
            return new DaoRespModel<>(true, model, null);
        } catch (Exception e) {
            Log.e(TAG, "put", e);
            return new DaoRespModel<>(false, model, e.getMessage());
        }
    }

    public DaoRespModel<CacheDaoModel> update(CacheDaoModel model) {
        try {
            // update finds the row by id, so the model needs the id that queryByKey or put gave
            // it.
            dao.update(model);
            return new DaoRespModel<>(true, model, null);
        } catch (Exception e) {
            Log.e(TAG, "update", e);
            return new DaoRespModel<>(false, model, e.getMessage());
        }
    }
}
