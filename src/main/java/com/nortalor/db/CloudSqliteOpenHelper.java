package com.nortalor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The page's own database. It starts empty: the page creates its tables through SqlitedbPlugin.
 */
public class CloudSqliteOpenHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "cloud.db";
    private static final int DB_VERSION = 1;

    public CloudSqliteOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
