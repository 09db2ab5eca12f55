(function (rias) {
    var I18n = Java.type('com.alretia.server.I18n');
    return function (method, request, response, db) {
        return { text: I18n.format(request, 'hello', 'a', 'b'), deep: I18n.format(request, 'deep.key'), unknown: I18n.format(request, 'no.such') };
    };
})
