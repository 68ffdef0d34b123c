/*
 * Receives one payment's outcome: the paid order id, or an error code and message.
 */
package com.kwai.opensdk.pay;

/**
 * 支付回调
 */
public interface IPayListener {
    void onSuccess(String orderId);
    void onFail(int errorCode, String errorMsg);
}
