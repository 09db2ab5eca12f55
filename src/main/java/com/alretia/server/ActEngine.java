/*
 * Runs one request's actions in a private Nashorn engine whose global scope is the shared server
 * engine's engine-scope bindings, so server-level names stay visible while per-request values go
 * into this engine's own engine scope. The constructor sets the isLoaded and isRunning script
 * flags that the pool factory checks before handing an engine out. run loads the request
 * parameters into the local bindings and calls the actService function with those bindings as its
 * this value. clear, remove and delete touch only the local bindings and never the shared server
 * bindings.
 */
package com.alretia.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.openjdk.nashorn.api.scripting.NashornScriptEngine;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * 智能脚本引擎。
 * 
 * 每处理一次Request，应当从server engine中调出一个child engine。该child engine将其global bindings指向server engine，
 * 并在其thiz()中装载"actionCache","apps","appName","defaultDbName","dbs"等参数。
 */
public class ActEngine {

	private final int _id;
	private final NashornScriptEngine _globalEngine;
	private final NashornScriptEngine _thisEngine;
	private final Bindings _global;
	private final Bindings _this;
	private final ScriptObjectMirror _actService;
	/**
	 * Kept per engine and passed to scripts as "apps" on each run; clear() drops the binding but
	 * not this map, so whatever scripts stored in it survives between requests served by this
	 * engine.
	 */
	private final ConcurrentHashMap<String, ScriptObjectMirror> _apps = new ConcurrentHashMap<>();

	/**
	 * 新建一个独立的脚本引擎，其global bindings指向server engine的bindings，
	 * 自身另有一层engine bindings，用于装载每次请求的参数。
	 * @param global
	 * @param actService
	 * @param id
	 * @throws ScriptException 
	 */
	public ActEngine(NashornScriptEngine global, ScriptObjectMirror actService, int id) throws ScriptException {
		_id = id;
		ScriptEngineManager m = new ScriptEngineManager();
		// A new manager per instance gives each ActEngine its own Nashorn engine, so local
		// bindings never leak between pooled engines.
		_thisEngine = (NashornScriptEngine) m.getEngineByName("nashorn");
		_globalEngine = global;
		// This reads the server engine's own bindings so every child shares them.
		_global = _globalEngine.getBindings(ScriptContext.ENGINE_SCOPE);
		// Names missing from this engine's scope fall through to the server engine's bindings.
		_thisEngine.setBindings(_global, ScriptContext.GLOBAL_SCOPE);
		_this = _thisEngine.getBindings(ScriptContext.ENGINE_SCOPE);           // _thisEngine的local this bindings
		_actService = actService;
		// These unqualified assignments land in this engine's engine scope, where
		// ActEngineFactory.validateObject reads them through get().
		_thisEngine.eval("isLoaded = true;");
		_thisEngine.eval("isRunning = false;");
	}

	public int getId() {
		return _id;
	}

	public Bindings global() {
		return _global;
	}

	public Bindings thiz() {
		return _this;
	}

	public void set(String name, Object obj) {
		// ScriptEngine.put writes the engine scope, the same bindings as _this, so this matches
		// set(Map) and remove.
		_thisEngine.put(name, obj);
	}

	public void set(Map<? extends String, ? extends Object> toMerge) {
		_this.putAll(toMerge);
	}

	public Object get(String name) {
		// ScriptEngine.get reads only the engine scope, so names that exist only in the shared
		// server bindings come back as null here.
		return _thisEngine.get(name);
	}

	public void remove(String name) {
		_this.remove(name);
	}

	public void delete(String name) {
		// Same effect as remove.
		_this.remove(name);
	}

	public void clear() {
		// Also wipes isLoaded and isRunning, so ActEnginePool.returnObject sets them again
		// afterwards.
		_this.clear();
	}

	public Object eval(String script) throws ScriptException {
		return _thisEngine.eval(script);
	}

	public Object run(HttpServletRequest request, HttpServletResponse response, String appName, ScriptObjectMirror appConfig, ConcurrentHashMap<String, ScriptObjectMirror> actionCache) throws ScriptException, Exception {
		set("actionCache", actionCache);
		set("apps", _apps);
		set("appName", appName);                  // 当前请求所属的app
		set("defaultDbName", appConfig.get("defaultDbName"));
		set("dbs", ServerConfig.getApp(appName).get("dbs"));          // 本app内如果有自定义dbs数据库管理器，也集合到actEngine中供actService使用。
		// The five names set above become properties of the function's this, and request and
		// response are its two arguments.
		return _actService.call(_this, request, response);
	}
}
