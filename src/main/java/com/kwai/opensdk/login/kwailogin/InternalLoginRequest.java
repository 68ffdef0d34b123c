/*
 * Performs an anonymous login on a background AsyncTask thread. When the response is successful,
 * it stores the returned game token through KwaiAPIFactory and then passes the response to the
 * given activity. deliverLogin returns true as soon as the work is scheduled.
 */
package com.kwai.opensdk.login.kwailogin;

import android.os.AsyncTask;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.common.BaseRequest;
import com.kwai.opensdk.login.KwaiLoginActivity;
import com.kwai.opensdk.login.LoginResponse;
import com.kwai.opensdk.update.AccountApi;

public class InternalLoginRequest extends BaseRequest {


    @Override
    public String getCommand() {
        return "game.internal.tourit.login";
    }

    public boolean deliverLogin(final KwaiLoginActivity activity) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                LoginResponse result = AccountApi.loginAnonymous(KwaiAPIFactory.getContext(), KwaiAPIFactory.getAppId());
                if (result != null && result.isSuccess()) {
                    KwaiAPIFactory.onGetGameToken(result.getGameToken());
                }
                // The response, which may be null or a failure, is handed to the activity from the
                // background thread only while the activity is not finishing. Otherwise it is
                // dropped.
                if (activity != null) {
                    if (!activity.isFinishing()) {
                        activity.handleLoginResult(result);
                    }
                }
            }
        });
        return true;
    }

}
