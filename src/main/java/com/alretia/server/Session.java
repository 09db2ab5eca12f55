package com.alretia.server;

import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

/**
 * The session of each logged-in user, by userId; UserInfo keeps it to one session per user.
 */
public class Session {
    /**
     * A ConcurrentHashMap, so threads can put and remove entries without outside locking.
     */
    public static final ConcurrentHashMap<String, HttpSession> sessionList = new ConcurrentHashMap<>();
}
