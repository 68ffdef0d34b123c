/*
 * Game-side login callbacks: success or failure tagged with the flow that produced it, plus a
 * separate call when the login switched to another account.
 */
package com.kwai.opensdk;

import com.kwai.opensdk.common.data.GameToken;

/**
 * define openapi request callback interface
 */
public interface ILoginListener {
    void onSuccess(GameToken gameToken, KwaiLoginListenerType authLoginType);
    void onFail(int errorCode, String errorMsg, KwaiLoginListenerType authLoginType);
    void onSwitchAccount(GameToken gameToken);
}
