/*
 * Maps TempCacheDaoModel to the one-column table TEMP_CACHE_DAO_MODEL for greenDAO. The static
 * methods create and drop the table, bindValues writes an entity's id, and readEntity reads it
 * back. The id is both the only column and the key, so a row carries nothing but its number, which
 * SQLite assigns on insert and the DAO copies back into the entity.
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
 * DAO for table "TEMP_CACHE_DAO_MODEL".
 */
public class TempCacheDaoModelDao extends AbstractDao<TempCacheDaoModel, Long> {

    public static final String TABLENAME = "TEMP_CACHE_DAO_MODEL";

    /**
     * Properties of entity TempCacheDaoModel.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the _id column and the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
    }


    public TempCacheDaoModelDao(DaoConfig config) {
        super(config);
    }

    public TempCacheDaoModelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // With ifNotExists false, the statement fails if the table already exists.
        db.execSQL("CREATE TABLE " + constraint + "\"TEMP_CACHE_DAO_MODEL\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT );"); // 0: id
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TEMP_CACHE_DAO_MODEL\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TempCacheDaoModel entity) {
        // Statements are reused, so old bindings are cleared first; a null id stays unbound, and
        // insert then lets AUTOINCREMENT choose the next row id.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, TempCacheDaoModel entity) {
        // Does the same as the DatabaseStatement variant, for Android's own statement type; the
        // two must stay alike.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where the entity's columns start in the cursor row, and a NULL key becomes
        // null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public TempCacheDaoModel readEntity(Cursor cursor, int offset) {
        TempCacheDaoModel entity = new TempCacheDaoModel( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0) // id
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, TempCacheDaoModel entity, int offset) {
        // Overwrites the id of an entity greenDAO already holds, using the same NULL rule as the
        // constructor form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
     }

    @Override
    protected final Long updateKeyAfterInsert(TempCacheDaoModel entity, long rowId) {
        // Stores the row id SQLite gave the insert, so the entity now has a key for later updates
        // and deletes.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(TempCacheDaoModel entity) {
        // Null-safe: a missing entity yields null, the same as an unsaved one.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(TempCacheDaoModel entity) {
        // The entity must not be null; a null id means it has not been saved yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Rows may be updated after insert.
        return true;
    }

}
