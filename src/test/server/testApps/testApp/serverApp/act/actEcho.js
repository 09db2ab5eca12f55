(function (rias) {
    return function (method, request, response, db) {
        return { method: method, list: [1, 'two'] };
    };
})
