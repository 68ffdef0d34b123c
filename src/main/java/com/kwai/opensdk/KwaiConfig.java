/*
 * Shared settings held as public static non-final strings, so any caller can reassign them.
 */
package com.kwai.opensdk;

/**
 * 某些仍需配置提供的信息
 */
public class KwaiConfig {
    public static String scopeUserInfo = "user_info";

    public static String defaultAppId = "1234";

    public static String responseTypeCode = "code";

    /**
     * Two scopes joined by a comma.
     */
    public static String scopeUserInfoLive = "user_info,live";

}
