// The tests' config: the launcher runs with -c testConfig.js in a copy of the server folder.
var riasServerConfig = {
    debugLevel: 'INFO',
    appRoot: 'testApps',
    alretia: { session: { loginLog: true } },
    jettyConfig: { port: 18181, contextRoot: 'testApps', minThreads: 4, maxThreads: 16 },
    appPackage: {
        testApp: {
            defaultDbName: 'main',
            dbConfig: {
                main: {
                    url: 'jdbc:mariadb://127.0.0.1:3306/alretia', user: 'alretia', password: 'alretia',
                    tables: {
                        test_item: {
                            id: { typetype: 'int', auto: true },
                            name: { typetype: 'string', 'default': 'none' },
                            qty: { typetype: 'int', 'default': '1' },
                            made: { typetype: 'date' },
                            photo: { typetype: 'blob' }
                        },
                        test_tag: { id: { typetype: 'string' }, label: { typetype: 'string' } }
                    }
                }
            }
        },
        // Its files are missing: it fails to start and the others still do.
        missingApp: { defaultDbName: 'main', dbConfig: {} }
    }
};
