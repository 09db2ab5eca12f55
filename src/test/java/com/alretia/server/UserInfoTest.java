/*
 * Logs the same user in twice over HTTP and checks through Session.sessionList that only the newer
 * session stays bound to that user.
 */
package com.alretia.server;

import static org.junit.Assert.*;

import com.alretia.TestServer;

import javax.servlet.http.HttpSession;

import org.junit.Test;

/** One session per user. */
public class UserInfoTest {

    @Test
    public void secondLoginEndsTheFirstSessionAndUnbindingRemovesTheUser() throws Exception {
        TestServer.start();
        TestServer.http("GET", "act/actLogin?user=u1");
        HttpSession first = Session.sessionList.get("u1");
        String second = TestServer.http("GET", "act/actLogin?user=u1");
        HttpSession current = Session.sessionList.get("u1");
        assertTrue(second.contains(current.getId()));
        try {
            // An invalidated HttpSession throws IllegalStateException from getAttribute.
            first.getAttribute("session.user");
            fail("the first session is still valid");
        } catch (IllegalStateException e) {
            // invalidated
        }
        assertTrue(TestServer.logged("name-u1@127.0.0.1:login"));
        assertTrue(TestServer.logged("name-u1@127.0.0.1:logout"));
        // Removing the attribute unbinds the user's info, which drops the map entry.
        current.removeAttribute("userInfo");
        assertNull(Session.sessionList.get("u1"));
    }
}
