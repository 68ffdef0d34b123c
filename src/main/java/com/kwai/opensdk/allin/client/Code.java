/*
 * Constants for the SDK version string and integer result codes. 0 and 1 mean success, -1000 to
 * -1008 report general failures, and 6001 to 6004 report share failures.
 */
package com.kwai.opensdk.allin.client;

/**
 * 错误码
 */
public class Code {
    /**
     * Returned by AllInSDKClient.getSDKVersion.
     */
    public static final String VERSION = "2.0.9";
    
    public static final int SUCCESS = 0;// 成功
    public static final int SERVER_SUCCESS = 1;// 成功

    public static final int ERROR_CODE_INVALID_PARAMETER = -1000;// 参数错误
    public static final int ERROR_CODE_SDK_NOT_SET_UP = -1001;// sdk初始化未成功
    public static final int ERROR_CODE_INCONSISTENCE_ERROR = -1002;// 一致性错误
    public static final int ERROR_CODE_NETWORK_ERROR = -1003;// 网络错误
    public static final int ERROR_CODE_NOT_LOGIN = -1004;// 未登录错误
    public static final int ERROR_CODE_OPERATION_CANCELED = -1005;// 用户取消
    /**
     * init2 reports this code through the init listener when no Application context is available
     * after setup.
     */
    public static final int ERROR_CODE_SDK_SETUP_ERROR = -1006;// sdk初始化错误
    public static final int ERROR_CODE_KWAI_APP_NOT_INSTALL = -1007;// app未安装
    public static final int ERROR_CODE_SCOPE_CHANGE_NEED_RELOGIN = -1008;// scope变更，需要重新登录

    /**
     * 分享相关
     */
    public static final int SHARE_ERROR = 6001;// 分享失败
    public static final int SHARE_CANCEL = 6002;// 分享取消
    public static final int SHARE_DATA_ERROR = 6003;// 分享的数据错误
    public static final int SHARE_UN_SUPPORT = 6004;// 分享不支持
}
