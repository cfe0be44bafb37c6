/*
 * Maps CacheDaoModel objects to rows of CACHE_DAO_MODEL for greenDAO. The static methods create or
 * drop the table, bindValues writes an entity into a statement, and readEntity rebuilds it from a
 * cursor. The id is the key greenDAO uses to insert, update and cache entities. The six columns
 * keep one fixed order everywhere: the Properties ordinals, the CREATE TABLE statement, the bind
 * indexes (ordinal plus one) and the cursor offsets, so changing a column means changing all four
 * together. An existing database file only gets a changed table when DaoMaster.SCHEMA_VERSION
 * rises.
 */
package com.nortalor.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

/**
 * DAO for table "CACHE_DAO_MODEL".
 */
public class CacheDaoModelDao extends AbstractDao<CacheDaoModel, Long> {

    public static final String TABLENAME = "CACHE_DAO_MODEL";

    /**
     * Properties of entity CacheDaoModel.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the key: its column is named _id, and the true flag marks it as the primary
         * key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property CacheKey = new Property(1, String.class, "cacheKey", false, "CACHE_KEY");
        public final static Property CacheValue = new Property(2, String.class, "cacheValue", false, "CACHE_VALUE");
        public final static Property CreateTime = new Property(3, java.util.Date.class, "createTime", false, "CREATE_TIME");
        public final static Property UpdateTime = new Property(4, java.util.Date.class, "updateTime", false, "UPDATE_TIME");
        /**
         * The boolean is stored as an INTEGER, 1 for true and 0 for false.
         */
        public final static Property IsSaveFile = new Property(5, boolean.class, "isSaveFile", false, "IS_SAVE_FILE");
    }

    public CacheDaoModelDao(DaoConfig config) {
        super(config);
    }

    /**
     * This form ties the DAO to a DaoSession, which builds it from the DaoConfig that DaoMaster
     * registered.
     */
    public CacheDaoModelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false, CREATE TABLE fails if the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CACHE_DAO_MODEL\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"CACHE_KEY\" TEXT," + // 1: cacheKey
                "\"CACHE_VALUE\" TEXT," + // 2: cacheValue
                "\"CREATE_TIME\" INTEGER," + // 3: createTime
                "\"UPDATE_TIME\" INTEGER," + // 4: updateTime
                "\"IS_SAVE_FILE\" INTEGER NOT NULL );"); // 5: isSaveFile
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table fails.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CACHE_DAO_MODEL\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CacheDaoModel entity) {
        // greenDAO reuses compiled statements, so old bindings are cleared first. A null field is
        // then skipped and its parameter stays unbound, which SQLite reads as NULL, rather than
        // keeping the previous entity's value.
        stmt.clearBindings();

        // A null id leaves _id unbound, so on insert the AUTOINCREMENT column takes the next row
        // id.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String cacheKey = entity.getCacheKey();
        if (cacheKey != null) {
            stmt.bindString(2, cacheKey);
        }

        String cacheValue = entity.getCacheValue();
        if (cacheValue != null) {
            stmt.bindString(3, cacheValue);
        }

        // Dates are written as milliseconds since the epoch; for example, new Date(1000) is stored
        // as 1000.
        java.util.Date createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindLong(4, createTime.getTime());
        }

        java.util.Date updateTime = entity.getUpdateTime();
        if (updateTime != null) {
            stmt.bindLong(5, updateTime.getTime());
        }
        // Always bound, because the column is NOT NULL.
        stmt.bindLong(6, entity.getIsSaveFile() ? 1L: 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CacheDaoModel entity) {
        // Does the same binding as the DatabaseStatement variant, but for Android's own statement
        // type; the two must stay alike.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String cacheKey = entity.getCacheKey();
        if (cacheKey != null) {
            stmt.bindString(2, cacheKey);
        }

        String cacheValue = entity.getCacheValue();
        if (cacheValue != null) {
            stmt.bindString(3, cacheValue);
        }

        java.util.Date createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindLong(4, createTime.getTime());
        }

        java.util.Date updateTime = entity.getUpdateTime();
        if (updateTime != null) {
            stmt.bindLong(5, updateTime.getTime());
        }
        stmt.bindLong(6, entity.getIsSaveFile() ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row (0 for a plain query), and
        // the key is the first of them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public CacheDaoModel readEntity(Cursor cursor, int offset) {
        // Reads each column at offset plus its ordinal and turns NULL into null. With offset 0,
        // column 3 becomes createTime, rebuilt from its milliseconds; isSaveFile is true for any
        // nonzero value.
        CacheDaoModel entity = new CacheDaoModel( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // cacheKey
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // cacheValue
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // createTime
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // updateTime
            cursor.getShort(offset + 5) != 0 // isSaveFile
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, CacheDaoModel entity, int offset) {
        // Fills an entity greenDAO already holds, in place, using the same column rules as the
        // constructor form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCacheKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCacheValue(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCreateTime(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setUpdateTime(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setIsSaveFile(cursor.getShort(offset + 5) != 0);
     }

    @Override
    protected final Long updateKeyAfterInsert(CacheDaoModel entity, long rowId) {
        // Writes the row id SQLite gave the insert into the entity, so a later update or delete
        // finds its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(CacheDaoModel entity) {
        // Null-safe: a missing entity yields null, the same as an unsaved one.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(CacheDaoModel entity) {
        // Tells greenDAO whether the entity already has a row. The entity must not be null, since
        // it is dereferenced here.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Rows may be changed after insert, so update() is allowed for this entity.
        return true;
    }

}
