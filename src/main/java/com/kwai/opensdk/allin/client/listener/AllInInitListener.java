package com.kwai.opensdk.allin.client.listener;

/**
 * 初始化回调
 */
public interface AllInInitListener {

    /**
     * 初始化成功回调
     * @param channel 当前渠道
     */
    void onSuccess(String channel);

    /**
     * 初始化失败回调
     *
     * @param errorCode 错误码
     * @param msg       错误信息
     */
    void onError(int errorCode, String msg);

}
