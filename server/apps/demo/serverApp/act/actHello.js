// GET /demo/act/actHello?name=you answers {"method":"GET","text":"Hello, you!"}
(function (rias) {
    var I18n = Java.type('com.alretia.server.I18n');
    return function (method, request, response, db) {
        return { method: method, text: I18n.format(request, 'hello', request.getParameter('name') || 'world') };
    };
})
