/*
 * Checks an action's formatted messages over HTTP, and that the app's I18n instance is the one
 * stored on its web app context.
 */
package com.alretia.server;

import static org.junit.Assert.*;

import com.alretia.TestServer;

import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

/** Each app's messages, formatted from an action. */
public class I18nTest {

    @Test
    public void actionFormatsMessagesAndAnUnknownKeyGivesTheKey() throws Exception {
        TestServer.start();
        // A missing key comes back as the key itself, no.such.
        assertEquals("200 {\"text\":\"a and b\",\"deep\":\"nested\",\"unknown\":\"no.such\"}", TestServer.http("GET", "act/actMessage"));
        assertSame(I18n.init("testApp", false), ((WebAppContext) ServerConfig.getAppConfig("testApp").get("webAppContext")).getAttribute("i18n"));
    }
}
