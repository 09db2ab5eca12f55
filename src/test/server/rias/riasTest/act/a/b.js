(function (rias) {
    return function (method, request, response, db) {
        return { module: 'riasTest', method: method };
    };
})
