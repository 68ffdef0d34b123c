/*
 * A one-method interface, so a lambda or anonymous class can receive the share outcome.
 */
package com.kwai.opensdk.allin.client.listener;

/**
 * 分享回调: the outcome code of one share and its message.
 */
public interface AllInShareListener {
    void onResult(int code, String msg);
}
