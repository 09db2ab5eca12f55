/*
 * Holds server-wide state in statics: the server engine, the raw config object, a flat map of
 * dotted config keys, app and service registries, and the ActEngine pool. init must run first: it
 * loads the config script into a new Nashorn engine, flattens riasServerConfig into the params
 * map, runs initServer.js, then builds the pool around the "actService" entry of the service
 * registry. After that it sets Jetty system properties and maps debugLevel onto
 * SysUtil.debugLevel. Callers borrow engines with getActEngine and must give them back with
 * closeActEngine.
 */
package com.alretia.server;

import com.alretia.util.JSUtil;
import com.alretia.util.SysUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.ScriptEngineManager;

import org.openjdk.nashorn.api.scripting.NashornScriptEngine;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfig {

	private static NashornScriptEngine _serverEngine;
	private static ActEnginePool _actPool;                                        // 执行actService的engine pool
	/**
	 * Flat config store keyed by dotted paths such as "db.port", filled by the put overloads and
	 * read by the typed getters.
	 */
	private static final ConcurrentHashMap<String, Object> _params = new ConcurrentHashMap<>();
	private static ScriptObjectMirror _serverConfig;                                // 服务器配置
	private static ScriptObjectMirror _appPackage;                                // app及其下级的所有配置信息集
	private static JettyServer _webServer = null;
	private static final ConcurrentHashMap<String, ScriptObjectMirror> _apps = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<String, ScriptObjectMirror> _service = new ConcurrentHashMap<>();
	/**
	 * Set only at the end of init, after every step above it has succeeded.
	 */
	public static boolean initOk = false;

	public static synchronized void init(String configFile) throws Exception {
		JSUtil.init(true);
		// Server engine初始化工作。
        // 建立server engine（_serverEngine)
        _serverEngine = (NashornScriptEngine)new ScriptEngineManager().getEngineByName("nashorn");
		
        // 1、读配置文件
		_serverEngine.invokeFunction("load", configFile);
		_serverConfig = JSUtil.getJSObject(_serverEngine, "riasServerConfig");
		_serverConfig.put("configFile", configFile);
		try {
			// An empty prefix stores top-level keys as they are; any failure while flattening is
			// reported as one generic exception.
			put(_serverConfig, "");
		} catch (Throwable e) {
			throw new Exception("Server initialize failed, error params.");
		}
		
		// 2、加载initServer.js初始化服务器。
		_serverEngine.eval("load('initServer.js');");
		// Read only after initServer.js has run, so it reflects whatever that script left in the
		// config.
		_appPackage = JSUtil.getJSObject(_serverConfig, "appPackage");

		// 3、action service线程池方式。
		// pool生命周期实例
       	ScriptObjectMirror jettyConfig = getServerConfig("jettyConfig");
		GenericObjectPoolConfig<ActEngine> config = new GenericObjectPoolConfig<>();
    	// wait to the pool exhausted to acquire client.
        // false will make it throw a NoSuchElementException.
        config.setBlockWhenExhausted(true);
        // A borrow waits up to 15000 ms for a free engine and then fails with
        // NoSuchElementException.
        config.setMaxWaitMillis(15000);          // 15s的超时。
        config.setMinIdle(JSUtil.getInt(jettyConfig, "minThreads", 10));
        // maxIdle and maxTotal read the same key: maxThreads 40 gives 40 and 40, while a missing
        // key gives 20 and 50.
        config.setMaxIdle(JSUtil.getInt(jettyConfig, "maxThreads", 20));
        config.setMaxTotal(JSUtil.getInt(jettyConfig, "maxThreads", 50));
        // With these three on, validateObject runs on every create, borrow and return.
        config.setTestOnBorrow(true);
        config.setTestOnReturn(true);
        config.setTestOnCreate(true);
        config.setTestWhileIdle(false);
        // FIFO order hands out the engine idle longest, spreading requests across all idle
        // engines.
        config.setLifo(false);
		// The service must already be registered under "actService"; otherwise null is passed to
		// every engine.
		_actPool = new ActEnginePool(config, _serverEngine, getService("actService"));
		
		System.setProperty("org.eclipse.jetty.util.URI.charset", "UTF-8");
		System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.Slf4jLog");
		if (_serverConfig.containsKey("maxFormContentSize")) {
			// Read from the raw config object, not from the flattened params.
			System.setProperty("org.eclipse.jetty.server.Request.maxFormContentSize", JSUtil.getString(_serverConfig,"maxFormContentSize"));
		}

		String debugLevelName = getString("debugLevel");
		// DEBUG, INFO, WARN and ERROR map to 0 through 3; any other name also gives 3.
		if (debugLevelName.equalsIgnoreCase("DEBUG")) {
			SysUtil.debugLevel = 0;
		} else if (debugLevelName.equalsIgnoreCase("INFO")) {
			SysUtil.debugLevel = 1;
		} else if (debugLevelName.equalsIgnoreCase("WARN")) {
			SysUtil.debugLevel = 2;
		} else if (debugLevelName.equalsIgnoreCase("ERROR")) {
			SysUtil.debugLevel = 3;
		} else {
			SysUtil.debugLevel = 3;              // 只在error时输出日志。
		}

		initOk = true;
		SysUtil.log(1, "Server", "Server initialize OK.");
		SysUtil.log(1, "Server", "DebugLevel is " + debugLevelName + ".");
	}	
	
	public static ScriptObjectMirror getServerConfig(String key) throws Exception {
    	if (SysUtil.isEmpty(key)) {
    		throw new Exception("ServerConfig.getServerConfig's key cannot be null.");
    	}
    	// Looks the key up in the raw config object, not in the flat params map.
    	return JSUtil.getJSObject(_serverConfig, key);
    }
	
    public static ScriptObjectMirror getAppConfig(String key) throws Exception {
    	if (SysUtil.isEmpty(key)) {
    		throw new Exception("ServerConfig.getAppConfig's key cannot be null.");
    	}
		return JSUtil.getJSObject(_appPackage, key);
    }

    public static void setWebServer(JettyServer obj) {
    	_webServer = obj;
    }
    
    public static JettyServer getWebServer() {
    	return _webServer;
    }
    
	public static void setServerEngine(NashornScriptEngine ng) throws Exception {
		_serverEngine = ng;
	}
	
	public static NashornScriptEngine getServerEngine() throws Exception {
		return _serverEngine;
	}
    
	public static void setApp(String appName, ScriptObjectMirror obj) throws Exception {
		if (SysUtil.isEmpty(appName)) {
			throw new Exception("ServerConfig.setApp's appName cannot be null.");
		}
		// ActEngine.run reads an app's "dbs" from this registry on every request.
		_apps.put(appName, obj);
	}
	
	public static ScriptObjectMirror getApp(String appName) throws Exception {
		if (SysUtil.isEmpty(appName)) {
			throw new Exception("ServerConfig.getApp's appName cannot be null.");
		}
		return _apps.get(appName);
	}
	
	public static void setService(String serviceName, ScriptObjectMirror obj) throws Exception {
		if (SysUtil.isEmpty(serviceName)) {
			throw new Exception("ServerConfig.setService's serviceName cannot be null.");
		}
		_service.put(serviceName, obj);
	}
	
	public static ScriptObjectMirror getService(String serviceName) throws Exception {
		if (SysUtil.isEmpty(serviceName)) {
			throw new Exception("ServerConfig.getService's serviceName cannot be null.");
		}
		return _service.get(serviceName);
	}
	
	public static ActEngine getActEngine() throws Exception {
        // Blocks up to the pool's 15 s wait; every engine obtained here must go back through
        // closeActEngine.
        return _actPool.borrowObject();	
	}
	
	public static void closeActEngine(ActEngine ng) throws Exception {
		// A null engine is ignored, so callers can call this in a finally block even when the
		// borrow failed.
		if (ng != null) {
			_actPool.returnObject(ng);
		}
	}
	
	public static ConcurrentHashMap<String, Object> put(String params, String parentname) throws Exception {
		// Malformed JSON throws JSONException here before anything is stored.
		JSONObject obj = new JSONObject(params);
		return put(obj, parentname);
	}
	
	public static ConcurrentHashMap<String, Object> put(ScriptObjectMirror obj, String parentname) {
		// Normalises the prefix to end with a dot: "db" becomes "db.", and "db." is left as it is.
		if (!SysUtil.isEmpty(parentname) && !parentname.endsWith(".")) {
			parentname += ".";
		}
		
		// true includes non-enumerable own keys as well as enumerable ones.
		String[] ns = obj.getOwnKeys(true);
		for (String n: ns) {
			Object val = obj.get(n);
			// Nested objects are stored whole under their own key and also flattened:
			// {db:{port:1}} stores "db" and "db.port".
			// A null value is left out; ConcurrentHashMap holds no nulls.
			if (val != null) _params.put(parentname+n, val);
			if (val instanceof ScriptObjectMirror) {
				put((ScriptObjectMirror)val, parentname+n);
			}
		}
		return _params;
	}
	
	/**
	 * Unlike the mirror overload, nested objects are not stored whole, only their leaves, and each
	 * leaf is stored as its toString text: {"db":{"port":1}} gives "db.port" = "1".
	 */
	public static ConcurrentHashMap<String, Object> put(JSONObject obj, String parentname) throws JSONException {
		if (!SysUtil.isEmpty(parentname) && !parentname.endsWith(".")) {
			parentname += ".";			
		}
		
		String[] ns = JSONObject.getNames(obj);
		// getNames returns null for an object with no keys.
		if (ns == null) {
			// 空对象没有键
			return _params;
		}
		for (String n: ns) {
			Object val = obj.get(n);
			if (val instanceof JSONObject) {
            	put((JSONObject)val, parentname + n);
            } else {
				_params.put(parentname + n, val.toString());
            }
		}
		return _params;
	}
	
	/**
	 * Values are stored as they are, with no nesting; a null key or value makes
	 * ConcurrentHashMap.put throw.
	 */
	public static ConcurrentHashMap<String, Object> put(HashMap<String, String> obj, String parentname) {
		if (!SysUtil.isEmpty(parentname) && !parentname.endsWith(".")) {
			parentname += ".";
		}
		
		Set<Map.Entry<String, String>> es = obj.entrySet();
		for (Map.Entry<String, String> e: es) {
			_params.put(parentname + e.getKey(), e.getValue());
		}
		return _params;
	}
	
	public static ConcurrentHashMap<String, Object> getMap() throws Exception {
		if (_params == null) {
			throw new Exception("ServerConfig._params is null.");
		}
		return _params;
	}
	
	/**
	 * Overwrites any existing entry; a null value makes ConcurrentHashMap.put throw.
	 */
	public static void set(String key, Object value) throws Exception {
		if (SysUtil.isEmpty(key)) {
			throw new Exception("ServerConfig.set's key cannot be null.");
		}
        _params.put(key, value);
	}
	
    public static Object get(String key) {
        return _params.get(key);
    }
	
    public static String getString(String key) {
    	// A missing key passes null to the converter; the overloads below hand their default to
    	// the converter for that case.
    	return SysUtil.toString(_params.get(key));
    }
    
    public static String getString(String key, String defaultValue) {
    	return SysUtil.toString(_params.get(key), defaultValue);
    }
    
    public static boolean getBoolean(String key) {
    	// Goes through getString first, so a stored Boolean is turned into text before it is
    	// parsed.
    	return SysUtil.toBoolean(getString(key));
    }
    
    public static boolean getBoolean(String key, boolean defaultValue) {
    	return SysUtil.toBoolean(getString(key), defaultValue);
    }
    
	public static int getInt(String key) {
		return SysUtil.toInt(_params.get(key));
	}

	public static int getInt(String key, int defaultValue) {
		return SysUtil.toInt(_params.get(key), defaultValue);
	}
	
	public static long getLong(String key) {
		return SysUtil.toLong(_params.get(key));
	}

	public static long getLong(String key, long defaultValue) {
		return SysUtil.toLong(_params.get(key), defaultValue);
	}
    
	public static float getFloat(String key) {
		return SysUtil.toFloat(_params.get(key));
	}

	public static float getFloat(String key, float defaultValue) {
		return SysUtil.toFloat(_params.get(key), defaultValue);
	}

	public static double getDouble(String key) {
		return SysUtil.toDouble(_params.get(key));
	}

	public static double getDouble(String key, double defaultValue) {
		return SysUtil.toDouble(_params.get(key), defaultValue);
	}

	public static Date getDate(String key) throws Exception {
		// Conversion failures from SysUtil.toDate propagate to the caller.
		return SysUtil.toDate(_params.get(key));
	}

	public static Date getDate(String key, String defaultValue) throws Exception {
		return SysUtil.toDate(_params.get(key), defaultValue);
	}

}
