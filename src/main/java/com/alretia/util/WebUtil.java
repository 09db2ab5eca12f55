/*
 * Reads request parameters and writes plain-text or JSON replies, with optional headers that turn
 * off client and proxy caching.
 */
package com.alretia.util;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class WebUtil {

    /** The request's value of that name, or "" when it has none. */
    public static Object fetchByName(HttpServletRequest request, String name) {
        String value = request.getParameter(name);
        return value == null ? "" : value;
    }

    public static void response(HttpServletResponse response, String text, int status, boolean noCache) throws IOException {
        // The status is set before write, since once the body is written the response may be
        // committed and a later status ignored.
        response.setStatus(status);
        write(response, text, noCache);
    }

    /** The handler's result as JSON, written by the script's own JSON.stringify. */
    public static void response(HttpServletResponse response, ScriptObjectMirror result, String method, boolean noCache) throws IOException {
        response.setContentType("application/json;charset=utf-8");
        // JSON is fetched from the result's own script global, so the text is what the script
        // itself would produce; a null result writes the literal null.
        write(response, result == null ? "null" : String.valueOf(((ScriptObjectMirror) result.eval("JSON")).callMember("stringify", result)), noCache);
    }

    private static void write(HttpServletResponse response, String text, boolean noCache) throws IOException {
        if (noCache) {
            response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
            response.setHeader("Pragma", "no-cache");
            // Expires 0 sends a date at the epoch, so the reply is already stale.
            response.setDateHeader("Expires", 0);
        }
        response.getWriter().write(text);
    }
}
