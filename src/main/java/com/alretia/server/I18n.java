/*
 * Loads each app's messages from its appi18n.js script into a flat map from key to text and caches
 * one such map per app name. Nested objects become dotted keys. Formatting looks up a key, returns
 * the key itself when the key is missing, and fills the numbered markers {0}, {1} and so on in
 * argument order.
 */
package com.alretia.server;

import com.alretia.util.JSUtil;
import com.alretia.util.SysUtil;

import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class I18n {

  private static ConcurrentHashMap<String, ConcurrentHashMap<String, String>> langs
        = new ConcurrentHashMap<String, ConcurrentHashMap<String, String>>();

  /**
   * Synchronized so that requests arriving at the same time load an app only once. reload forces a
   * fresh read that replaces the cached map as a whole. A failed load throws with the app name and
   * keeps any older map in the cache.
   */
  public synchronized static ConcurrentHashMap<String, String> init(String appName, boolean reload) throws Exception {
    ConcurrentHashMap<String, String> app = langs.get(appName);
    if (reload || SysUtil.isEmpty(app)) {
      String appRoot = ServerConfig.getString("appRoot");
      try {
        ScriptObjectMirror lang = JSUtil.run(appRoot + "/" + appName + "/serverApp/nls/appi18n.js", null);
        app = new ConcurrentHashMap<String, String>();
        put(app, lang, "");
        langs.put(appName, app);
      } catch (Throwable e) {
        throw new Exception("I18n initialize failed. The appName is " + appName);
      }
      SysUtil.log(1, "I18n", "I18n - " + appName + " initialize OK.");
    }
    return app;
  }

  /**
   * Example: {a:{b:'x'}, c:1} gives a.b=x and c=1; the trailing-dot check keeps a prefix that
   * already ends in a dot from doubling it.
   */
  public static ConcurrentHashMap<String, String> put(ConcurrentHashMap<String, String> map, ScriptObjectMirror obj, String parentname) {
    if (!SysUtil.isEmpty(parentname) && !parentname.endsWith("."))
      parentname += ".";
    String[] ns = obj.getOwnKeys(true);
    for (String n : ns) {
      Object val = obj.get(n);
      if (val instanceof ScriptObjectMirror)
        put(map, (ScriptObjectMirror)val, parentname + n);
      else
        map.put(parentname + n, val.toString());
    }
    return map;
  }

  public static String optLanguage(String appName, String lang) throws Exception {
    ConcurrentHashMap<String, String> app = langs.get(appName);
    if (app == null) {
      // Loads the app's messages on first use, so langFormat finds the map in the cache
      // afterwards.
      app = init(appName, false);
    }
    return "root";
  }

  public static String langFormat(String appName, String lang, String key, String... args) throws Exception  {
    lang = optLanguage(appName, lang);
    ConcurrentHashMap<String, String> app = langs.get(appName);
    String str = app.get(key);
    if (str == null)  return key;
    // Each argument fills the marker of its index, so 'Hi {0} and {1}' with Ann and Bob gives 'Hi
    // Ann and Bob'.
    int i = 0;
    for (String s: args) {
      str = SysUtil.replace(str, "{" + i++ +"}", s);
    }
    return str;
  }

  public static String format(String appName, String lang, String key, String... args) throws Exception  {
    return langFormat(appName, lang, key, args);
  }

  public static String format(HttpServletRequest request, String key, String... args) throws Exception {
    return langFormat(request.getAttribute("app.appName").toString(), request.getAttribute("app.lang").toString(), key, args);
  }
}
