/*
 * Refreshes the cached game token on a background thread, following the same steps as auto-login
 * but without the scope check. A missing cached token, a null refresh response and a server error
 * each produce an error result. Every result is packed into a LoginResponse with the command
 * "kwai.localtoken.refresh" and delivered by starting KwaiHandlerActivity in the caller's package,
 * so handleActivity's true return only means the task was queued.
 */
package com.kwai.opensdk.login;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.ResultCode;
import com.kwai.opensdk.common.ActionHandler;
import com.kwai.opensdk.common.CommonConstant;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.util.LocalStore;
import com.kwai.opensdk.token.GameTokenManager;

public class RefreshTokenRequest extends ActionHandler {

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public void execute() {

    }

    @Override
    public boolean handleActivity(final Activity activity) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Reads the token saved under the "kwai" key; when there is none, there is nothing
                // to refresh.
                GameToken gameToken = LocalStore.getGameToken(KwaiAPIFactory.getContext(), "kwai");
                if (gameToken == null) {
                    returnRefreshError(activity, ResultCode.LOGIN_FAIL_REFRESH_TOKEN_WITHOUT_LOGIN, "refresh token fail,not account history");
                    return;
                }
                LoginResponse loginResponse = GameTokenManager.refreshToken(KwaiAPIFactory.getContext()
                        , KwaiAPIFactory.getAppId()
                        , gameToken
                        , LocalStore.getRefreshToken(KwaiAPIFactory.getContext(), "kwai"));

                // A null response from the refresh call is reported as a network error.
                if (loginResponse == null) {
                    returnRefreshError(activity, ResultCode.NETWORK_ERROR_REFRESH_TOKEN, "refresh token fail,network error");
                    return;
                }
                // On success the cached object is updated in place with the new sign, token and
                // openId and marked as refreshed, then reported to KwaiAPIFactory and to the
                // handler activity.
                if (loginResponse.isSuccess()) {
                    // 更新token
                    gameToken.setTokenSign(loginResponse.getGameToken().getTokenSign());
                    gameToken.setGameToken(loginResponse.getGameToken().getGameToken());
                    gameToken.setOpenId(loginResponse.getGameToken().getOpenId());
                    gameToken.setLoginByRefreshToken(true);
                    KwaiAPIFactory.onGetGameToken(gameToken);
                    returnRefreshToken(activity, gameToken);
                } else {
                    returnRefreshError(activity, loginResponse.getErrorCode(),
                            GameTokenManager.getErrorMessage(loginResponse.getErrorCode(), loginResponse.getErrorMsg()));
                }
            }
        });
        return true;
    }

    /**
     * Error result with no token; the activity must be non-null because its package addresses the
     * intent.
     */
    public void returnRefreshError(Activity activity, int errorCode, String msg) {
        LoginResponse response = new LoginResponse();
        response.setErrorCode(errorCode);
        response.setErrorMsg(msg);
        response.setCommand("kwai.localtoken.refresh");
        Intent intent = new Intent();
        intent.setClassName(activity.getPackageName(), activity.getPackageName() + ".kwai.KwaiHandlerActivity");
        response.writeToIntent(intent);
        activity.startActivity(intent);
    }

    /**
     * Success result carrying the updated token, with the same command and target as the error
     * path.
     */
    public void returnRefreshToken(Activity activity, GameToken gameToken) {
        LoginResponse response = new LoginResponse();
        response.setErrorCode(CommonConstant.SUCCESS);
        response.setGameToken(gameToken);
        response.setCommand("kwai.localtoken.refresh");
        Intent intent = new Intent();
        intent.setClassName(activity.getPackageName(), activity.getPackageName() + ".kwai.KwaiHandlerActivity");
        response.writeToIntent(intent);
        activity.startActivity(intent);
    }
}
