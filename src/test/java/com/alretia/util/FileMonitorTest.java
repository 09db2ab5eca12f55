/*
 * Starts the test server, writes an action script, checks its reply, rewrites the script, and
 * polls until the server answers with the rewritten code.
 */
package com.alretia.util;

import static org.junit.Assert.*;

import com.alretia.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

/** An action edited while the server runs answers with its new code. */
public class FileMonitorTest {

    @Test
    public void editedActionIsReloaded() throws Exception {
        TestServer.start();
        // The copy in target/server, not the checkout's.
        Path action = Paths.get("testApps/testApp/serverApp/act/actReload.js");
        // The %d is filled with a version number so each reply shows which script ran.
        String source = "(function (rias) { return function () { return {version: %d}; }; })";
        Files.writeString(action, String.format(source, 1));
        assertEquals("200 {\"version\":1}", TestServer.http("GET", "act/actReload"));
        Files.writeString(action, String.format(source, 2));
        String answer = "";
        // Polls up to 100 times at 100 ms, about ten seconds, stopping once the reply contains
        // "2".
        for (int i = 0; i < 100 && !answer.contains("2"); i++) {
            Thread.sleep(100);
            answer = TestServer.http("GET", "act/actReload");
        }
        assertEquals("200 {\"version\":2}", answer);
    }
}
