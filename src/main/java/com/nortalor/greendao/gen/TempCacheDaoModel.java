/*
 * A greenDAO entity with only an autoincrement id, which stays null until the row is inserted;
 * TempCacheDaoModelDao maps it to TEMP_CACHE_DAO_MODEL.
 */
package com.nortalor.greendao.gen;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * Entity mapped to table "TEMP_CACHE_DAO_MODEL".
 */
@Entity
public class TempCacheDaoModel {

    @Id(autoincrement = true)
    private Long id;

    public TempCacheDaoModel(Long id) {
        this.id = id;
    }

    public TempCacheDaoModel() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
