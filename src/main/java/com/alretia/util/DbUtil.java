/*
 * Opens JDBC connections from the per-app dbConfig entries of the loaded server config, and closes
 * result sets, statements and connections while only logging a failed close. It also brackets work
 * in a manual transaction: _beginTransaction and then _endTransaction on the same connection, with
 * autocommit off in between.
 */
package com.alretia.util;

import com.alretia.server.ServerConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class DbUtil {

    /**
     * The dbConfig entry named "<app>.<db>": entry db of app's dbConfig in the loaded config.
     */
    public static ScriptObjectMirror getDbConfig(String name) throws Exception {
        // Only the first dot splits the name, so "shop.main" reads appPackage.shop.dbConfig.main
        // and "a.b.c" takes "b.c" as the db part; a name with no dot goes straight to the error
        // below.
        int dot = name.indexOf('.');
        Object config = dot < 0 ? null
                : ServerConfig.get("appPackage." + name.substring(0, dot) + ".dbConfig." + name.substring(dot + 1));
        // A missing key and a value that is not a script object both end here, so callers see one
        // error for any unknown name.
        if (!(config instanceof ScriptObjectMirror)) {
            throw new Exception("Unknown database: " + name);
        }
        return (ScriptObjectMirror) config;
    }

    /** Opens a connection with the url, user and password of that dbConfig entry. */
    public static Connection getConnection(String name) throws Exception {
        ScriptObjectMirror config = getDbConfig(name);
        return DriverManager.getConnection(JSUtil.getString(config, "url"),
                JSUtil.getString(config, "user"), JSUtil.getString(config, "password"));
    }

    public static void closeResultSet(ResultSet rs) {
        try {
            if (rs != null) rs.close();
        } catch (SQLException e) {
            // Logged at level 2, so with SysUtil.debugLevel at its default of 3 a failed close
            // leaves no trace; the same holds in the other two close methods.
            SysUtil.log(2, "DbUtil", e.getMessage());
        }
    }

    public static void closeStatement(Statement st) {
        try {
            if (st != null) st.close();
        } catch (SQLException e) {
            SysUtil.log(2, "DbUtil", e.getMessage());
        }
    }

    public static void closeConnection(Connection conn) {
        try {
            if (conn != null) conn.close();
        } catch (SQLException e) {
            SysUtil.log(2, "DbUtil", e.getMessage());
        }
    }

    /** Turns autocommit off; isolation is a level name such as "READ_COMMITTED", "" keeps the default. */
    public static void _beginTransaction(Connection conn, String isolation) throws SQLException {
        // The name is matched in any letter case, so "read_committed" works; isolation must not be
        // null, and the level is set before autocommit goes off.
        switch (isolation.toUpperCase()) {
            case "": break;
            case "READ_UNCOMMITTED": conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED); break;
            case "READ_COMMITTED": conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED); break;
            case "REPEATABLE_READ": conn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ); break;
            case "SERIALIZABLE": conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE); break;
            default: throw new SQLException("Unknown isolation: " + isolation);
        }
        conn.setAutoCommit(false);
    }

    /** Commits when result is 0 or more, else rolls back; a finished transaction is left alone. */
    public static void _endTransaction(Connection conn, int result) throws SQLException {
        // Autocommit already on means no transaction is open, so a second call, or one without
        // _beginTransaction, does nothing.
        if (conn.getAutoCommit()) {
            return;
        }
        if (result >= 0) {
            conn.commit();
        } else {
            conn.rollback();
        }
        // Restores autocommit so the connection can be used outside a transaction again.
        conn.setAutoCommit(true);
    }
}
