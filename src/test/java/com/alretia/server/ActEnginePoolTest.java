/*
 * Borrows an action engine from ServerConfig twice around one closeActEngine, running the actEcho
 * action each time against one shared handler cache.
 */
package com.alretia.server;

import static org.junit.Assert.*;

import com.alretia.TestServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/** The pooled action engine runs the actService. */
public class ActEnginePoolTest {

    @Test
    public void borrowRunReturnAndAgainWithTheCachedHandler() throws Exception {
        TestServer.start();
        ConcurrentHashMap<String, ScriptObjectMirror> actionCache = new ConcurrentHashMap<>();
        HttpServletRequest request = TestServer.request("/actEcho", Map.of(), null);
        ActEngine first = ServerConfig.getActEngine();
        // The response is null since only the returned object is checked; the run puts the
        // action's handler into actionCache.
        Object result = first.run(request, null, "testApp", ServerConfig.getAppConfig("testApp"), actionCache);
        assertEquals("GET", ((ScriptObjectMirror) result).get("method"));
        ServerConfig.closeActEngine(first);
        // Kept to compare after the second run.
        ScriptObjectMirror handler = actionCache.values().iterator().next();

        // The engine went back valid, so the pool hands out the same one.
        ActEngine second = ServerConfig.getActEngine();
        assertEquals(first.getId(), second.getId());
        result = second.run(request, null, "testApp", ServerConfig.getAppConfig("testApp"), actionCache);
        assertEquals("GET", ((ScriptObjectMirror) result).get("method"));
        ServerConfig.closeActEngine(second);
        // The second run reused the cached handler instead of adding another.
        assertSame(handler, actionCache.values().iterator().next());
        assertEquals(1, actionCache.size());
    }
}
