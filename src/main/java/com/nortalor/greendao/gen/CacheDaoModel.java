/*
 * The greenDAO entity for one cache row: a key, its string value, create and update times, and a
 * flag. CacheDaoModelDao maps it column by column. The id stays null until the row is inserted, at
 * which point the DAO writes the new row id back into the object.
 */
package com.nortalor.greendao.gen;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

import java.util.Date;

/**
 * Entity mapped to table "CACHE_DAO_MODEL": one cached value per key.
 */
@Entity
public class CacheDaoModel {

    /**
     * The autoincrement primary key, stored as _id; leaving it null on insert lets SQLite choose
     * the next row id.
     */
    @Id(autoincrement = true)
    private Long id;
    private String cacheKey;
    private String cacheValue;
    /**
     * Both times are stored as epoch milliseconds, and a null time is stored as NULL.
     */
    private Date createTime;
    private Date updateTime;
    /**
     * Primitive, so it is never null; its column is NOT NULL and holds 1 or 0.
     */
    private boolean isSaveFile;

    /**
     * The arguments follow the table's column order, the order in which readEntity passes the
     * cursor values.
     */
    public CacheDaoModel(Long id, String cacheKey, String cacheValue, Date createTime,
            Date updateTime, boolean isSaveFile) {
        this.id = id;
        this.cacheKey = cacheKey;
        this.cacheValue = cacheValue;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.isSaveFile = isSaveFile;
    }

    public CacheDaoModel() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCacheKey() {
        return this.cacheKey;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public String getCacheValue() {
        return this.cacheValue;
    }

    public void setCacheValue(String cacheValue) {
        this.cacheValue = cacheValue;
    }

    public Date getCreateTime() {
        return this.createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return this.updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public boolean getIsSaveFile() {
        return this.isSaveFile;
    }

    public void setIsSaveFile(boolean isSaveFile) {
        this.isSaveFile = isSaveFile;
    }
}
