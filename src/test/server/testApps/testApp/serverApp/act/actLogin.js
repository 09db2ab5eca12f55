// Logs the user of parameter user in on a new session, as a login script does.
(function (rias) {
    var UserInfo = Java.type('com.alretia.server.UserInfo');
    return function (method, request, response, db) {
        var session = request.getSession(true);
        session.setAttribute('session.user', request.getParameter('user'));
        session.setAttribute('session.userName', 'name-' + request.getParameter('user'));
        session.setAttribute('session.userIp', request.getRemoteAddr());
        var info = new UserInfo();
        info.setSession(session);
        session.setAttribute('userInfo', info);
        return { session: session.getId() };
    };
})
