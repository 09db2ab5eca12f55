(function (rias) {
    return function (method, request, response, db) {
        throw new Error('failing on purpose');
    };
})
