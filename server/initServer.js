// Loaded by ServerConfig.init into the server engine, after the config.
var ServerConfig = Java.type('com.alretia.server.ServerConfig');

for (var appName in riasServerConfig.appPackage) {
    ServerConfig.setApp(appName, riasServerConfig.appPackage[appName]);
}
