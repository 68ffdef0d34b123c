package com.kwai.opensdk.auth;

/**
 * Callbacks for one auth attempt. Failures arrive as message text only, without any error code.
 */
public interface IKwaiAuthListener {
    /**
     * 登录成功
     *
     * @param code
     */
    void onSuccess(String code);

    /**
     * 登录失败
     *
     * @param errMsg
     */
    void onFailed(String errMsg);

    /**
     * 登录取消
     */
    void onCancel();
}
