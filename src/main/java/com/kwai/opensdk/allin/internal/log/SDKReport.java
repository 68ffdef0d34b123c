/*
 * Names the analytics events the SDK emits and sends them through Flog.report, which hands the
 * name and parameter map to the statistics callback of the GlobalData logger wrapper. Nothing is
 * queued or stored here, so an event is simply discarded when no wrapper exists.
 */
package com.kwai.opensdk.allin.internal.log;

import java.util.Map;

/**
 * 事件收集
 */
public class SDKReport {

    /**
     * Event keys passed as the first argument of report; each string is the event name the
     * statistics callback receives.
     */
    public final static String ALLIN_SDK_LAUNCH = "allin_sdk_launch";
    public final static String ALLIN_SDK_INIT = "allin_sdk_init";
    public final static String ALLIN_SDK_LOGIN = "allin_sdk_login";
    public final static String ALLIN_SDK_GAME_DETAIL = "allin_sdk_game_detail";
    public final static String ALLIN_SDK_BIND = "allin_sdk_bind";
    public final static String ALLIN_SDK_SWITCHACCOUNT = "allin_sdk_switchaccount";
    public final static String ALLIN_SDK_LOGOUT = "allin_sdk_logout";
    public final static String ALLIN_SDK_PAY = "allin_sdk_pay";

    public final static String ALLIN_SDK_PAY_START = "allin_sdk_pay_start";

    public final static String ALLIN_SDK_PAY_FAIL = "allin_sdk_pay_fail";
    public final static String ALLIN_REALNAME_REGISTER = "allin_sdk_realname";
    public final static String ALLIN_ANTI_ADDICTION = "allin_sdk_antiaddict";
    public final static String ALLIN_SDK_LINK = "allin_sdk_link";
    public final static String ALLIN_SDK_VOIP_ENTER = "allin_sdk_voip_enter";
    public final static String ALLIN_SDK_VOIP_EXIT = "allin_sdk_voip_exit";
    public final static String ALLIN_SDK_FILE_UPLOAD = "allin_sdk_file_upload";
    public final static String ALLIN_SDK_CRASH_INFO = "allin_sdk_crash_info";
    public final static String ALLIN_SDK_CDN_DOWNLOAD = "allin_sdk_cdn_download";
    public final static String ALLIN_SDK_SECURITY = "allin_sdk_security";

    public final static String ALLIN_SDK_UPLOAD_DEVICEID = "allin_sdk_deviceid";


    public final static String ALLIN_SDK_KWAI_SHARE = "allin_sdk_kwai_share";
    public final static String ALLIN_SDK_REFRESH_TOKEN = "allin_sdk_refresh_token";
    public final static String ALLIN_SDK_KWAI_SHARE_RESULT = "allin_sdk_kwai_share_result";
    public final static String ALLIN_SDK_AUTO_LOGIN = "allin_sdk_auto_login";

    private static final String BUGLY_CRASH_CALLBACK = "BUGLY_CRASH_CALLBACK";

    /**
     * The map is passed on as given, so callers build it per event; InitReporter, for instance,
     * sends ALLIN_SDK_INIT with an empty map.
     */
    public static void report(String key, Map<String, String> map) {
        Flog.report(key, map);
    }
}
