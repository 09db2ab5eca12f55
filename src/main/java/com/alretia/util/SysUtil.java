/*
 * Gathers static helpers: level-filtered logging through SLF4J, one emptiness test used by the
 * converters, lenient conversions of loosely typed values to booleans, numbers, dates and strings,
 * and text helpers such as ${name} substitution from a request. The converters share one path: a
 * value is tested with isEmpty or parsed through toNumber, and a value that cannot be read falls
 * back to the caller's default instead of throwing, toDate aside.
 */
package com.alretia.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logging, emptiness checks and the conversions of script and request values.
 */
public class SysUtil {

    /** 0 DEBUG, 1 INFO, 2 WARN, 3 ERROR: only messages of this level or above are logged. */
    public static int debugLevel = 3;

    /**
     * Matches ${name} where the name is word characters and dots, e.g. "${user.id}" captures
     * "user.id"; other text is left as it is.
     */
    private static final Pattern PARAMETER = Pattern.compile("\\$\\{([\\w.]+)\\}");

    public static void log(int level, String tag, String text) {
        // With debugLevel 3, log(2, ...) returns here and only level 3 and up reaches the logger.
        if (level < debugLevel) {
            return;
        }
        Logger logger = LoggerFactory.getLogger(tag);
        switch (level) {
            case 0: logger.debug(text); break;
            case 1: logger.info(text); break;
            case 2: logger.warn(text); break;
            // Any level above 3 is logged as an error too.
            default: logger.error(text); break;
        }
    }

    public static void logRequest(int level, String name, HttpServletRequest request) {
        logRequest(level, name, request, null);
    }

    public static void logRequest(int level, String name, HttpServletRequest request, String text) {
        log(level, name, concat(request.getMethod(), " ", request.getRequestURI(), " from ", request.getRemoteAddr(),
                text == null ? "" : ": " + text));
    }

    public static boolean isEmpty(Object obj) {
        if (obj == null) return true;
        if (obj instanceof CharSequence) return ((CharSequence) obj).length() == 0;
        if (obj instanceof Object[]) return ((Object[]) obj).length == 0;
        if (obj instanceof Map) return ((Map<?, ?>) obj).isEmpty();
        if (obj instanceof Collection) return ((Collection<?>) obj).isEmpty();
        // Numbers, booleans and other objects count as present, even 0 or false.
        return false;
    }

    /** "true" or "1" is true, "false" or "0" false, in any letter case; other text throws. */
    public static boolean getBool(String s) {
        if ("true".equalsIgnoreCase(s) || "1".equals(s)) return true;
        if ("false".equalsIgnoreCase(s) || "0".equals(s)) return false;
        throw new IllegalArgumentException("Not a boolean: " + s);
    }

    public static boolean toBoolean(Object obj) {
        return toBoolean(obj, false);
    }

    public static boolean toBoolean(Object obj, boolean defaultValue) {
        // A Boolean skips parsing; text such as "yes" makes getBool throw, which turns into
        // defaultValue, as do null and "".
        if (obj instanceof Boolean) return (Boolean) obj;
        try {
            return isEmpty(obj) ? defaultValue : getBool(obj.toString());
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /** A Number as it is, or text parsed as a decimal; null when neither. */
    private static Number toNumber(Object obj) {
        if (obj instanceof Number) return (Number) obj;
        try {
            // null becomes "" here and BigDecimal rejects it, so null, blank and non-numeric text
            // all give null; spaces around a number are trimmed, e.g. " 42 " gives 42.
            return new BigDecimal(toString(obj).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static int toInt(Object obj) {
        return toInt(obj, 0);
    }

    public static int toInt(Object obj, int defaultValue) {
        Number n = toNumber(obj);
        // intValue drops a fraction, so "3.9" gives 3.
        return n == null ? defaultValue : n.intValue();
    }

    public static long toLong(Object obj) {
        return toLong(obj, 0L);
    }

    public static long toLong(Object obj, long defaultValue) {
        Number n = toNumber(obj);
        return n == null ? defaultValue : n.longValue();
    }

    public static float toFloat(Object obj) {
        return toFloat(obj, 0f);
    }

    public static float toFloat(Object obj, float defaultValue) {
        Number n = toNumber(obj);
        return n == null ? defaultValue : n.floatValue();
    }

    public static double toDouble(Object obj) {
        return toDouble(obj, 0d);
    }

    public static double toDouble(Object obj, double defaultValue) {
        Number n = toNumber(obj);
        return n == null ? defaultValue : n.doubleValue();
    }

    /** A Date as it is, or text in Timestamp form "yyyy-mm-dd hh:mm:ss[.f...]"; empty gives null. */
    public static Date toDate(Object obj) {
        if (obj instanceof Date) return (Date) obj;
        // Non-empty text in another form makes Timestamp.valueOf throw IllegalArgumentException
        // instead of falling back.
        return isEmpty(obj) ? null : Timestamp.valueOf(obj.toString());
    }

    public static Date toDate(Object obj, String defaultValue) {
        // defaultValue is parsed only when obj is empty, in the same Timestamp form.
        return isEmpty(obj) ? Timestamp.valueOf(defaultValue) : toDate(obj);
    }

    public static String toString(Object obj) {
        return toString(obj, "");
    }

    public static String toString(Object obj, String defaultValue) {
        return obj == null ? defaultValue : obj.toString();
    }

    /** Replaces every occurrence of the literal text from. */
    public static String replace(String text, String from, String to) {
        return text == null ? null : text.replace(from, to);
    }

    /** Fills each ${name} with the request's value of that name. */
    public static String replaceParameters(HttpServletRequest request, String text) {
        Matcher m = PARAMETER.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // quoteReplacement keeps $ and \ in a value literal; an absent parameter fills in ""
            // through fetchByName, e.g. "id=${id}" with no id gives "id=".
            m.appendReplacement(sb, Matcher.quoteReplacement(WebUtil.fetchByName(request, m.group(1)).toString()));
        }
        // Copies the text after the last match, which would be lost without it.
        m.appendTail(sb);
        return sb.toString();
    }

    public static String concat(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object o : parts) {
            // A null part appends the text "null".
            sb.append(o);
        }
        return sb.toString();
    }

    /** Milliseconds as "h:mm:ss.SSS". */
    public static String getHours(long millis) {
        // Hours do not wrap at 24: 3723004 ms gives "1:02:03.004" and 90000000 ms gives
        // "25:00:00.000".
        return String.format("%d:%02d:%02d.%03d", millis / 3600000, millis / 60000 % 60, millis / 1000 % 60, millis % 1000);
    }

    public static String getShortError(Throwable e) {
        // A null message shows as the word null, e.g. "NullPointerException: null".
        return e.getClass().getSimpleName() + ": " + e.getMessage();
    }
}
