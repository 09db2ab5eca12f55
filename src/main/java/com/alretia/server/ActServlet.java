/*
 * Runs JavaScript action scripts for one application when requests arrive under the /act servlet
 * path. The constructor places the app under ServerConfig's appRoot, and init records the start
 * time and web root before calling loadSystem. For each request, service maps the path info to a
 * script file and builds a fresh Nashorn engine. It evaluates the rias and db sources into that
 * engine, points db at the app's default connection, runs the action's handler and writes its
 * result through WebUtil. Any failure becomes a 500 response.
 */
package com.alretia.server;

import com.alretia.util.FileUtil;
import com.alretia.util.JSUtil;
import com.alretia.util.SysUtil;
import com.alretia.util.WebUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class ActServlet  extends HttpServlet {

    public String     appName;
    public ScriptObjectMirror appConfig;
    public File       appPath;
    public File       webRoot;
    public boolean    initOK    = true;
    public Date       startTime;

    public ActServlet(String appName, ScriptObjectMirror appConfig) throws Exception {
        String appRoot = ServerConfig.getString("appRoot");
        this.appPath = new File(appRoot+"/"+appName);
        this.appName = appName;
        this.appConfig = appConfig;
    }
    
    public void loadSystem(boolean reload) throws Exception {
        
    }

    /**
     * Canonical paths resolve ".." and symlinks before the prefix test. For base /a/act, the path
     * /a/act/../x.js becomes /a/x.js and is rejected. The trailing separator also rejects the base
     * itself and sibling folders such as /a/act2.
     */
    private static boolean isInside(String base, String path) throws IOException {
        String baseDir = new File(base).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.startsWith(baseDir + File.separator);
    }

    @Override
    public void init() throws ServletException {
        super.init();
        this.startTime = new Date();

        ServletContext ctx   = getServletContext();
        this.webRoot = new File(ctx.getRealPath("/"));

        // A failure in loadSystem is rethrown as ServletException, so the servlet is not put into
        // service.
        if(initOK) {
            try {
                this.loadSystem(true);
                SysUtil.log(1, "ActServlet", "ActServlet init OK.");
            } catch(Throwable ex) {
                SysUtil.log(3, "ActServlet", "ActServlet startup failure!");
                throw new ServletException(ex);
            }
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws UnsupportedEncodingException, ServletException {
        SysUtil.logRequest(SysUtil.debugLevel, this.getServletName(), request);
        request.setCharacterEncoding("utf-8");
        response.setContentType("text/html;charset=utf-8");
        String cmd = request.getServletPath();
        String uri = request.getRequestURI();

        String act = "";
        String script = "";
        long   ts = System.currentTimeMillis();
        try {
            // Only /act is processed, and for any other servlet path nothing is written here.
            if(cmd.equals("/act")) {
                String method = request.getMethod();
                // A POST can tunnel DELETE or PUT through the _method parameter, and any other
                // value keeps POST.
                if("POST".equals(method)) {
                    switch(WebUtil.fetchByName(request, "_method").toString()) {
                        case "DELETE": method = "DELETE"; break;
                        case "PUT": method = "PUT"; break;
                        default: /* use POST */ break;
                    }
                }

                request.setAttribute("app.appName", this.appName);
                request.setAttribute("app.lang", request.getLocale().toString());
                request.setAttribute("app.appConfig", this.appConfig);

                act = request.getPathInfo();
                // Path info starts with "/". If it is null, substring throws, and the catch below
                // answers 500.
                act = act.substring(1);

                ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");
                // "actLogin" maps to appPath/serverApp/act/actLogin.js.
                if(act.indexOf("act")==0) {
                    String scriptPath = appPath+"/serverApp/act/"+act+".js";
                    if(isInside(appPath+"/serverApp/act", scriptPath)) {
                        script = JSUtil.getSource(scriptPath);
                    }
                } else if(act.indexOf("rias")==0) {
                    // For "riasUser/save" the segment is "riasUser", giving base
                    // "rias/riasUser/act" and script "rias/riasUser/act/save.js" before
                    // conversion.
                    String segment = act.split("\\/")[0];
                    String basePath = FileUtil.convertFilePathName("rias/"+segment+"/act", "rias", "", false);
                    String scriptPath = FileUtil.convertFilePathName("rias/"+segment+"/act"+act.substring(segment.length())+".js", "rias", "", false);
                    if(isInside(basePath, scriptPath)) {
                        script = JSUtil.getSource(scriptPath);
                    }
                }

                // The script stays empty when no prefix matches or isInside rejects the path.
                if(SysUtil.isEmpty(script)) {
                    WebUtil.response(response, uri, 404, false);
                } else {
                    // Each request gets a new engine, so globals defined by rias, db and the
                    // action script do not leak between requests.
                    Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
                    ScriptObjectMirror rias = (ScriptObjectMirror)((Compilable)engine).compile(JSUtil.getRiasSource()).eval(bindings);

                    Object[] args = {rias};
                    ScriptObjectMirror db = (ScriptObjectMirror)((Compilable)engine).compile(JSUtil.getDbSource()).eval(bindings);
                    // The db source may evaluate to a factory, which is called with rias to obtain
                    // the db object.
                    if(db.isFunction()) db = (ScriptObjectMirror)db.call(this, args);
                    String dbName = this.appConfig.get("defaultDbName").toString();
                    ScriptObjectMirror dbConfig = (ScriptObjectMirror)this.appConfig.get("dbConfig");
                    dbConfig = (ScriptObjectMirror)dbConfig.get(dbName);
                    db.put("dbConnConfig", dbConfig);
                    // For app "shop" and default db "main", the connection name is "shop.main".
                    db.put("dbConnName", this.appName+"."+dbName);

                    // The action script follows the same convention. Calling it with rias yields
                    // either a handler or a ready result.
                    ScriptObjectMirror func = (ScriptObjectMirror)((Compilable)engine).compile(script).eval(bindings);
                    if(func.isFunction()) {
                        func = (ScriptObjectMirror)func.call(this, args);
                    }

                    ScriptObjectMirror result;

                    // A handler receives the effective method, the request, the response and the
                    // configured db.
                    if(func.isFunction()) {
                        args = new Object[] { method, request, response, db };
                        result = (ScriptObjectMirror)func.call(this, args);
                    } else {
                        result = func;
                    }

                    boolean noCache = true;
                    WebUtil.response(response, result, method, noCache);
                }
            }
        } catch(Throwable ex) {
            SysUtil.logRequest(3, this.getServletName(), request, ex.getMessage());

            try {
                // The uri is shown only when debugLevel is 0.
                WebUtil.response(response, "Action failed.\n" + (SysUtil.debugLevel==0 ? uri+"\n" : ""), 500, false);
                return;
            } catch(Exception exx) {
                SysUtil.logRequest(3, this.getServletName(), request, ex.getMessage());
                return;
            }
        } finally {
            // This runs on success, on 404 and on error. For example, 1234 ms is logged as "1.234
            // sec", and the path shown uses the serverApp/act form even for rias actions.
            ts = System.currentTimeMillis() - ts;
            SysUtil.log(0, "ActServlet", appPath+"/serverApp/act/"+act+": "+String.format("%.3f sec",ts/1000.0));
        }
    }
}
