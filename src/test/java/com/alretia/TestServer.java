/*
 * Starts one shared server for the whole test run and gives tests ways to reach it: HTTP calls to
 * the test app, a separate Nashorn engine for building script objects, a search of captured log
 * lines, and a proxy request object. Tests call start first; later calls return at once, so tests
 * in any order share one running server and its state.
 */
package com.alretia;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import javax.script.ScriptEngineManager;
import javax.servlet.http.HttpServletRequest;

import org.openjdk.nashorn.api.scripting.NashornScriptEngine;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;
import org.slf4j.LoggerFactory;

/**
 * The server of all tests: the launcher run once, as the README runs it, in target/server with
 * the test config.
 */
public class TestServer {

    public static final int PORT = 18181;
    /**
     * Guarded by the synchronized start, so only the first caller launches the server.
     */
    private static boolean started;
    private static final NashornScriptEngine engine = (NashornScriptEngine) new ScriptEngineManager().getEngineByName("nashorn");

    public static synchronized void start() throws Exception {
        if (started) return;
        // Set before the wait, so a call after a failed start also returns at once.
        started = true;
        Thread launcher = new Thread(() -> {
            try {
                RhinoLuncher.main(new String[] {"-c", "testConfig.js", "-l", "testLogback.xml", "-p", "7", "-i", "3"});
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // A daemon thread does not keep the JVM alive after the tests end.
        launcher.setDaemon(true);
        launcher.start();
        // Polls the port every 100 ms, up to 300 tries or about 30 seconds, until a connection
        // succeeds.
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("127.0.0.1", PORT)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("The test server did not start.");
    }

    /** "status body" of a request to the test app. */
    public static String http(String method, String path, String... headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/testApp/" + path).openConnection();
        c.setRequestMethod(method);
        // headers are name, value pairs, e.g. "Range", "items=0-9".
        for (int i = 0; i < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
        int status = c.getResponseCode();
        // HttpURLConnection.getInputStream throws for a 4xx or 5xx status, so those bodies are
        // read from the error stream.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return status + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static ScriptObjectMirror js(String code) throws Exception {
        // The code must yield a script object, so object literals are wrapped in parentheses, e.g.
        // "({})".
        return (ScriptObjectMirror) engine.eval(code);
    }

    public static boolean logged(String text) {
        ListAppender<ILoggingEvent> list = (ListAppender<ILoggingEvent>) ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).getAppender("LIST");
        // Server threads may append events while this reads, so the list is locked during the
        // search.
        synchronized (list.list) {
            return list.list.stream().anyMatch(e -> e.getFormattedMessage().contains(text));
        }
    }

    /** A GET request with these parameters and Range header, for code that takes one directly. */
    public static HttpServletRequest request(String pathInfo, Map<String, String> params, String range) {
        return (HttpServletRequest) Proxy.newProxyInstance(TestServer.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getPathInfo" -> pathInfo;
                    case "getMethod" -> "GET";
                    case "getParameter" -> params.get(args[0]);
                    case "getParameterNames" -> Collections.enumeration(params.keySet());
                    case "getHeader" -> "Range".equals(args[0]) ? range : null;
                    default -> null;
                });
    }
}
