// Loaded by ServerConfig.init into the server engine, after the config.
var ServerConfig = Java.type('com.alretia.server.ServerConfig');

for (var appName in riasServerConfig.appPackage) {
    ServerConfig.setApp(appName, riasServerConfig.appPackage[appName]);
}

// The pooled engines' action service. Its `this` holds what ActEngine.run sets for the request:
// actionCache, apps, appName, defaultDbName and dbs.
ServerConfig.setService('actService', function (request, response) {
    var path = ServerConfig.getString('appRoot') + '/' + this.appName + '/serverApp/act' + request.getPathInfo() + '.js';
    var handler = this.actionCache.get(path);
    if (!handler) {
        handler = Java.type('com.alretia.util.JSUtil').run(path, null);
        this.actionCache.put(path, handler);
    }
    var method = request.getMethod(), override = request.getParameter('_method');
    if (method == 'POST' && (override == 'PUT' || override == 'DELETE')) method = override;
    return handler(method, request, response, this.dbs ? this.dbs[this.defaultDbName] : undefined);
});
