/*
 * Holds process-wide server parameters in one thread-safe map from string keys to string values.
 * The put overloads load parameters from JSON text, JSONObject, Nashorn script objects, plain maps
 * or VarData trees, flattening nested objects into dotted keys such as "db.url". The set overloads
 * store single values as their text form, and the typed getters parse that text back. The
 * defaulted getters return the default when a value is missing or empty. init merges script
 * params, sets SysUtil.debugLevel from "debugLevel" and then marks initOk; no method here removes
 * a key.
 */
package com.alretia.server;

import com.alretia.util.SysUtil;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.json.JSONException;
import org.json.JSONObject;

public class Server {

    /**
     * Shared by every static method; ConcurrentHashMap rejects null keys and values, so each
     * stored value is non-null text.
     */
    private static final ConcurrentHashMap<String, String> _params = new ConcurrentHashMap<>();
    /**
     * Set to true only after a successful init and never reset here.
     */
    public static boolean initOk = false;

    /**
     * synchronized serializes init calls against each other only; the other static methods are not
     * synchronized.
     */
    public synchronized static void init(ScriptObjectMirror params) throws Exception {
        try {
            // Params are merged into the existing map with no prefix; any failure becomes one
            // generic exception.
            Server.put(params, "");
        } catch (Throwable e) {
            throw new Exception("Server initialize failed, error params.");
        }

        // set debug level
        String s = Server.getString("debugLevel", "");
        
        // Level names match case-insensitively and map to 0–3, so "warn" gives 2, while a missing
        // key, "TRACE" or any other text gives 3, the same as ERROR.
        if (s.equalsIgnoreCase("DEBUG")) {
            SysUtil.debugLevel = 0;
        } else if (s.equalsIgnoreCase("INFO")) {
            SysUtil.debugLevel = 1;
        } else if (s.equalsIgnoreCase("WARN")) {
            SysUtil.debugLevel = 2;
        } else if (s.equalsIgnoreCase("ERROR")) {
            SysUtil.debugLevel = 3;
        } else SysUtil.debugLevel = 3;

        initOk = true;
        SysUtil.log(1, "Server", "Server initialize OK.");
        SysUtil.log(1, "Server", "DebugLevel is " + s + ".");
    }
    
    public static ConcurrentHashMap<String, String> put(String params, String parentname) throws Exception {
        // Malformed text throws JSONException here, before anything is stored.
        JSONObject obj = new JSONObject(params);
        return put(obj, parentname);
    }
    
    // nested objects are flattened into dotted keys
    public static ConcurrentHashMap<String, String> put(ScriptObjectMirror obj, String parentname) {
        // Appends a dot to a non-empty prefix only when it lacks one, so parent "db" with key
        // "url" stores "db.url", and "db." is kept as is.
        if (!SysUtil.isEmpty(parentname) && !parentname.endsWith(".")) {
            parentname += ".";
        }

        String[] ns = obj.getOwnKeys(true);

        for (String n : ns) {
            Object val = obj.get(n);

            if (val instanceof ScriptObjectMirror) {
                // The prefix is passed without its dot, and the recursive call adds it;
                // {db:{pool:{name:"a"}}} yields "db.pool.name" = "a".
                Server.put((ScriptObjectMirror)val, parentname + n);
            } else {
                // Every non-object value, including arrays and numbers, is stored as its toString
                // text; null is stored as the empty string, as set() does.
                Server._params.put(parentname + n, val == null ? "" : val.toString());
            }
        }

        return _params;
    }
    
    // nested objects are flattened into dotted keys
    public static ConcurrentHashMap<String, String> put(JSONObject obj, String parentname) throws JSONException {
        if (!SysUtil.isEmpty(parentname) && !parentname.endsWith(".")) {
            parentname += ".";
        }

        String[] ns = JSONObject.getNames(obj);
        // getNames returns null for an empty object.
        if (ns == null) {
            return _params;
        }

        for (String n : ns) {
            Object val = obj.get(n);

            if (val instanceof JSONObject) {
                Server.put((JSONObject)val, parentname + n);
            } else {
                // A JSON null arrives as JSONObject.NULL and is stored as the text "null", unlike
                // the script overload, which stores "".
                Server._params.put(parentname + n, val.toString());
            }
        }

        return _params;
    }
    
    /**
     * Copies entries verbatim under the prefix; a null value makes ConcurrentHashMap.put throw
     * NullPointerException partway, leaving the earlier entries stored.
     */
    public static ConcurrentHashMap<String, String> put(HashMap<String, String> obj, String parentname) {
        if (!SysUtil.isEmpty(parentname) && !parentname.endsWith(".")) {
            parentname += ".";
        }

        Set<Map.Entry<String, String>> es = obj.entrySet();

        for (Map.Entry<String, String> e : es) {
            Server._params.put(parentname + e.getKey(), e.getValue());
        }

        return _params;
    }

    /**
     * Walks parentId links from varId until an id is absent from vars, prepending each name; with
     * a{name "db"} and b{name "url", parentId "a"}, id b gives "db.url", and an unknown id gives
     * "". The parent links must end at such an absent id.
     */
    private static String getKeyFromId(HashMap<String, VarData> vars, String varId) {
        String s = "";
        VarData d;
        String id = varId;

        while ((d = vars.get(id)) != null) {
            if (!s.isEmpty()) s = "." + s;
            s = d.name + s;
            id = d.parentId;
        }

        return s;
    }
    
    /**
     * Each entry, parents included, is stored under its full dotted name because isVar is not
     * consulted; the parent chain is walked afresh for every entry.
     */
    public static ConcurrentHashMap<String, String> put(HashMap<String, VarData> obj) {
        Set<Map.Entry<String, VarData>> es = obj.entrySet();

        for (Map.Entry<String, VarData> e : es) {
            String id = e.getKey();
            VarData vd = e.getValue();
            
            String name = getKeyFromId(obj, id);
            
            Server._params.put(name, vd.value);
        }

        return _params;
    }

    /**
     * Returns the live shared map, so a caller's changes are seen by all readers.
     */
    public static ConcurrentHashMap<String, String> getMap() throws Exception {
        if (_params == null) {
            throw new Exception("Server _params is null.");
        }

        return _params;
    }

    /**
     * Keys that SysUtil.isEmpty reports empty are rejected, and a null value is stored as "".
     */
    public static void set(String key, String value) throws Exception {
        if (SysUtil.isEmpty(key)) {
            throw new Exception("Server set params's key cannot be null.");
        }

        if (value == null) value = "";
        _params.put(key, value);
    }

    public static void set(String key, boolean value) throws Exception {
        Server.set(key, Boolean.toString(value));
    }

    public static void set(String key, int value) throws Exception {
        Server.set(key, Integer.toString(value));
    }

    public static void set(String key, long value) throws Exception {
        Server.set(key, Long.toString(value));
    }

    public static void set(String key, float value) throws Exception {
        Server.set(key, Float.toString(value));
    }

    public static void set(String key, double value) throws Exception {
        Server.set(key, Double.toString(value));
    }

    public static void set(String key, Date date) throws Exception {
        // Stores Timestamp text (yyyy-mm-dd hh:mm:ss.fffffffff), the form that getDate reads back
        // with Timestamp.valueOf.
        Server.set(key, new Timestamp(date.getTime()).toString());
    }

    public static String getString(String key) throws Exception {
        // Returns null for a missing key.
        return _params.get(key);
    }

    public static String getString(String key, String defaultValue) throws Exception {
        String s = _params.get(key);
        // Empty stored text counts as missing here, so set(key, null) followed by this call yields
        // the default.
        if (SysUtil.isEmpty(s)) {
            return defaultValue;
        }

        return s;
    }

    public static boolean getBool(String key) throws Exception {
        return SysUtil.getBool(Server.getString(key));
    }

    public static boolean getBool(String key, boolean defaultValue) {
        try {
            return SysUtil.getBool(Server.getString(key));
        } catch (Throwable e) {
            // Any failure in the lookup or in SysUtil.getBool falls back to the default.
            return defaultValue;
        }
    }

    public static int getInt(String key) throws Exception {
        // A missing key passes null to parseInt, which throws NumberFormatException.
        return Integer.parseInt(Server.getString(key));
    }

    public static int getInt(String key, int defaultValue) throws Exception {
        String k = Server.getString(key);
        // Only a missing or empty value falls back; non-numeric text such as "abc" still throws.
        if (SysUtil.isEmpty(k)) {
            return defaultValue;
        } else {
            return Integer.parseInt(k);
        }
    }

    public static long getLong(String key) throws Exception {
        // A missing key passes null to parseLong, which throws NumberFormatException.
        return Long.parseLong(Server.getString(key));
    }

    public static long getLong(String key, long defaultValue) throws Exception {
        String k = Server.getString(key);
        if (SysUtil.isEmpty(k)) {
            return defaultValue;
        } else {
            return Long.parseLong(k);
        }
    }

    public static float getFloat(String key) throws Exception {
        return Float.parseFloat(Server.getString(key));
    }

    public static float getFloat(String key, float defaultValue) throws Exception {
        String k = Server.getString(key);
        if (SysUtil.isEmpty(k)) {
            return defaultValue;
        } else {
            return Float.parseFloat(k);
        }
    }

    public static double getDouble(String name) throws Exception {
        return Double.parseDouble(Server.getString(name));
    }

    public static double getDouble(String key, double defaultValue) throws Exception {
        String k = Server.getString(key);
        if (SysUtil.isEmpty(k)) {
            return defaultValue;
        } else {
            return Double.parseDouble(k);
        }
    }

    public static Date getDate(String key) throws Exception {
        String k = Server.getString(key);
        // A missing or empty value yields null; other text must be in Timestamp format, or valueOf
        // throws IllegalArgumentException.
        if (SysUtil.isEmpty(k)) {
            return null;
        } else {
            return Timestamp.valueOf(k);
        }
    }

    public static Date getDate(String key, String defaultValue) throws Exception {
        String k = Server.getString(key);
        if (SysUtil.isEmpty(k)) {
            // The default goes through the same parse, so it must also be Timestamp text.
            return Timestamp.valueOf(defaultValue);
        } else {
            return Timestamp.valueOf(k);
        }
    }
    
}
