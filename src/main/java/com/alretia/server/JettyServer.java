/*
 * Builds and runs an embedded Jetty server that hosts one web application per entry of a
 * script-supplied app package. The constructor reads the port and context root from the script
 * config, falling back to 8081 and "jssrc", and validates them. start() rejects a second start
 * while a server is running and then runs doStart. doStart checks that the port is free, sizes the
 * thread pool and builds a WebAppContext with an ActServlet for each app. It registers directories
 * with a shared file monitor, starts the monitor thread and the server, and then blocks in join
 * until Jetty stops.
 */
package com.alretia.server;

import com.alretia.util.FileMonitor;
import com.alretia.util.JSUtil;
import com.alretia.util.SysUtil;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.concurrent.ConcurrentHashMap;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONException;

public class JettyServer {

    /**
     * Script object holding server settings; doStart reads minThreads and maxThreads from it, and
     * the constructor reads port and contextRoot.
     */
    private final ScriptObjectMirror jettyConfig;
    /**
     * Each own key of this object becomes one web application, and doStart writes that app's
     * WebAppContext back into its config under "webAppContext".
     */
    private final ScriptObjectMirror appPackage;
    /**
     * Filled in doStart before each app's context is built, so an app whose setup later fails
     * still has an entry here.
     */
    private final ConcurrentHashMap<String, ScriptObjectMirror> apps;
    private final String contextRoot;
    private final int port;
    /**
     * Null until the first start; a server that exists but has stopped may be started again, and
     * doStart then replaces it with a new Jetty instance.
     */
    private org.eclipse.jetty.server.Server server;
    private final FileMonitor _fileMonitor;
    /**
     * Kept across starts, so a restart reuses the running monitor thread instead of spawning
     * another.
     */
    private Thread _monitorThread;

    public JettyServer(ScriptObjectMirror jettyConfig, ScriptObjectMirror appPackage) throws JSONException, IOException {
        this.jettyConfig = jettyConfig;
        this.appPackage = appPackage;
        this.apps = new ConcurrentHashMap<>();
        this.port = JSUtil.getInt(jettyConfig, "port", 8081);
        this.contextRoot = JSUtil.getString(jettyConfig, "contextRoot", "jssrc");
        this._fileMonitor = new FileMonitor();

        // Runs once every field is set, so a bad config fails in the constructor before any socket
        // is opened.
        validateConfig();
    }
    
    private void validateConfig() {
        // Accepts 1024 through 60000 inclusive; for example, 80 or 65000 throws.
        if (port < 1024 || port > 60000) {
            throw new IllegalArgumentException("Invalid port of web server port(1025 - 59999): " + port);
        }
        if (contextRoot == null) {
            throw new IllegalStateException("Invalid context of web server contextRoot(\"jssrc\"): " + contextRoot);
        }
        // At least one app entry is required, since doStart creates one context per key.
        if (appPackage == null || appPackage.size() < 1) {
            throw new IllegalStateException("Invalid context of web server appPackage: " + appPackage);
        }
    }
    
    public void start() throws Exception {
        if (this.server != null && !this.server.isStopped()) {
            throw new RuntimeException("Jetty Server already started.");
        }

        // Blocks the calling thread until the server stops, because doStart ends in join.
        doStart();
    }

    private void doStart() throws Exception {
        long ts = System.currentTimeMillis();
        
        // Probes both TCP and UDP on the port before Jetty binds it, so a clash fails with this
        // message rather than a bind error later.
        if (!portAvailable(port))
            throw new IllegalStateException("port: " + port + " already in use!");

        // Process-wide settings for UTF-8 URI decoding and SLF4J-backed Jetty logging, set before
        // the Jetty Server object is created.
        System.setProperty("org.eclipse.jetty.util.URI.charset", "UTF-8");
        System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.Slf4jLog");

        SysUtil.log(1, "JettyServer", "JettyServer starting...");

        this.server = new org.eclipse.jetty.server.Server(port);

        QueuedThreadPool pool = new QueuedThreadPool();
        // Pool sizes change only when the keys are present; otherwise QueuedThreadPool keeps its
        // own defaults.
        if (jettyConfig.containsKey("minThreads")) {
            pool.setMinThreads(JSUtil.getInt(jettyConfig, "minThreads"));
        }
        if (jettyConfig.containsKey("maxThreads")) {
            pool.setMaxThreads(JSUtil.getInt(jettyConfig, "maxThreads"));
        }
        server.setThreadPool(pool);

        HandlerList handlers = new HandlerList();

        String[] ns = appPackage.getOwnKeys(true);

        for (String appName : ns) {
            try {
                // A non-object value makes this cast throw, and the catch below then skips that
                // app.
                ScriptObjectMirror appConfig = (ScriptObjectMirror) appPackage.get(appName);
                apps.put(appName, appConfig);

                // For app "shop" under root "jssrc", files come from jssrc/shop/webApp and are
                // served under /shop.
                WebAppContext webApp = new WebAppContext(contextRoot + "/" + appName + "/webApp", "/" + appName);
                appConfig.put("webAppContext", webApp);

                // register i18n
                webApp.setAttribute("i18n", I18n.init(appName, true));

                // Requests under /appName/act/ go to an ActServlet built with that app's name and
                // config.
                ServletHolder servlet = new ServletHolder(new ActServlet(appName, appConfig));
                webApp.addServlet(servlet, "/act/*");
                
                _fileMonitor._addMonitor(new File(contextRoot + "/" + appName + "/serverApp/act"), true);

                handlers.addHandler(webApp);
            } catch (Throwable e) {
                // A failure is logged at level 3 and the loop moves on; addHandler runs last, so a
                // failed app gets no handler but the other apps still start.
                SysUtil.log(3, "JettyServer", "Start " + appName + " failed. " + e);
            }
        }

        server.setHandler(handlers);
        // Also registers the working directory with the monitor before the monitor thread starts.
        _fileMonitor._addMonitor(new File(".", ""), false);
        // One monitor thread serves every start of this server.
        if (_monitorThread == null || !_monitorThread.isAlive()) {
            _monitorThread = new Thread(_fileMonitor);
            _monitorThread.start();
        }
        server.start();
        
        // Elapsed milliseconds from just before the port check to after start; 1534 ms prints
        // "1.534 sec".
        ts = System.currentTimeMillis() - ts;

        System.err.println("Jetty Server started: " + String.format("%.3f sec", ts / 1000.0));
        SysUtil.log(1, "JettyServer", "JettyServer started at " + port + ".\n===============================");
        // join blocks until Jetty stops, so doStart and start() return only then.
        server.join();
    }

    /**
     * Returns true only if both a TCP server socket and a UDP socket can bind the port; the
     * finally block closes both before returning, so the port is free again for Jetty.
     */
    private static boolean portAvailable(int port) {
        ServerSocket ss = null;
        DatagramSocket ds = null;
        try {
            ss = new ServerSocket(port);
            ss.setReuseAddress(true);
            ds = new DatagramSocket(port);
            ds.setReuseAddress(true);
            return true;
        } catch (IOException e) {
        } finally {
            if (ds != null) {
                ds.close();
            }
            if (ss != null) {
                try {
                    ss.close();
                } catch (IOException e) {
                }
            }
        }

        // Reached only when a bind threw IOException, meaning the port is already held over TCP or
        // UDP.
        return false;
    }

}
