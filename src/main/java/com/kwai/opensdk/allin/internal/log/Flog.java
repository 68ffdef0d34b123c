/*
 * Static logging front end that sends every message to the logger wrapper held by GlobalData, when
 * one is set. It also writes each message to logcat when the All_ tag is enabled at DEBUG.
 * Statistics events take the same wrapper route through report and are dropped when no wrapper
 * exists.
 */
package com.kwai.opensdk.allin.internal.log;

import android.util.Log;

import com.kwai.opensdk.allin.client.enums.LogLevel;
import com.kwai.opensdk.allin.internal.GlobalData;

import java.util.Map;

/**
 * 日志类
 */
public class Flog {

    public static final String TAG = "All_";

    public static void report(String eventName, Map<String, String> kv) {
        if (GlobalData.getLoggerWrapper() != null) {
            GlobalData.getLoggerWrapper().onStatistics(eventName, kv);
        }
    }

    public static void v(String tag, String msg) {
        log(LogLevel.VERSION, tag, msg);
    }

    public static void d(String tag, String msg) {
        log(LogLevel.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        log(LogLevel.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        log(LogLevel.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        log(LogLevel.ERROR, tag, msg);
    }

    public static void logException(Throwable e) {
        log(LogLevel.ERROR, TAG, e.getMessage());
    }

    public static void a(String tag, String msg) {
        log(LogLevel.ASSERT, tag, msg);
    }

    /**
     * The wrapper receives the level and the tag joined to the message. Logcat always gets a
     * debug-priority line under TAG whatever the level, with the caller's tag as a prefix.
     */
    public static void log(LogLevel logLevel, String tag, String msg) {
        if (GlobalData.getLoggerWrapper() != null) {
            GlobalData.getLoggerWrapper().logCallBak(logLevel, tag + msg);
        }
        if (isLoggable()) {
            Log.d(TAG, tag + msg);
        }
    }

    /**
     * True when TAG is loggable at DEBUG, so callers can skip building debug-only text.
     */
    public static boolean debug() {
        return isLoggable();
    }

    private static boolean isLoggable() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }
}
