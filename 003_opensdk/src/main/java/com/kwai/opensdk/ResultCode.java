package com.kwai.opensdk;

/**
 * 登录、支付、直播回调的结果码
 */
public class ResultCode {

    /**
     * 没有传入activity
     */
    public static final int LOGIN_FAIL_NO_ACTIVITY = 1001;

    /**
     * 用户主动取消
     */
    public static final int LOGIN_FAIL_CANCEL_BY_USER = 1002;

    /**
     * APP未安装或者未实现快手OPENSDK
     */
    public static final int LOGIN_FAIL_CANCEL_APP_NO_INSTALL_OR_NOT_SUPPORT = 1003;

    public static final int PAY_FAIL_NO_ACTIVITY = 1005;

    public static final int PAY_FAIL_CANCEL_BY_USER = 1006;

    public static final int LIVE_FAIL_NO_GAMETOKEN = 1007;

    public static final int LIVE_FAIL_CANCEL_BY_USER = 1008;

    public static final int LIVE_FAIL_NO_ACTIVITY = 1009;

}
