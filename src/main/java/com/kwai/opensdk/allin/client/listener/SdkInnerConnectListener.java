/*
 * Callback receiving token, refresh token, open id and expireTime, plus a canCallSuccessToCp
 * query.
 */
package com.kwai.opensdk.allin.client.listener;

public interface SdkInnerConnectListener {
    void onLoginSuccess(String token, String refreshToken, String openId, long expireTime);

    boolean canCallSuccessToCp();
}
