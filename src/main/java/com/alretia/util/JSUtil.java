/*
 * Manages one process-wide Nashorn engine and a cache of script text keyed by normalised file
 * path. init(true) must run first, because it creates the engine and cache and reads riasServer.js
 * and DbMySQL.js into memory. require and the two run overloads fetch a script through getSource.
 * Each evaluates the riasServer.js text, then any extra fragments, then the script, all in the
 * engine-scope bindings. If the script yields a function, it is called with the rias object as its
 * argument. remove evicts cache entries, which FileMonitor uses on file changes. The remaining
 * helpers read typed values from script objects or JSONObjects with defaults.
 */
package com.alretia.util;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.openjdk.nashorn.api.scripting.NashornScriptEngine;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.json.JSONException;
import org.json.JSONObject;

public class JSUtil { /* 静态方法，用于管理 JavaScript 代码及脚本引擎 */

  /**
   * Replaced on every init(true); it is used by run(filepath, context) and returned by getEngine.
   */
  private static NashornScriptEngine engine;
  /**
   * Value is the raw script text; ConcurrentHashMap lets remove iterate and delete entries while
   * other threads read.
   */
  private static ConcurrentHashMap<String, String> sourceMap;
  /**
   * Text of riasServer.js read at init and compiled again before every script evaluation.
   */
  private static String riasSource;
  private static String dbSource;

  public JSUtil() {}

  /**
   * Synchronized so two callers cannot interleave the engine and cache replacement. Calling it
   * with false never changes any state.
   */
  public static synchronized void init(boolean reload) throws Exception {
    // 默认不重置已有虚拟机
    if (!reload) {
      return;
    }
    ScriptEngineManager manager = new ScriptEngineManager();
    engine = (NashornScriptEngine) manager.getEngineByName("nashorn");
    sourceMap = new ConcurrentHashMap<>();
    riasSource = FileUtil.readText("riasServer.js", "");
    dbSource = FileUtil.readText("DbMySQL.js", "");
    SysUtil.log(1, "JSUtil", "JSUtil initialize OK.");
  }

  public static NashornScriptEngine getEngine() {
    return engine;
  }

  public static String getRiasSource() {
    return riasSource;
  }

  public static String getDbSource() {
    return dbSource;
  }

  public static String getSource(File file) throws Exception {
    if (sourceMap == null) {
      JSUtil.init(false);
    }
    // The normalised path is the cache key, so this must stay the same normalisation FileMonitor
    // uses.
    String filepath = FileUtil.getFilePathName(file);
    String script = sourceMap.get(filepath);
    // Only null means a miss; a file read as empty text is cached as "" and not re-read until
    // remove evicts it.
    if (script == null) /* run time cache */ {
      script = FileUtil.readText(filepath, "");
      sourceMap.put(filepath, script);
    }
    return script;
  }

  public static String getSource(String filepath) throws Exception {
    // Going through File makes the string overload produce the same cache key as the File
    // overload.
    File file = new File(filepath); /* calc path */
    return JSUtil.getSource(file);
  }

  /** compile and eval new source */
  public static ScriptObjectMirror require(
      ScriptEngine ng, String filepath, String[] context, Object scope) throws Exception {
    if (SysUtil.isEmpty(ng)) {
      throw new Exception("no ScriptEngine.");
    }
    // 可能是 function, 也可能是 object = {}
    String script = JSUtil.getSource(filepath); /* cache & load */
    // ENGINE_SCOPE bindings are the engine's global scope. Globals defined by riasServer.js, the
    // fragments and the script all share it and persist into later evaluations on the same engine.
    Bindings bindings = ng.getBindings(ScriptContext.ENGINE_SCOPE);
    // 每个 js 最早运行的必须是 riasServer.js
    ScriptObjectMirror rias =
        (ScriptObjectMirror) ((Compilable) ng).compile(riasSource).eval(bindings);
    // 其它 require 传入的 js / js 片段
    Object[] args = new Object[] {rias};
    // A null or empty context array skips straight to the main script.
    if (!SysUtil.isEmpty(context) && context.length > 0) {
      for (String cs : context) {
        // Each fragment is compiled and evaluated in order. A function result is then invoked with
        // scope as this and rias as its argument, while other results are discarded.
        Object result = ((Compilable) ng).compile(cs).eval(bindings);
        if (result instanceof ScriptObjectMirror && ((ScriptObjectMirror) result).isFunction()) {
          // 执行 context 代码
          ((ScriptObjectMirror) result).call(scope, args);
        }
      }
    }
    // The script's completion value must be a script object or function; a primitive value makes
    // this cast throw.
    ScriptObjectMirror result = (ScriptObjectMirror) ((Compilable) ng).compile(script).eval(bindings);
    // A function result is called, and what it returns replaces the result, so that return value
    // must also be a script object.
    if (result.isFunction()) {
      // 以 rias 为参数调用脚本返回的函数
      result = (ScriptObjectMirror) result.call(scope, args);
    }
    return result;
  }

  /** eval runtime source */
  public static ScriptObjectMirror run(String filepath, String[] context) throws Exception {
    // 可能是 function, 也可能是 object
    String script = JSUtil.getSource(filepath);
    // Uses the static engine, so init(true) must have run.
    Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
    // 每个 js 最早运行的必须是 riasServer.js
    ScriptObjectMirror rias = (ScriptObjectMirror) engine.compile(riasSource).eval(bindings);
    // Unlike require, fragment results are ignored here; fragments only have an effect through the
    // globals they define.
    if (!SysUtil.isEmpty(context) && context.length > 0) {
      for (String cs : context) {
        engine.compile(cs).eval(bindings);
      }
    }
    ScriptObjectMirror result = (ScriptObjectMirror) engine.compile(script).eval(bindings);
    if (result.isFunction()) {
      Object[] args = new Object[] {rias};
      // The script's function is called with null as this.
      result = (ScriptObjectMirror) result.call(null, args);
    }
    return result;
  }

  /** eval runtime object */
  public static ScriptObjectMirror run(
      ScriptEngine ng, String filepath, String[] context, Object scope) throws Exception {
    // Same flow as require on a caller-supplied engine, except that function results of fragments
    // are not invoked.
    if (SysUtil.isEmpty(ng)) {
      throw new Exception("no ScriptEngine.");
    }
    // 可能是 function, 也可能是 object
    String script = JSUtil.getSource(filepath);
    Bindings bindings = ng.getBindings(ScriptContext.ENGINE_SCOPE);
    // 每个 js 最早运行的必须是 riasServer.js
    ScriptObjectMirror rias =
        (ScriptObjectMirror) ((Compilable) ng).compile(riasSource).eval(bindings);
    if (!SysUtil.isEmpty(context) && context.length > 0) {
      for (String cs : context) {
        ((Compilable) ng).compile(cs).eval(bindings);
      }
    }
    ScriptObjectMirror result = (ScriptObjectMirror) ((Compilable) ng).compile(script).eval(bindings);
    if (result.isFunction()) {
      Object[] args = new Object[] {rias};
      // Here the script's function runs with the caller's scope as this.
      result = (ScriptObjectMirror) result.call(scope, args);
    }
    return result;
  }

  public static boolean sourceLoaded(String id) {
    // Exact-key check only; it needs the cache created by init(true), whereas remove tolerates a
    // missing cache.
    return sourceMap.containsKey(id);
  }

  /**
   * 移除一个已加载上下文
   *
   * @param id 已加载上下文
   */
  public static void remove(String id) throws Exception {
    // Without a cache there is nothing to evict.
    if (sourceMap == null) {
      return;
    }
    // 同时移除以 id + "." 开头的缓存代码
    Set<Map.Entry<String, String>> es = sourceMap.entrySet();
    // Removing while iterating is allowed because the entry set belongs to a ConcurrentHashMap.
    for (Map.Entry<String, String> e : es) {
      String k = e.getKey();
      // The id itself is removed, plus any key that extends it after a dot: id /x/a removes /x/a
      // and /x/a.b but not /x/ab.
      if (k.equals(id) || k.startsWith(id + ".")) {
        sourceMap.remove(k);
      }
    }
  }

  /** The engine's global of that name, as a script object. */
  public static ScriptObjectMirror getJSObject(NashornScriptEngine ng, String key) {
    // Reads an engine-scope global. An absent name yields null, while a non-object value makes the
    // cast throw.
    return (ScriptObjectMirror) ng.get(key);
  }

  public static ScriptObjectMirror getJSObject(ScriptObjectMirror obj, String key) {
    return obj == null ? null : (ScriptObjectMirror) obj.get(key);
  }

  public static Object get(ScriptObjectMirror obj, String key) {
    return obj == null ? null : obj.get(key);
  }

  public static Object get(JSONObject obj, String key) throws JSONException {
    // org.json's get throws JSONException when the key is absent, so only a null obj is tolerated
    // here.
    return obj == null ? null : obj.get(key);
  }

  public static Object get(ScriptObjectMirror obj, String key, Object def) throws JSONException {
    // def is returned only for a null obj or an absent key; a present key holding null returns
    // null.
    return obj == null ? def : obj.containsKey(key) ? obj.get(key) : def;
  }

  /**
   * 如果未定义 obj[key], 返回 ""
   *
   * @param obj Objects
   * @param key Key
   * @return String
   */
  public static String getString(ScriptObjectMirror obj, String key) {
    return obj == null ? "" : obj.containsKey(key) ? obj.get(key).toString() : "";
  }

  public static String getString(JSONObject obj, String key) throws JSONException {
    return obj == null ? "" : obj.has(key) ? obj.get(key).toString() : "";
  }

  /**
   * 如果未定义 obj[key], 返回 def
   *
   * @param obj Objects
   * @param key Key
   * @param def Default
   * @return String
   */
  public static String getString(ScriptObjectMirror obj, String key, String def) {
    return obj == null ? def : obj.containsKey(key) ? obj.get(key).toString() : def;
  }

  public static int getInt(ScriptObjectMirror obj, String key) {
    // There is no null guard, so obj must be non-null; conversion of a missing value is left to
    // SysUtil.toInt.
    return SysUtil.toInt(obj.get(key));
  }

  public static int getInt(JSONObject obj, String key) throws JSONException {
    return SysUtil.toInt(obj.get(key));
  }

  /**
   * 如果未定义 obj[key], 返回 def
   *
   * @param obj Objects
   * @param key Key
   * @param def Default
   * @return int
   */
  public static int getInt(ScriptObjectMirror obj, String key, int def) {
    // def covers only a null obj or absent key; a present value is converted with the one-argument
    // toInt, whereas the JSONObject overload also passes def to the conversion.
    return obj == null ? def : obj.containsKey(key) ? SysUtil.toInt(obj.get(key)) : def;
  }

  public static int getInt(JSONObject obj, String key, int def) throws JSONException {
    return obj == null ? def : obj.has(key) ? SysUtil.toInt(obj.get(key), def) : def;
  }

  public static double getDouble(ScriptObjectMirror obj, String key) {
    return SysUtil.toDouble(obj.get(key));
  }

  public static double getDouble(JSONObject obj, String key) throws JSONException {
    return SysUtil.toDouble(obj.get(key));
  }

  /**
   * 如果未定义 obj[key], 返回 def
   *
   * @param obj Objects
   * @param key Key
   * @param def Default
   * @return double
   */
  public static double getDouble(ScriptObjectMirror obj, String key, int def) {
    return obj == null ? def : obj.containsKey(key) ? SysUtil.toDouble(obj.get(key), def) : def;
  }

  public static double getDouble(JSONObject obj, String key, int def) throws JSONException {
    return obj == null ? def : obj.has(key) ? SysUtil.toDouble(obj.get(key), def) : def;
  }

  public static Boolean getBoolean(ScriptObjectMirror obj, String key) {
    String s = (obj == null ? "" : obj.containsKey(key) ? obj.get(key).toString() : "");
    // Only "true" in any letter case or exactly "1" count. For example, "TRUE" is true, while
    // "yes", "1.0" and an absent key are false. The result is never null.
    return s.equalsIgnoreCase("true") || s.equals("1");
  }

  public static Boolean getBoolean(JSONObject obj, String key) throws JSONException {
    String s = (obj == null ? "" : obj.has(key) ? obj.get(key).toString() : "");
    return s.equalsIgnoreCase("true") || s.equals("1");
  }

  /** Object obj is not ArrayObject */
  public static JSONObject toJSONObject(ScriptObjectMirror obj) throws JSONException {
    JSONObject jo = new JSONObject();
    // getOwnKeys(true) includes non-enumerable own properties as well as enumerable ones.
    String[] ks = obj.getOwnKeys(true);
    for (String key : ks) {
      Object o = obj.get(key);
      // Nested script objects are converted recursively into nested JSONObjects; all other values
      // are stored unchanged.
      if (o instanceof ScriptObjectMirror) {
        jo.put(key, JSUtil.toJSONObject((ScriptObjectMirror) o));
      } else {
        jo.put(key, o);
      }
    }
    return jo;
  }
}
