// Run by the launcher after the config: loads the settings and starts the web server.
var ServerConfig = Java.type('com.alretia.server.ServerConfig');
var JettyServer = Java.type('com.alretia.server.JettyServer');

ServerConfig.init(riasServerConfig.configFile);
ServerConfig.set('portId', riasServerConfig.portId);
ServerConfig.set('serverId', riasServerConfig.serverId);
var webServer = new JettyServer(ServerConfig.getServerConfig('jettyConfig'), ServerConfig.getServerConfig('appPackage'));
ServerConfig.setWebServer(webServer);
webServer.start();
