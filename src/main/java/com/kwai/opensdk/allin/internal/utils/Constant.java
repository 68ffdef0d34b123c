/*
 * Mutable debug flags, plus endpoint URLs built by appending fixed paths to one host constant.
 */
package com.kwai.opensdk.allin.internal.utils;

/**
 * 全局常量
 */
public class Constant {
    /**
     * Not final, so it can be switched at runtime.
     */
    public static boolean DEBUG = false;
    public static boolean isUserTest = false;
    public static boolean sNeedRealTimeUploadMonitor = false;

    private static final String ALLIN_HOST = "https://allin.example";

    public static String getLoginUrl() {
        return ALLIN_HOST + "/game/login";
    }

    public static String getMonitorUrl() {
        return ALLIN_HOST + "/rest/monitor";
    }
}
