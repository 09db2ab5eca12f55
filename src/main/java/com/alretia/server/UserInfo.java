/*
 * Keeps at most one live session per user id in Session.sessionList. setSession must run before
 * this object is bound to a session, so that valueBound has the user id. Binding invalidates any
 * other session registered for that user, and unbinding removes the user's entry.
 */
package com.alretia.server;

import com.alretia.util.SysUtil;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class UserInfo implements HttpSessionBindingListener {
    private HttpSession session;
    private String ip;
    private String userId;
    private String userName;

    private boolean log() {
        try {
            // Any error while reading the flag counts as logging off.
            return ServerConfig.getBoolean("alretia.session.loginLog");
        } catch (Throwable e) {
            return false;
        }
    }
    
    public void setSession(HttpSession sess) {
        session = sess;
        ip = (String)session.getAttribute("session.userIp");
        userId = (String)session.getAttribute("session.user");
        userName = (String)session.getAttribute("session.userName");
    }

    @Override 
    public void valueBound(HttpSessionBindingEvent event) {
        if (log()) SysUtil.log(1, "UserInfo", SysUtil.concat(userName, "@", ip, ":login"));

        HttpSession sess = Session.sessionList.get(userId);

        if (sess != null && sess != session) {
            // Runs before the put: if the old session holds a UserInfo, invalidating it removes
            // this user's entry, so the put must come afterwards.
            sess.invalidate();
        }

        Session.sessionList.put(userId, session);
    }

    @Override 
    public void valueUnbound(HttpSessionBindingEvent event) {
        if (log()) SysUtil.log(1, "UserInfo", SysUtil.concat(userName, "@", ip, ":logout"));

        Session.sessionList.remove(userId);
    }

}
