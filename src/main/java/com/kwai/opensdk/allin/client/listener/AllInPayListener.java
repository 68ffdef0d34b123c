package com.kwai.opensdk.allin.client.listener;

import com.kwai.opensdk.allin.client.model.PayResultModel;

/**
 * 支付回调
 */
public interface AllInPayListener {
    /**
     * 支付完成
     */
    void finish(PayResultModel result);

    /**
     * 支付失败
     */
    void onError(int errorCode, String msg);
}
