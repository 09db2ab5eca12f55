/*
 * Sends real HTTP requests to the shared test server and checks status and body for JSON actions,
 * errors and a static file.
 */
package com.alretia.server;

import static com.alretia.TestServer.http;
import static org.junit.Assert.*;

import com.alretia.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/** Actions, shared module actions and static pages. */
public class ActServletTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    @Test
    public void handlerGetsTheMethodAndAnswersJson() throws Exception {
        assertEquals("200 {\"method\":\"GET\",\"list\":[1,\"two\"]}", http("GET", "act/actEcho"));
        assertTrue(http("POST", "act/actEcho").contains("\"POST\""));
        // A _method parameter on a POST replaces the method the handler sees, e.g. PUT or DELETE.
        assertTrue(http("POST", "act/actEcho?_method=PUT").contains("\"PUT\""));
        assertTrue(http("POST", "act/actEcho?_method=DELETE").contains("\"DELETE\""));
        assertTrue(http("DELETE", "act/actEcho").contains("\"DELETE\""));
    }

    @Test
    public void missingThrowingAndEscapingActions() throws Exception {
        // An unknown action answers 404 and a throwing one a fixed 500 text.
        assertTrue(http("GET", "act/actNone").startsWith("404"));
        assertEquals("500 Action failed.\n", http("GET", "act/actFail"));
        // serverApp/outside.js exists; %2E%2E reaches the servlet as "..".
        assertTrue(http("GET", "act/actEcho/%2E%2E/%2E%2E/outside").startsWith("404"));
    }

    @Test
    public void riasModuleAction() throws Exception {
        // Extra path segments after the module name still reach the module's action.
        assertEquals("200 {\"module\":\"riasTest\",\"method\":\"GET\"}", http("GET", "act/riasTest/a/b"));
    }

    @Test
    public void staticPage() throws Exception {
        // Files outside act/ are served as they are.
        assertEquals("200 <p>test page</p>\n", http("GET", "page.html"));
    }
}
