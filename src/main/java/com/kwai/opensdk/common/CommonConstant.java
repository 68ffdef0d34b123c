/*
 * Defines shared result codes and picks the login API host and the real-name certification URL,
 * choosing test or online addresses from the global config's test-environment flag.
 */
package com.kwai.opensdk.common;

import com.kwai.opensdk.common.globalconfig.GlobalConfigHolder;

public class CommonConstant {
    public static final int CODE_HTTP_SERVER_ERROR = 0; //服务器异常;
    public static final int SUCCESS = 1;

    /**
     * Negative codes in the -1000 range describe network, parameter and token failures of HTTP
     * calls, apart from the success and server-error codes above.
     */
    public static final int CODE_HTTP_ERROR_NO_NETWORK = -1000; //无网络连接;
    public static final int CODE_HTTP_ERROR_PARAMETER_ERROR = -1001; //参数异常;
    public static final int CODE_HTTP_NETWORK_TIMEOUT = -10002; //网络超时;
    public static final int CODE_BIND_CANCEL_NO_TOKEN = -1003; //或取不到token;
    public static final int CODE_BIND_CANCEL_TOKEN_EXPIRED = -1004; //token过期;
    public static final int CODE_TOKEN_NOT_EXISTENT = -1005; //不存在的token;

    /**
     * Codes in the -100 range are failures of the real-name certification flow, kept apart from
     * the HTTP codes.
     */
    public static final int CERTIFICATION_FAILD_NOT_LOGIN = -100;// 用户需要授权登录，但是尚未登录;
    public static final int CERTIFICATION_FAILD_USER_CANCEL = -101;// 用户点击取消，未授权登录成功;
    public static final int CERTIFICATION_FAILD_NETWORK_ERROR = -102;// 网络异常;
    public static final int CERTIFICATION_FAILD_TOURIST_LOGIN_NOT_SUPPORT = -103;// 纯游客登录，不支持实名认证;
    public static final int CERTIFICATION_FAILD_NOT_NEED_AUTO_CHECK_WHEN_LOGIN = -104;// 实名验证，开关不开，不支持;

    private static final String KWAI_LOGIN_API_HOST_TEST = "http://open.test.example";
    private static final String KWAI_LOGIN_API_HOST_ONLINE = "https://open.example";

    /**
     * The environment flag is read on every call, so a change in global config affects the next
     * host lookup without restarting.
     */
    public static String getLoginHost() {
        if (GlobalConfigHolder.isTestEnv()) {
            return KWAI_LOGIN_API_HOST_TEST;
        } else {
            return KWAI_LOGIN_API_HOST_ONLINE;
        }
    }

    /**
     * Ignores the environment flag and returns the online host even in a test environment.
     */
    public static String getLoginOnLineHost() {
            return KWAI_LOGIN_API_HOST_ONLINE;
    }


    private static String USER_CERTIFICATION_URL_TEST = "http://certification.test.example/realName/identification";
    private static String USER_CERTIFICATION_URL_ONLINE = "https://certification.example/realName/identification";


    /**
     * Same test/online choice as the login host, read fresh on each call.
     */
    public static String getUserCertificationUrl() {
        if (GlobalConfigHolder.isTestEnv()) {
            return USER_CERTIFICATION_URL_TEST;
        } else {
            return USER_CERTIFICATION_URL_ONLINE;
        }
    }
}
