/*
 * Reads the current game id, game token, app id and context on the calling thread, then calls
 * AccountApi.logout with them on a background AsyncTask thread. The handler reports itself
 * unavailable, and start returns false without waiting for the logout to finish.
 */
package com.kwai.opensdk.login;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.common.ApiHandler;
import com.kwai.opensdk.update.AccountApi;

public class GameTokenLoginRequest extends ApiHandler {

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean start(final Activity activity) {
        // The values are captured before the task is scheduled, so the background call uses the
        // token as it was when start ran.
        final String gameId = KwaiAPIFactory.getGameToken().getGameId();
        final String gameToken = KwaiAPIFactory.getGameToken().getGameToken();
        final String appId = KwaiAPIFactory.getAppId();
        final Context context = KwaiAPIFactory.getContext();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                AccountApi.logout(context, appId, gameId, gameToken);
            }
        });
        return false;
    }

    @Override
    public void release() {

    }
}
