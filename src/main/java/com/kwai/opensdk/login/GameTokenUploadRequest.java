/*
 * Sends a logout for a given game id, game token and app id through GameTokenManager on a
 * background thread. handleActivity ignores its activity argument, so it can be called with null.
 * It returns false without doing anything when any of the three values is null or empty, and the
 * logout result is not reported back.
 */
package com.kwai.opensdk.login;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.common.ActionHandler;
import com.kwai.opensdk.token.GameTokenManager;

public class GameTokenUploadRequest extends ActionHandler{
    private String gameId;
    private String gameToken;
    private String appId;


    public GameTokenUploadRequest(String gameId, String gameToken,String appId){
        this.gameId = gameId;
        this.gameToken = gameToken;
        this.appId = appId;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public void execute() {

    }

    @Override
    public boolean handleActivity(Activity activity) {
        if (TextUtils.isEmpty(gameId) || TextUtils.isEmpty(gameToken) || TextUtils.isEmpty(appId)) {
            return false;
        }
        // The context comes from KwaiAPIFactory and is captured before the task starts, so the
        // background work never touches the passed activity.
        final Context context = KwaiAPIFactory.getContext();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                GameTokenManager.logout(context,appId,gameId,gameToken);
            }
        });
        return true;
    }
}
