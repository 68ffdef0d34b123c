package com.kwai.opensdk.allin.client.listener;

/**
 * 登出回调
 */
public interface AllinLogoutListener {

    /**
     * 成功登出
     */
    void onSuccess();


    /**
     * 登出失败
     */
    void onError(int errorCode, String msg);
}
