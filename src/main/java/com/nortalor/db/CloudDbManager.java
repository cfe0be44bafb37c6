/*
 * Keeps one shared SQLite handle, opened through CloudSqliteOpenHelper with the application
 * context, and offers table creation or extension, drop, row delete, insert, update, raw SQL and a
 * query that returns rows as a JSON string. Each public operation calls openDB, fetches the
 * writable database again into the shared db field, does its work and then calls closeDB.
 * tableIsExist and existColumn use db without opening it, so they need a caller that has already
 * opened it, as createTableByNameAndParams does. Failures are caught and reported as a message
 * string, a false flag, or 0 or -1, never thrown.
 */
package com.nortalor.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortalor.base.BaseApplication;

/**
 * 数据库操作
 *
 */
public class CloudDbManager {

    /**
     * Created on the first getInstance call and reused after that, so every caller shares the same
     * helper and db field.
     */
    private static CloudDbManager dbManager;

    private CloudSqliteOpenHelper dbOpenHelper;
    private SQLiteDatabase db;

    public static CloudDbManager getInstance() {
        if (dbManager == null) {
            dbManager = new CloudDbManager();
        }
        return dbManager;
    }


    /**
     * 打开数据库
     */
    public void openDB() {
        Log.d("aaaa", "========openDB()==========");
        // The helper is built only once; later calls reuse it.
        if (dbOpenHelper == null) {
            dbOpenHelper = new CloudSqliteOpenHelper(BaseApplication.getInstance());
        }

        // db is assigned only while it is null, so after closeDB the field still holds the closed
        // handle and this branch is skipped.
        if (db == null && dbOpenHelper != null) {
            db = dbOpenHelper.getWritableDatabase();
        }
    }

    /**
     * 关闭数据库
     */
    public void closeDB() {
        // Only closes the handle; the field keeps the closed object, which is why each operation
        // fetches the database again after openDB.
        if (db != null) {
            db.close();
        }
    }


    /**
     * 创建表，接受表名和字段列表
     * （有先后顺序）
     */
    public String createTableByNameAndParams(String tableName, String[] columns) {
        // Null means success; any other value is an error message for the caller.
        String resultStr = null;
        if (columns == null || tableName == null) {
            Log.d("aaaa", "========columns==null || tableName==null===========");
            return "表名称为空";
        }

        openDB();
        // Fetching again here replaces a handle that an earlier closeDB left closed in the field.
        db = dbOpenHelper.getWritableDatabase();
        try {
            Log.d("aaaa", "========create table start=========");
            StringBuilder sb = new StringBuilder();
            //修改表结构
            if (tableIsExist(tableName)) {
                // For an existing table, each column that is missing is added as text, and columns
                // already present are skipped. For example, with columns {"a","b"} where "a"
                // exists, only "alter table t add column b text" runs.
                for (int i = 0; i < columns.length; i++) {
                    if (!existColumn(tableName, columns[i])) {
                        String tempStr = "alter table " + tableName + " add column " + columns[i] + " text ";
                        Log.d("aaaa", "==" + i + "===alter:" + tempStr);
                        db.execSQL(tempStr);
                    }
                }
            } else {
                //创建表结构
                sb.append("CREATE TABLE IF NOT EXISTS ")
                        .append(tableName.trim())
                        .append(" (_id Integer primary key autoincrement");
                // A new table gets an autoincrement _id followed by each column as text, in array
                // order. Table "t" with {"a","b"} gives "CREATE TABLE IF NOT EXISTS t (_id Integer
                // primary key autoincrement,a text,b text);".
                for (int i = 0; i < columns.length; i++) {
                    sb.append(",")
                            .append(columns[i] + " text");
                }
                sb.append(");");

                Log.d("aaaa", "====create_table:" + sb.toString());
                db.execSQL(sb.toString());
            }
        } catch (Exception e) {
            Log.d("aaaa", "=====create=table=======error====" + e.getMessage());
            resultStr = e.getMessage();
            e.printStackTrace();
        } finally {
            // Closing in finally releases the handle on both the success and the error path.
            closeDB();
        }
        return resultStr;
    }


    /**
     * 判断数据库中是否存在指定的表
     */
    public boolean tableIsExist(String tabName) {
        Cursor cursor = null;
        boolean flag = false;
        try {
            String sql = "select count(*) from sqlite_master where type='table' and name=?";
            // The name is bound as a parameter, and the query counts sqlite_master entries of type
            // 'table' with that name.
            cursor = db.rawQuery(sql, new String[]{tabName});
            if (cursor != null && cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    flag = true;
                }
                Log.d("aaaa", "==========count:" + count + "==============");
            }
        } catch (Exception e) {
            Log.d("aaaa", "======tableIsExist=======error====" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Returning from finally gives false whenever the query throws, since flag is set to
            // true only after a count above zero.
            return flag;
        }
    }


    /**
     * 判断table中是否存在字段
     */
    public boolean existColumn(String tableName, String columnName) {
        Cursor cursor = null;
        boolean flag = false;
        try {
            // LIMIT 0 returns no rows, but the cursor still carries the column names, so
            // getColumnIndex can test for the column. A missing table throws here and leaves flag
            // false.
            String queryStr = "select * from " + tableName + " LIMIT 0";
            cursor = db.rawQuery(queryStr, null);
            if (cursor != null && cursor.getColumnIndex(columnName) != -1) {
                flag = true;
            } else {
                flag = false;
            }
            Log.d("aaaa", "=====existColumn=======" + flag);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("aaaa", "=====existColumn=====error==");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return flag;
    }

    /**
     * 删除表
     */
    public boolean dropTableByName(String tableName) {
        boolean dropFlag = false;

        if (TextUtils.isEmpty(tableName)) {
            return false;
        }
        openDB();
        db = dbOpenHelper.getWritableDatabase();

        try {
            // Because of "if exists", dropping a table that is not there still runs without error
            // and returns true.
            String dropStr = "drop table if exists " + tableName;
            db.execSQL(dropStr);
            dropFlag = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Not in a finally block, but every exception above is caught, so this line is still
        // reached.
        closeDB();
        return dropFlag;
    }

    /**
     * 删除表数据
     */
    public boolean cleanTableData(String tableName) {
        boolean deleteFlag = false;

        if (TextUtils.isEmpty(tableName)) {
            return false;
        }
        openDB();
        db = dbOpenHelper.getWritableDatabase();

        try {
            // Removes every row and keeps the table and its columns.
            String delStr = "delete from " + tableName;
            db.execSQL(delStr);
            deleteFlag = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        closeDB();
        return deleteFlag;
    }

    /**
     * 删除表数据
     */
    public int deleteDataByWhereSql(String tableName, String whereSql, String[] params) {
        int result = 0;

        if (TextUtils.isEmpty(tableName)) {
            return 0;
        }
        openDB();
        db = dbOpenHelper.getWritableDatabase();

        try {
            // Returns the number of rows removed. whereSql uses ? placeholders filled from params,
            // and a null whereSql deletes all rows.
            result = db.delete(tableName, whereSql, params);
        } catch (Exception e) {
            // -1, as db.insert answers a failure, so an error is not taken for no matching rows
            result = -1;
            e.printStackTrace();
        }

        closeDB();
        return result;
    }


    /**
     * 执行sql语句
     */
    public String execDBBySql(String sqlStr) {
        String resultStr = null;
        // Empty input returns null, the same value that signals success.
        if (TextUtils.isEmpty(sqlStr)) {
            return null;
        }
        openDB();
        db = dbOpenHelper.getWritableDatabase();

        try {
            db.execSQL(sqlStr);
        } catch (Exception e) {
            Log.d("aaaa", "======execDBBySql:" + e.getMessage());
            resultStr = e.getMessage();
            e.printStackTrace();
        }

        closeDB();
        return resultStr;
    }


    /**
     * 新增数据
     */
    public long insertDataBySql(String tabName, String nullColumnHack, ContentValues valuesMap) {
        // db.insert gives the new row id, or -1 when the insert fails. If it throws instead,
        // resultId stays 0.
        long resultId = 0;
        openDB();
        db = dbOpenHelper.getWritableDatabase();

        try {
            resultId = db.insert(tabName, nullColumnHack, valuesMap);
        } catch (Exception e) {
            Log.d("aaaa", "======insert:" + e.getMessage());
            e.printStackTrace();
        }

        closeDB();
        return resultId;
    }


    /**
     * 更新数据
     */
    public int updateDataBySql(String tabName, ContentValues valuesMap, String valueStr, String[] args) {
        int resultCount = 0;
        openDB();
        db = dbOpenHelper.getWritableDatabase();

        try {
            // valueStr is the WHERE clause, with ? placeholders bound from args. The result is the
            // number of rows changed.
            resultCount = db.update(tabName, valuesMap, valueStr, args);
        } catch (Exception e) {
            Log.d("aaaa", "======update:" + e.getMessage());
            // -1, as db.insert answers a failure, so an error is not taken for no matching rows
            resultCount = -1;
            e.printStackTrace();
        }

        closeDB();
        return resultCount;
    }


    /**
     * 查询数据
     */
    public String queryDataBySql(String sql) {
        String resultStr = null;
        openDB();
        db = dbOpenHelper.getWritableDatabase();

        Cursor cursor = null;
        try {
            // The SQL runs with no bind arguments, so values must already be written into the
            // string.
            cursor = db.rawQuery(sql, null);
            JSONArray resultJsonArr = new JSONArray();
            JSONObject resultJsonObj;
            // An empty result set still yields the string "[]".
            if (cursor != null && cursor.getCount() > 0) {
                int colNum = cursor.getColumnCount();
                while (cursor.moveToNext()) {
                    resultJsonObj = new JSONObject();
                    for (int i = 0; i < colNum; i++) {
                        String colName = cursor.getColumnName(i);
                        // Every column is read with getString, so numbers come back as strings.
                        // Columns that share a name overwrite one another: in "select a.id, b.id"
                        // the key "id" holds only the last value.
                        String colValue = cursor.getString(i);
                        resultJsonObj.put(colName, colValue);
                    }
                    resultJsonArr.add(resultJsonObj);
                }
            }
            Log.d("aaaa", "======queryDataBySql:" + resultJsonArr.toJSONString());
            resultStr = resultJsonArr.toJSONString();
        } catch (Exception e) {
            Log.d("aaaa", "======queryDataBySql=====error:" + e.getMessage());
            // The "error:" prefix lets callers tell a failure apart from a JSON array result.
            resultStr = "error:" + e.getMessage();
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        closeDB();
        return resultStr;
    }

}
