/*
 * Relies on the shared test server to check what the launcher set up, how JettyServer checks its
 * port and apps, and how ServerConfig stores objects and JSON under dotted keys.
 */
package com.alretia.server;

import static com.alretia.TestServer.js;
import static org.junit.Assert.*;

import com.alretia.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/** The launcher starts the server, and the settings it loads. */
public class ServerStartTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    @Test
    public void launcherPassesIdsAndSkipsAFailedApp() throws Exception {
        // The launcher's -p 7 and -i 3 arguments end up as portId and serverId.
        assertEquals(7, ServerConfig.getInt("portId"));
        assertEquals(3, ServerConfig.getInt("serverId"));
        // A failing app is logged and skipped while the test app still serves.
        assertTrue(TestServer.logged("Start missingApp failed."));
        assertTrue(TestServer.http("GET", "page.html").startsWith("200"));
    }

    @Test
    public void jettyServerRefusesBadPortsAndNoApps() throws Exception {
        ScriptObjectMirror apps = ServerConfig.getServerConfig("appPackage");
        try {
            new JettyServer(js("({port: 80})"), apps);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().startsWith("Invalid port"));
        }
        try {
            new JettyServer(js("({port: 18182})"), js("({})"));
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("appPackage"));
        }
        try {
            // The test server already holds this port, so start fails here, while the two checks
            // above fail in the constructor.
            new JettyServer(js("({port: " + TestServer.PORT + "})"), apps).start();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("port: " + TestServer.PORT + " already in use!", e.getMessage());
        }
    }

    @Test
    public void serverConfigFlattensObjectsAndJson() throws Exception {
        ServerConfig.put(js("({a: {b: 1}})"), "flat");
        // A script object keeps each nested object as a mirror under its own key, as well as its
        // leaves.
        assertTrue(ServerConfig.get("flat.a") instanceof ScriptObjectMirror);
        assertEquals(1, ServerConfig.getInt("flat.a.b"));
        ServerConfig.put("{\"j\": {\"n\": 5}}", "json");
        assertEquals("5", ServerConfig.get("json.j.n"));
        // JSON text stores only the leaves, as strings, so the inner object's key has no value.
        assertNull(ServerConfig.get("json.j"));
        assertEquals("testApps", ServerConfig.getString("appRoot"));
    }
}
