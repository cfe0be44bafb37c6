package com.seltaza.OutworkCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SqlitedbPluginTest {

    private static String opts(String json) {
        return "[" + json + "]";
    }

    @Test
    public void createInsertQuery() throws Exception {
        App app = App.start();
        assertTrue(app.call("SqlitedbPlugin", "createOrAlter", opts("{\"tableName\":\"visit\",\"params\":\"name,addr\"}")).ok);
        assertTrue(app.call("SqlitedbPlugin", "execSql", opts("{\"sqlStr\":\"insert into visit(name,addr) values('Li','Road 1')\"}")).ok);
        App.Result r = app.call("SqlitedbPlugin", "querySql", opts("{\"sqlStr\":\"select * from visit\"}"));
        assertTrue(r.ok);
        JSONArray rows = new JSONArray(r.payload);
        assertEquals(1, rows.length());
        assertEquals("1", rows.getJSONObject(0).getString("_id"));
        assertEquals("Li", rows.getJSONObject(0).getString("name"));
        assertEquals("Road 1", rows.getJSONObject(0).getString("addr"));
    }

    @Test
    public void alterAddsOnlyMissingColumns() throws Exception {
        App app = App.start();
        app.call("SqlitedbPlugin", "createOrAlter", opts("{\"tableName\":\"t\",\"params\":\"a\"}"));
        app.call("SqlitedbPlugin", "execSql", opts("{\"sqlStr\":\"insert into t(a) values('x')\"}"));
        assertTrue(app.call("SqlitedbPlugin", "createOrAlter", opts("{\"tableName\":\"t\",\"params\":\"a,b\"}")).ok);
        assertTrue(app.call("SqlitedbPlugin", "execSql", opts("{\"sqlStr\":\"update t set b='y'\"}")).ok);
        JSONObject row = new JSONArray(app.call("SqlitedbPlugin", "querySql", opts("{\"sqlStr\":\"select * from t\"}")).payload).getJSONObject(0);
        assertEquals("x", row.getString("a"));
        assertEquals("y", row.getString("b"));
        assertEquals(3, row.length());
        assertEquals("[]", app.call("SqlitedbPlugin", "querySql", opts("{\"sqlStr\":\"select * from t where a='none'\"}")).payload);
    }

    @Test
    public void errorBranches() throws Exception {
        App app = App.start();
        App.Result r = app.call("SqlitedbPlugin", "execSql", "[]");
        assertFalse(r.ok);
        assertEquals("执行内容为空", r.payload);
        assertEquals("字段为空", app.call("SqlitedbPlugin", "createOrAlter", opts("{\"tableName\":\"t\",\"params\":\"\"}")).payload);
        r = app.call("SqlitedbPlugin", "execSql", opts("{}"));
        assertFalse(r.ok);
        assertTrue(r.payload, r.payload.contains("sqlStr"));
        r = app.call("SqlitedbPlugin", "execSql", opts("{\"sqlStr\":\"insert into nowhere values(1)\"}"));
        assertFalse(r.ok);
        assertTrue(r.payload, r.payload.contains("no such table"));
        r = app.call("SqlitedbPlugin", "querySql", opts("{\"sqlStr\":\"select * from nowhere\"}"));
        assertFalse(r.ok);
        assertTrue(r.payload, r.payload.startsWith("error"));
    }
}
