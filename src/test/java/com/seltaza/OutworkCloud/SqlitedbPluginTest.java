/*
 * Tests SqlitedbPlugin's createOrAlter, execSql and querySql against the page database, cloud.db.
 * One test swaps CloudDbManager's open helper by reflection for one whose database records every
 * cursor it makes. That lets the test check that the plugin closes each cursor. Queries return a
 * JSON array of row objects whose values are strings, including the _id column.
 */
package com.seltaza.OutworkCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.nortalor.db.CloudDbManager;
import com.nortalor.db.CloudSqliteOpenHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SqlitedbPluginTest {

    /**
     * Wraps one options object in the argument array the plugin reads.
     */
    private static String opts(String json) {
        return "[" + json + "]";
    }

    /** Opens the page's database with a factory that keeps every cursor it makes. */
    private static List<Cursor> keepCursors() throws Exception {
        final List<Cursor> cursors = new ArrayList<>();
        final String path = RuntimeEnvironment.getApplication().getDatabasePath("cloud.db").getPath();
        CloudSqliteOpenHelper helper = new CloudSqliteOpenHelper(RuntimeEnvironment.getApplication()) {
            @Override
            public SQLiteDatabase getWritableDatabase() {
                // Opens the same cloud.db file through a cursor factory that records each cursor.
                // CREATE_IF_NECESSARY creates the file if it is missing.
                return SQLiteDatabase.openDatabase(path, (db, driver, table, query) -> {
                    Cursor c = new SQLiteCursor(driver, table, query);
                    cursors.add(c);
                    return c;
                }, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
            }
        };
        // The helper is installed after App.start and before the first plugin call.
        Field f = CloudDbManager.class.getDeclaredField("dbOpenHelper");
        f.setAccessible(true);
        f.set(CloudDbManager.getInstance(), helper);
        return cursors;
    }

    @Test
    public void createInsertQuery() throws Exception {
        App app = App.start();
        List<Cursor> cursors = keepCursors();
        assertTrue(app.call("SqlitedbPlugin", "createOrAlter", opts("{\"tableName\":\"visit\",\"params\":\"name,addr\"}")).ok);
        assertTrue(app.call("SqlitedbPlugin", "execSql", opts("{\"sqlStr\":\"insert into visit(name,addr) values('Li','Road 1')\"}")).ok);
        App.Result r = app.call("SqlitedbPlugin", "querySql", opts("{\"sqlStr\":\"select * from visit\"}"));
        assertTrue(r.ok);
        JSONArray rows = new JSONArray(r.payload);
        assertEquals(1, rows.length());
        // Besides the given columns, the table has an _id column, and the first row inserted gets
        // 1.
        assertEquals("1", rows.getJSONObject(0).getString("_id"));
        assertEquals("Li", rows.getJSONObject(0).getString("name"));
        assertEquals("Road 1", rows.getJSONObject(0).getString("addr"));
        // An empty list would let the closed-cursor loop pass without checking anything.
        assertFalse(cursors.isEmpty());
        for (Cursor c : cursors) {
            assertTrue(c.isClosed());
        }
    }

    @Test
    public void alterAddsOnlyMissingColumns() throws Exception {
        App app = App.start();
        app.call("SqlitedbPlugin", "createOrAlter", opts("{\"tableName\":\"t\",\"params\":\"a\"}"));
        app.call("SqlitedbPlugin", "execSql", opts("{\"sqlStr\":\"insert into t(a) values('x')\"}"));
        // Running createOrAlter on an existing table adds only the missing b, and a keeps its
        // data.
        assertTrue(app.call("SqlitedbPlugin", "createOrAlter", opts("{\"tableName\":\"t\",\"params\":\"a,b\"}")).ok);
        assertTrue(app.call("SqlitedbPlugin", "execSql", opts("{\"sqlStr\":\"update t set b='y'\"}")).ok);
        JSONObject row = new JSONArray(app.call("SqlitedbPlugin", "querySql", opts("{\"sqlStr\":\"select * from t\"}")).payload).getJSONObject(0);
        assertEquals("x", row.getString("a"));
        assertEquals("y", row.getString("b"));
        // Three keys (_id, a and b) show that no column was added twice.
        assertEquals(3, row.length());
        // No matching rows gives the string [] rather than an error.
        assertEquals("[]", app.call("SqlitedbPlugin", "querySql", opts("{\"sqlStr\":\"select * from t where a='none'\"}")).payload);
    }

    @Test
    public void errorBranches() throws Exception {
        App app = App.start();
        App.Result r = app.call("SqlitedbPlugin", "execSql", "[]");
        assertFalse(r.ok);
        assertEquals("执行内容为空", r.payload);
        // An empty params string is rejected with its own message.
        assertEquals("字段为空", app.call("SqlitedbPlugin", "createOrAlter", opts("{\"tableName\":\"t\",\"params\":\"\"}")).payload);
        r = app.call("SqlitedbPlugin", "execSql", opts("{}"));
        assertFalse(r.ok);
        // A missing sqlStr is reported with the key name in the error.
        assertTrue(r.payload, r.payload.contains("sqlStr"));
        r = app.call("SqlitedbPlugin", "execSql", opts("{\"sqlStr\":\"insert into nowhere values(1)\"}"));
        assertFalse(r.ok);
        assertTrue(r.payload, r.payload.contains("no such table"));
        r = app.call("SqlitedbPlugin", "querySql", opts("{\"sqlStr\":\"select * from nowhere\"}"));
        assertFalse(r.ok);
        // querySql errors start with "error", while the execSql error above carries the SQLite
        // message.
        assertTrue(r.payload, r.payload.startsWith("error"));
    }
}
