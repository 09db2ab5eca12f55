// Server settings: loaded by the launcher, then again by ServerConfig.init, which flattens them.
var riasServerConfig = {
    debugLevel: 'INFO',
    // ActServlet reads appRoot, JettyServer and FileMonitor read contextRoot: the same folder.
    appRoot: 'apps',
    alretia: { session: { loginLog: true } },
    jettyConfig: { port: 8081, contextRoot: 'apps', minThreads: 10, maxThreads: 50 },
    appPackage: {
        demo: {
            defaultDbName: 'main',
            dbConfig: {
                main: { url: 'jdbc:mariadb://127.0.0.1:3306/alretia', user: 'alretia', password: 'alretia' }
            }
        }
    }
};
