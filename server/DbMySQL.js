// Evaluated before every action: the db handed to handlers. ActServlet sets dbConnName and dbConnConfig on it.
({
    // A DbQueryBase on this db for the request; args are what its getString reads. Call destroy() when done.
    open: function (request, response, args) {
        var DbQueryBase = Java.type('com.alretia.server.DbQueryBase');
        return new DbQueryBase(request, response, this.dbConnName, args || {});
    }
})
