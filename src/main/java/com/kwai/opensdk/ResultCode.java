/*
 * Integer failure codes reported to the login, pay, live and auto-login callbacks. Each is a
 * compile-time int, so a caller compares a received code against these names, and codes run upward
 * from 1001 in feature groups.
 */
package com.kwai.opensdk;

/**
 * Kwai login,live result callback
 */
public class ResultCode {
    //error code of login
    public static final int LOGIN_FAIL_NO_ACTIVITY = 1001;
    public static final int LOGIN_FAIL_CANCEL_BY_USER = 1002;
    public static final int LOGIN_FAIL_CANCEL_APP_NO_INSTALL_OR_NOT_SUPPORT = 1003;
    public static final int LOGIN_FAIL_REFRESH_TOKEN_WITHOUT_LOGIN = 1004;// not login
    public static final int NETWORK_ERROR_REFRESH_TOKEN = 1005;

    //pay
    public static final int PAY_FAIL_NO_ACTIVITY = 1005;
    public static final int PAY_FAIL_CANCEL_BY_USER = 1006;

    //live
    public static final int LIVE_FAIL_NO_GAMETOKEN = 1007;
    public static final int LIVE_FAIL_CANCEL_BY_USER = 1008;
    public static final int LIVE_FAIL_NO_ACTIVITY = 1009;
    public static final int WATCH_LIVE_FAIL_NO_GAMETOKEN = 1010;
    public static final int WATCH_LIVE_FAIL_CANCEL_BY_USER = 1011;
    public static final int WATCH_LIVE_FAIL_NO_ACTIVITY = 1012;

    //auto login
    public static final int AUTO_LOGIN_FAIL_NO_ACCOUNT = 1013;
    public static final int AUTO_LOGIN_FAIL_SCOPE_CHANGE = 1014;
    public static final int AUTO_LOGIN_FAIL_SERVER_TIMEOUT = 1015;


}
