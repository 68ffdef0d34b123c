/*
 * Restores a saved login on a background thread without showing any UI. It reads the cached token
 * stored under the "kwai" key and rejects it when there is none or when its stored scopes differ
 * from the currently configured ones. Otherwise it asks GameTokenManager to refresh the token with
 * the cached refresh token. Every outcome, success or one of the failure codes, is packed into a
 * LoginResponse with the command "kwai.localtoken.autologin" and delivered by starting the host
 * package's KwaiHandlerActivity, so the caller learns the result only through that activity and
 * not through the return value.
 */
package com.kwai.opensdk.login;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.LoginScopes;
import com.kwai.opensdk.ResultCode;
import com.kwai.opensdk.common.ActionHandler;
import com.kwai.opensdk.common.CommonConstant;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.util.LocalStore;
import com.kwai.opensdk.token.GameTokenManager;

import java.util.Set;

public class AutoLoginRequest extends ActionHandler {

    @Override
    public boolean handleActivity(final Activity activity) {
        // Runs off the main thread because the local store reads and the refresh call both run
        // here; handleActivity returns true before any of this work finishes.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                GameToken gameToken = LocalStore.getGameToken(KwaiAPIFactory.getContext(), "kwai");
                if (gameToken == null) {
                    returnLoginError(activity, ResultCode.AUTO_LOGIN_FAIL_NO_ACCOUNT, "auto login fail,not account history");
                    return;
                }
                // 判断权限配置是否变化
                if (isScopeChanged(gameToken)) {
                    returnLoginError(activity, ResultCode.AUTO_LOGIN_FAIL_SCOPE_CHANGE, "auto login fail,scope config change");
                    return;
                }
                // A null response is treated as a network failure below; a non-null one carries
                // either success or a server error code.
                LoginResponse loginResponse = GameTokenManager.refreshToken(KwaiAPIFactory.getContext()
                        , KwaiAPIFactory.getAppId()
                        , gameToken
                        , LocalStore.getRefreshToken(KwaiAPIFactory.getContext(), "kwai"));
                if (loginResponse == null) {
                    returnLoginError(activity, ResultCode.AUTO_LOGIN_FAIL_SERVER_TIMEOUT, "auto login fail,network error");
                    return;
                }
                // On success the cached token object is updated in place with the new sign, token
                // and openId and flagged as refresh-based; its other fields, such as game id,
                // scope and login type, stay as cached.
                if (loginResponse.isSuccess()) {
                    // 更新token
                    gameToken.setTokenSign(loginResponse.getGameToken().getTokenSign());
                    gameToken.setGameToken(loginResponse.getGameToken().getGameToken());
                    gameToken.setOpenId(loginResponse.getGameToken().getOpenId());
                    gameToken.setLoginByRefreshToken(true);
                    // The refreshed token is reported to KwaiAPIFactory first, and then delivered
                    // through the handler activity.
                    KwaiAPIFactory.onGetGameToken(gameToken);
                    returnLoginToken(activity, gameToken);
                } else {
                    // Server failures pass on the server's own error code, and GameTokenManager
                    // builds the message from that code and the server text.
                    returnLoginError(activity, loginResponse.getErrorCode(),
                            GameTokenManager.getErrorMessage(loginResponse.getErrorCode(), loginResponse.getErrorMsg()));
                }
            }
        });
        return true;
    }

    /**
     * Compares the cached scope string with LoginScopes' current set as unordered sets: equal
     * sizes and every current scope found in the cache means unchanged. A null token yields false,
     * while an empty stored scope counts as changed, so a token saved without scope info always
     * fails auto-login. Example: current {a, b} and cached scopes parsing to {b, a} give sizes 2
     * and 2, both items are found, and the result is false.
     */
    private boolean isScopeChanged(GameToken gameToken) {
        if (gameToken == null) {
            return false;
        }
        if (TextUtils.isEmpty(gameToken.getScope())) {
            return true;
        }
        Set<String> currentScopeSet = LoginScopes.getScopeSet();
        Set<String> cacheScopeSet = LoginScopes.parseScopes(gameToken.getScope());
        // The size check comes first so that an extra scope in the cache is caught; the loop below
        // only finds current scopes missing from the cache.
        if (currentScopeSet.size() != cacheScopeSet.size()) {
            return true;
        }
        for (String scopeItem : currentScopeSet) {
            if (!cacheScopeSet.contains(scopeItem)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isAvailable() {
        // Always false, and execute does nothing; the work of this handler lives entirely in
        // handleActivity.
        return false;
    }

    @Override
    public void execute() {

    }

    /**
     * Builds an error-only response with no token and starts KwaiHandlerActivity in the caller's
     * own package. The activity must be non-null because its package name addresses the intent. It
     * is called from the background thread.
     */
    public void returnLoginError(Activity activity, int errorCode, String msg) {
        LoginResponse response = new LoginResponse();
        response.setErrorCode(errorCode);
        response.setErrorMsg(msg);
        response.setCommand("kwai.localtoken.autologin");
        Intent intent = new Intent();
        intent.setClassName(activity.getPackageName(), activity.getPackageName() + ".kwai.KwaiHandlerActivity");
        response.writeToIntent(intent);
        activity.startActivity(intent);
    }

    /**
     * Success counterpart of returnLoginError: it sends error code SUCCESS plus the refreshed
     * token, with the same command and target activity.
     */
    public void returnLoginToken(Activity activity, GameToken gameToken) {
        LoginResponse response = new LoginResponse();
        response.setErrorCode(CommonConstant.SUCCESS);
        response.setGameToken(gameToken);
        response.setCommand("kwai.localtoken.autologin");
        Intent intent = new Intent();
        intent.setClassName(activity.getPackageName(), activity.getPackageName() + ".kwai.KwaiHandlerActivity");
        response.writeToIntent(intent);
        activity.startActivity(intent);
    }
}
