/*
 * Calls Server's static store directly, without the test server, checking how init, put and set
 * flatten input to dotted keys and how the typed getters fall back. The store is static and shared
 * by all three tests.
 */
package com.alretia.server;

import static com.alretia.TestServer.js;
import static org.junit.Assert.*;

import com.alretia.util.SysUtil;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;

import org.junit.Test;

/** Server, the older settings store, flattens its inputs to dotted keys. */
public class ServerTest {

    @Test
    public void initFlattensAScriptObjectAndSetsTheDebugLevel() throws Exception {
        // Removes any earlier debugLevel, so init with an empty object must yield level 3.
        Server.getMap().remove("debugLevel");
        Server.init(js("({})"));
        assertEquals(3, SysUtil.debugLevel);
        Server.init(js("({debugLevel: 'INFO', db: {port: 3306, names: {main: 'm'}}, on: true})"));
        // The name INFO maps to level 1, as in SysUtil's numbering.
        assertEquals(1, SysUtil.debugLevel);
        assertEquals(3306, Server.getInt("db.port"));
        assertEquals("m", Server.getString("db.names.main"));
        // Nested objects are flattened to their leaves; the parent key itself has no value.
        assertNull(Server.getString("db"));
        assertTrue(Server.getBool("on"));
    }

    @Test
    public void putFromJsonTextMapAndVarDataTree() throws Exception {
        Server.put("{\"a\": {\"b\": 2.5, \"none\": {}}}", "json");
        assertEquals(2.5, Server.getDouble("json.a.b"), 0);
        HashMap<String, String> map = new HashMap<>();
        map.put("k", "v");
        // The prefix is used as given, trailing dot included.
        Server.put(map, "map.");
        assertEquals("v", Server.getString("map.k"));
        HashMap<String, VarData> tree = new HashMap<>();
        tree.put("1", var(null, "root", ""));
        tree.put("2", var("1", "mid", ""));
        tree.put("3", var("2", "leaf", "x"));
        // Each entry's parentId links it to its parent, so the names join into the path
        // root.mid.leaf.
        Server.put(tree);
        assertEquals("x", Server.getString("root.mid.leaf"));
    }

    private static VarData var(String parentId, String name, String value) {
        VarData d = new VarData();
        d.parentId = parentId;
        d.name = name;
        d.value = value;
        return d;
    }

    @Test
    public void typedGettersTakeTheirDefaultsAndDatesRoundTrip() throws Exception {
        Server.set("empty", (String) null);
        // A key set to null takes the caller's default.
        assertEquals(4, Server.getInt("empty", 4));
        assertEquals(5L, Server.getLong("none", 5L));
        assertEquals(1.5f, Server.getFloat("none", 1.5f), 0);
        assertEquals("d", Server.getString("empty", "d"));
        Server.set("text", "maybe");
        // Text that is not a boolean falls back to the default true.
        assertTrue(Server.getBool("text", true));
        assertNull(Server.getDate("none"));
        assertEquals(Timestamp.valueOf("2024-01-02 03:04:05"), Server.getDate("none", "2024-01-02 03:04:05"));
        Date now = new Date();
        Server.set("when", now);
        assertEquals(now.getTime(), Server.getDate("when").getTime());
    }
}
