/*
 * Wraps one database connection for the life of a request and lets script code run SQL through it.
 * The constructor opens the connection and loads the table definitions for the named database. The
 * get*Sql builders turn script arguments into SQL text plus a params list stored back on the
 * argument object, and the _query overloads bind that list to positional marks before running the
 * statement. A returned result set stays open together with its statement in the shared st and rs
 * fields, so the caller must call destroy() once it is done. Other helpers read request values,
 * sort and paging settings, and wrap work in transactions.
 */
package com.alretia.server;

import com.alretia.util.DbUtil;
import com.alretia.util.JSUtil;
import com.alretia.util.SysUtil;
import com.alretia.util.WebUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.json.JSONException;
import org.json.JSONObject;

public class DbQueryBase {
    private final HttpServletRequest _request;
    private HttpServletResponse _response;
    private final ScriptObjectMirror _args;
    private final String _dbName;
    /**
     * Table definitions taken from the database config's tables entry, keyed by table name and
     * then field name; the get*Sql builders read each field's typetype, auto and default entries
     * from it.
     */
    private JSONObject dbTables;
    private Connection conn;
    private PreparedStatement st;
    /**
     * Last outcome of a run: -1 before anything has run, a ResultSet for queries, or an Integer
     * for updates and plain executes, so one field covers both kinds.
     */
    private Object rs;

    public DbQueryBase(HttpServletRequest request, HttpServletResponse response, String dbName, ScriptObjectMirror args) throws Exception {
        _request = request;
        _response = response;
        _args = args;
        _dbName = dbName;
        // The connection is opened here and held until destroy(), and every query and transaction
        // on this instance shares it.
        conn = DbUtil.getConnection(_dbName);
        ScriptObjectMirror tables = JSUtil.getJSObject(DbUtil.getDbConfig(_dbName), "tables");
        if (tables != null) dbTables = JSUtil.toJSONObject(tables);
        // -1 marks that nothing has run yet, the same value the _query methods return for empty
        // SQL.
        rs = -1;
    }

    public DbQueryBase(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // No script arguments are kept, so getString, getInt and getBoolean need the four-argument
        // form.
        this(request, response, "", null);
    }

    /**
     * Closes the statement, then the result set, then the connection, nulling each one so a second
     * call does nothing more.
     */
    public void destroy() throws SQLException {
        if (st != null) {
            st.close();
            st = null;
        }
        // rs may hold an Integer count instead, so only a real ResultSet is closed.
        if (rs != null && rs instanceof ResultSet) {
            DbUtil.closeResultSet((ResultSet) rs);
            rs = null;
        }
        if (conn != null) {
            DbUtil.closeConnection(conn);
            conn = null;
        }
    }

    protected String getString(String name) throws Exception {
        return SysUtil.replaceParameters(_request, _args.get(name).toString());
    }

    protected int getInt(String name, int defaultValue) throws Exception {
        // Empty text gives the default; any other text must parse as an int, or
        // NumberFormatException is thrown.
        String s = getString(name);
        if (SysUtil.isEmpty(s)) return defaultValue;
        return Integer.parseInt(s);
    }

    protected boolean getBoolean(String name, boolean defaultVal) throws Exception {
        String v = getString(name);
        // Empty text gives the default; any other text is turned into a boolean by
        // SysUtil.getBool.
        if (SysUtil.isEmpty(v)) return defaultVal;
        return SysUtil.getBool(v);
    }

    protected String getParameter(String name) throws Exception {
        return WebUtil.fetchByName(_request, name).toString();
    }

    protected Object getAttribute(String name) throws Exception {
        Object obj = _request.getAttribute(name);
        // A request attribute wins over a request parameter of the same name; the result is null
        // when neither exists.
        if (obj == null) obj = _request.getParameter(name);
        return obj;
    }

    /**
     * The words null and not null, in any letter case, also match or exclude empty strings.
     * Example: (name, "NULL") gives name is null or name = '', while (name, "x") gives name = 'x'.
     */
    public String getEqualStr(String field, String val) {
        if ("null".equals(val.toLowerCase()))
            return field + " is null or " + field + " = ''";
        if ("not null".equals(val.toLowerCase()))
            return field + " is not null and " + field + " <> ''";
        return field + " = '" + val + "'";
    }

    /**
     * A value containing %* is used as the pattern as given; any other value is wrapped to match
     * anywhere, so (title, "ab") gives title like '%ab%'.
     */
    public String getLikeStr(String field, String val) {
        if (val.contains("%*"))
            return field + " like '" + val + "'";
        return field + " like '%" + val + "%'";
    }

    /**
     * Each array slot holds a condition, either SQL text or a nested array handled by recursion,
     * and a logic word that joins it to what came before. Empty conditions are dropped, each kept
     * one is put in brackets, and the first kept one takes no logic word. Example:
     * [{condition:'a=1'},{logic:'and',condition:'b=2'}] gives (a=1) and (b=2).
     */
    public String getWhere(ScriptObjectMirror where) {
        String r = "";
        int l = where.size();
        for (int i = 0; i < l; i++) {
            ScriptObjectMirror so = (ScriptObjectMirror) where.getSlot(i);
            Object obj = so.get("condition");
            String s;
            if (obj instanceof String)
                s = obj.toString();
            else
                s = getWhere((ScriptObjectMirror) obj);
            if ("".equals(r)) {
                if (!"".equals(s))
                    r = "(" + s + ")";
            } else {
                if (!"".equals(s))
                    r += " " + so.get("logic") + " (" + s + ")";
            }
        }
        return r;
    }

    public String getWhere(Object where) {
        // A missing or non-array where gives an empty clause, which the builders treat as no
        // filter.
        if (where instanceof ScriptObjectMirror) return getWhere((ScriptObjectMirror) where);
        return "";
    }

    /**
     * Takes the first request parameter whose name starts with sort and is longer than five
     * characters, dropping the first five characters; otherwise uses defaultSort from args. A +
     * sign is removed and - becomes desc, so the sign follows its field. Example: a parameter
     * named sort_date-,name+ gives date-,name+, then date-,name, then order by date desc,name.
     */
    public String getOrderBy(ScriptObjectMirror args) {
        String s = "";
        boolean sort = false;
        // The container's enumeration order decides which parameter wins when several sort
        // parameters are sent.
        Enumeration<String> ps = _request.getParameterNames();
        while (ps.hasMoreElements()) {
            String p = ps.nextElement();
            if (p.startsWith("sort") && p.length() > 5) {
                String r = p.substring(5);
                // Field names, commas and +/- signs only: the text goes into the SQL.
                if (!r.matches("[\\w.,+-]*"))
                    throw new IllegalArgumentException("Invalid sort: " + r);
                sort = true;
                s = r;
                break;
            }
        }
        if (!sort) {
            s = args.get("defaultSort").toString();
            // When there is no defaultSort either, this returns early and writes no orderby into
            // args.
            if (SysUtil.isEmpty(s)) return "";
        }
        if (!SysUtil.isEmpty(s)) {
            s = SysUtil.replace(s, "+", "");
            s = SysUtil.replace(s, "-", " desc");
            s = "order by " + s;
        }
        // The clause is also stored on args under orderby, so later steps can read it from the
        // same object.
        args.put("orderby", s);
        return s;
    }

    /**
     * Paging comes from a Range header or, without one, from the start and count request values;
     * start, count and end are all written to args. Example: Range items=10-19 gives start 10, end
     * 19, count 10 and limit 10, 10; start=20 with count=5 gives end 24 and limit 20, 5.
     */
    public String getLimit(ScriptObjectMirror args) throws Exception {
        String r = _request.getHeader("Range");
        int count, start, end;
        if (!SysUtil.isEmpty(r)) {
            // Range header of the form "items=start-end"
            r = r.substring(6);
            count = r.indexOf("-");
            // A missing or non-numeric bound falls back to 0 through toInt.
            start = SysUtil.toInt(r.substring(0, count), 0);
            end = SysUtil.toInt(r.substring(count + 1), 0);
            count = end - start + 1;
        } else {
            start = SysUtil.toInt(WebUtil.fetchByName(_request, "start"), 0);
            count = SysUtil.toInt(WebUtil.fetchByName(_request, "count"), 0);
            end = start + count - 1;
        }
        args.put("start", start);
        args.put("count", count);
        args.put("end", end);
        // A count below 1, such as when neither header nor values are sent, gives an empty limit,
        // meaning no paging.
        if (count < 1) {
            args.put("limit", "");
            return "";
        }
        r = "limit " + start + ", " + count;
        args.put("limit", r);
        return r;
    }

    /**
     * Runs one statement in one of three modes: query uses executeQuery, update uses
     * executeUpdate, and any other type uses execute. Execute returns the result set, or 1 when
     * the statement gives none. Empty SQL returns -1 without touching the connection, and an empty
     * type means query.
     */
    protected Object _query(String sql, ScriptObjectMirror options, String type) throws Exception {
        Object result = -1;
        if (SysUtil.isEmpty(sql))
            return result;
        if (SysUtil.isEmpty(type))
            type = "query";
        // Reset so that a failure does not leave the previous run's outcome in rs.
        rs = -1;
        try {
            st = conn.prepareStatement(sql);
            // The values that getInsertSql, getUpdateSql and getDeleteSql leave in params.
            Object params = JSUtil.get(options, "params");
            // Values are bound in list order to 1-based positions, so the list must match the ?
            // marks in the SQL; a missing or non-list params binds nothing.
            if (params instanceof List)
                for (int i = 0; i < ((List<?>) params).size(); i++)
                    st.setObject(i + 1, ((List<?>) params).get(i));
            if ("query".equals(type)) {
                rs = st.executeQuery();
            } else if ("update".equals(type)) {
                rs = st.executeUpdate();
            } else {
                if (st.execute()) {
                    rs = st.getResultSet();
                } else {
                    rs = 1;
                }
            }
            result = rs;
        } catch (Throwable e) {
            SysUtil.log(3, "riasdb", "Execute error... \n" + sql + "\n");
            throw new Exception(e + "\n" + sql);
        } finally {
            // A result set goes back open, with its statement; destroy() closes them.
            if (st != null && !(result instanceof ResultSet)) {
                st.close();
                st = null;
            }
            // Closes a result set here only when it is not the one being returned.
            if (rs != null && rs instanceof ResultSet && result != rs)
                DbUtil.closeResultSet((ResultSet) rs);
        }
        return result;
    }

    /**
     * Without an sql key nothing runs and -1 comes back; the same object also supplies params.
     */
    protected Object _query(ScriptObjectMirror args, String type) throws Exception {
        String sql = "";
        if (args.containsKey("sql"))
            sql = JSUtil.getString(args, "sql");
        return _query(sql, args, type);
    }

    protected Object _query(String sql, String type) throws Exception {
        // No options means no params, so the SQL must contain no ? marks.
        return _query(sql, null, type);
    }

    /**
     * Runs each SQL in order without parameters, closing each statement before the next; a failing
     * statement stops the rest. Both outcomes of the last statement map to 1, so success returns 1
     * and empty input returns -1.
     */
    protected int _querySqls(String[] sqls, ScriptObjectMirror options) throws Exception {
        int result = -1;
        if (SysUtil.isEmpty(sqls) || sqls.length < 1)
            return result;
        String sql = "";
        rs = -1;
        try {
            int l = sqls.length;
            for (int i = 0; i < l; i++) {
                sql = sqls[i];
                st = conn.prepareStatement(sql);
                if (st.execute()) {
                    rs = st.getResultSet();
                } else {
                    rs = 1;
                }
                st.close();
                st = null;
            }
            if (rs instanceof ResultSet) result = 1;
            else result = (int) rs;
        } catch (Throwable e) {
            SysUtil.log(3, "riasdb", "Execute error... \n" + sql + "\n");
            throw new Exception(e + "\n" + sql);
        } finally {
            if (!SysUtil.isEmpty(rs) && rs instanceof ResultSet)
                DbUtil.closeResultSet((ResultSet) rs);
        }
        return result;
    }

    /**
     * Starts a transaction with the isolation option, calls the script function with scope as this
     * and the connection as its argument, and ends the transaction with the function's result. A
     * non-function leaves the result at -1, and errors are logged rather than thrown, so the
     * caller only ever sees the number.
     */
    public int transaction(ScriptObjectMirror func, ScriptObjectMirror options, ScriptObjectMirror scope) throws Exception {
        int result = -1;
        try {
            DbUtil._beginTransaction(conn, JSUtil.getString(options, "isolation"));
            if (func.isFunction())
                result = (int) func.call(scope, conn);
            DbUtil._endTransaction(conn, result);
        } catch (Throwable e) {
            result = -1;
            SysUtil.log(3, "riasdb", "Transaction error." + e);
        } finally {
            DbUtil._endTransaction(conn, result);
        }
        return result;
    }

    /**
     * Follows the same pattern as transaction but runs the SQL list through _querySqls, so the
     * result is 1 on success and -1 for an empty list or any failed statement.
     */
    public int transactionSqls(String[] sqls, ScriptObjectMirror options) throws JSONException, SQLException {
        int result = -1;
        try {
            DbUtil._beginTransaction(conn, JSUtil.getString(options, "isolation"));
            Object r = _querySqls(sqls, options);
            if (r instanceof ResultSet) result = 1;
            else result = (int) r;
            DbUtil._endTransaction(conn, result);
        } catch (Throwable e) {
            result = -1;
            SysUtil.log(3, "riasdb", "Transaction error." + e);
        } finally {
            DbUtil._endTransaction(conn, result);
        }
        return result;
    }

    public ResultSet query(String sql) throws Exception {
        // Empty SQL makes _query return -1, so this cast then throws ClassCastException.
        return (ResultSet) _query(sql, "query");
    }

    public ResultSet query(ScriptObjectMirror args) throws Exception {
        return (ResultSet) _query(args, "query");
    }

    public ResultSet query(String sql, ScriptObjectMirror options) throws Exception {
        return (ResultSet) _query(sql, options, "query");
    }

    public int execute(ScriptObjectMirror args) throws Exception {
        return (int) _query(args, "execute");
    }

    public int execute(String sql, ScriptObjectMirror options) throws Exception {
        return (int) _query(sql, options, "execute");
    }

    public int update(ScriptObjectMirror args) throws Exception {
        // Returns the row count from executeUpdate, or -1 when args has no sql.
        return (int) _query(args, "update");
    }

    public int update(String sql, ScriptObjectMirror options) throws Exception {
        return (int) _query(sql, options, "update");
    }

    /**
     * Builds an insert from the values object, keeping only fields the table definition knows and
     * skipping auto fields, blob fields and undefined values. A non-empty value becomes a ? mark
     * with the value added to params. A null or NaN value takes the field's default, quoted for
     * string and date, or else null. Empty text becomes '' for strings and the default or null for
     * the other listed types. Example: {name:'a', age:''}, with age an int with no default, gives
     * (name,age) values (?,null) and params [a]. With no usable field the SQL stays empty, which
     * _query runs as nothing.
     */
    public String getInsertSql(ScriptObjectMirror args) throws JSONException {

        String table = JSUtil.getString(args, "table");
        // Throws JSONException when the table has no definition, so only configured tables can be
        // used.
        JSONObject tb = dbTables.getJSONObject(table);
        Object _vals = JSUtil.get(args, "values");
        String where = getWhere(args.get("where"));
        String sql = "";
        List<Object> params = new ArrayList<>();
        StringBuilder sfns = new StringBuilder();
        StringBuilder svals = new StringBuilder();
        if (_vals instanceof ScriptObjectMirror) {
            ScriptObjectMirror vals = (ScriptObjectMirror) _vals;
            // Own keys of the values object, including non-enumerable ones.
            String[] ns = vals.getOwnKeys(true);
            for (String fn : ns) {
                if (!tb.has(fn)) continue;
                JSONObject field = tb.getJSONObject(fn);
                if (field.has("auto") && field.getBoolean("auto")) continue;
                String tp = field.getString("typetype").toLowerCase();
                String val = SysUtil.toString(vals.get(fn), null);
                // A value whose text is undefined is left out of the column list, so the database
                // fills that column itself.
                if ("undefined".equals(val) || "blob".equals(tp)) continue;
                if (val == null || "NaN".equals(val)) {
                    if (field.has("default")) {
                        switch (tp) {
                            case "string":
                                val = "'" + field.getString("default") + "'";
                                break;
                            case "date":
                                val = "'" + field.getString("default") + "'";
                                break;
                            default:
                                val = field.getString("default");
                                break;
                        }
                    } else
                        val = "null";

                } else if ("".equals(val)) {
                    switch (tp) {
                        case "string":
                            val = "''";
                            break;
                        case "int":
                        case "decimal":
                        case "float":
                        case "boolean":
                            if (field.has("default"))
                                val = field.getString("default");
                            else
                                val = "null";
                            break;
                        case "date":
                            val = field.has("default") ? "'" + field.getString("default") + "'" : "null";
                            break;
                    }
                } else {
                    // Boolean fields bind a converted boolean; all other types bind the raw text
                    // and leave the conversion to the driver.
                    params.add("boolean".equals(tp) ? SysUtil.toBoolean(val) : val);
                    val = "?";
                }
                sfns.append((sfns.length() > 0) ? "," + fn : fn);
                svals.append((svals.length() > 0) ? "," + val : val);
            }
            if (svals.length() > 0)
                sql = "insert into " + table + "\n"
                        + "       (" + sfns.toString() + ")\n"
                        + "values (" + svals.toString() + ")"
                        + ((SysUtil.isEmpty(where)) ? "" : ("\nwhere " + where));
        }
        // params is set even when empty, so a list left from an earlier call on the same args is
        // replaced.
        args.put("params", params);
        return sql;
    }

    public int insertRecord(ScriptObjectMirror args) throws Exception {
        // An explicit sql key wins over building one; params from args are bound either way, so a
        // hand-written sql must come with matching params or none.
        String sql = (args.containsKey("sql")) ? JSUtil.getString(args, "sql") : getInsertSql(args);
        return execute(sql, args);
    }

    /**
     * Deletes by id only: a string _idDirty gives id = ?, and an object gives id in(...) with one
     * ? for each value of its own enumerable keys. Example: {a:'3',b:'7'} gives where id in(?,?)
     * with params [3,7]. When _idDirty is neither form, this throws rather than build a delete
     * with no where.
     */
    public String getDeleteSql(ScriptObjectMirror args) throws JSONException, Exception {
        String table = JSUtil.getString(args, "table");
        JSONObject tb = dbTables.getJSONObject(table);
        Object _idDirty = JSUtil.get(args, "_idDirty");
        String where = "";
        List<Object> params = new ArrayList<>();
        StringBuilder ids = new StringBuilder();
        if (_idDirty instanceof String) {
            params.add(_idDirty);
            where = " id = ?";
        } else if (_idDirty instanceof ScriptObjectMirror) {
            ScriptObjectMirror so = (ScriptObjectMirror) _idDirty;
            String[] ns = so.getOwnKeys(false);
            for (String n : ns) {
                if (ids.length() > 0) ids.append(",");
                ids.append("?");
                params.add(JSUtil.getString(so, n));
            }
            where = " id in(" + ids.toString() + ")";
        }
        if (SysUtil.isEmpty(where))
            throw new Exception("function deleteRecord Error. No 'where'.");
        String sql = "delete from " + table + "\n"
                + "where " + where;
        args.put("params", params);
        return sql;
    }

    public int deleteRecord(ScriptObjectMirror args) throws Exception {
        // Runs in execute mode, which returns 1 when the statement gives no result set.
        String sql = (args.containsKey("sql")) ? JSUtil.getString(args, "sql") : getDeleteSql(args);
        return execute(sql, args);
    }

    /**
     * Builds the set list with the same field rules as getInsertSql, also skipping any _idDirty
     * key inside sets, and throws when nothing is left to set. A present _idDirty replaces any
     * where built from args.where; with neither, this throws. Example: sets {name:'x'} with
     * _idDirty '5' gives update t r set name = ? where id = ? and params [x,5].
     */
    public String getUpdateSql(ScriptObjectMirror args) throws Exception {

        String table = JSUtil.getString(args, "table");
        JSONObject tb = dbTables.getJSONObject(table);
        Object _idDirty = JSUtil.get(args, "_idDirty");
        Object _sets = JSUtil.get(args, "sets");
        String sets;
        String where = getWhere(args.get("where"));
        String sql = "";
        List<Object> params = new ArrayList<>();
        StringBuilder ids = new StringBuilder();
        StringBuilder ssets = new StringBuilder();
        if (_sets instanceof ScriptObjectMirror) {
            ScriptObjectMirror vals = (ScriptObjectMirror) _sets;
            String[] ns = vals.getOwnKeys(true);
            for (String fn : ns) {
                if ("_idDirty".equals(fn) || !tb.has(fn)) continue;
                JSONObject field = tb.getJSONObject(fn);
                if (field.has("auto") && field.getBoolean("auto")) continue;
                String tp = field.getString("typetype").toLowerCase();
                String val = SysUtil.toString(vals.get(fn), null);
                if ("undefined".equals(val) || "blob".equals(tp)) continue;
                if (val == null || "NaN".equals(val)) {
                    if (field.has("default")) {
                        switch (tp) {
                            case "string":
                                val = "'" + field.getString("default") + "'";
                                break;
                            case "date":
                                val = "'" + field.getString("default") + "'";
                                break;
                            default:
                                val = field.getString("default");
                                break;
                        }
                    } else
                        val = "null";
                } else if ("".equals(val)) {
                    switch (tp) {
                        case "string":
                            val = "''";
                            break;
                        case "int":
                        case "decimal":
                        case "float":
                        case "boolean":
                            if (field.has("default"))
                                val = field.getString("default");
                            else
                                val = "null";
                            break;
                        case "date":
                            val = field.has("default") ? "'" + field.getString("default") + "'" : "null";
                            break;
                    }
                } else {
                    params.add("boolean".equals(tp) ? SysUtil.toBoolean(val) : val);
                    val = "?";
                }
                ssets.append((ssets.length() > 0) ? "," + fn + " = " + val : fn + " = " + val);
            }
        }
        if (SysUtil.isEmpty(ssets))
            throw new Exception("function updateRecord Error. No 'set'.");
        sets = "set " + ssets.toString();
        // Id values are added after the set values, matching the order of the ? marks in set and
        // then where.
        if (_idDirty instanceof String) {
            params.add(_idDirty);
            where = " id = ?";
        } else if (_idDirty instanceof ScriptObjectMirror) {
            ScriptObjectMirror so = (ScriptObjectMirror) _idDirty;
            String[] ns = so.getOwnKeys(false);
            for (String n : ns) {
                if (ids.length() > 0) ids.append(",");
                ids.append("?");
                params.add(JSUtil.getString(so, n));
            }
            where = " id in(" + ids.toString() + ")";
        }
        if (SysUtil.isEmpty(where))
            throw new Exception("function deleteRecord Error. No 'where'.");
        sql = "update " + table + " r\n"
                + sets + " \n"
                + "where " + where;
        args.put("params", params);
        return sql;
    }

    public int updateRecord(ScriptObjectMirror args) throws Exception {
        // Runs in update mode, so the result is the row count from executeUpdate.
        String sql = (args.containsKey("sql")) ? JSUtil.getString(args, "sql") : getUpdateSql(args);
        return update(sql, args);
    }
}
