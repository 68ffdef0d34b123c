/*
 * Sends every SDK log line through one write method. When a host ILog has been installed with
 * setLog, the level, tag and message go to it unchanged; otherwise they go to android.util.Log.
 * The field is static and shared, so setLog affects all later lines from every caller, and
 * setLog(null) brings back the system log.
 */
package com.kwai.opensdk.common.util;

import android.util.Log;

import com.kwai.opensdk.allin.client.ILog;
import com.kwai.opensdk.allin.client.enums.LogLevel;

/**
 * SDK log: lines go to the host's ILog when one is set, otherwise to the system log.
 */
public final class Logger {

    private static ILog log;

    public static void setLog(ILog log) {
        Logger.log = log;
    }

    public static void v(String tag, String msg) {
        write(LogLevel.VERSION, tag, msg);
    }

    public static void d(String tag, String msg) {
        write(LogLevel.DEBUG, tag, msg);
    }

    public static void debug(String tag, String msg) {
        write(LogLevel.DEBUG, tag, msg);
    }

    public static void log(String tag, String msg) {
        write(LogLevel.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        write(LogLevel.INFO, tag, msg);
    }

    public static void e(String tag, String msg) {
        write(LogLevel.ERROR, tag, msg);
    }

    public static void error(String tag, String msg) {
        write(LogLevel.ERROR, tag, msg);
    }

    /**
     * The system-log fallback keeps two priorities only: ERROR stays ERROR, and every other level,
     * including the one v uses, prints as DEBUG. String.valueOf turns a null message into the text
     * "null", since Log.println rejects a null message.
     */
    private static void write(LogLevel level, String tag, String msg) {
        if (log != null) {
            log.log(level, tag, msg);
        } else {
            Log.println(level == LogLevel.ERROR ? Log.ERROR : Log.DEBUG, tag, String.valueOf(msg));
        }
    }
}
