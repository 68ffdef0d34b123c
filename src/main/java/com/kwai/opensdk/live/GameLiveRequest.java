/*
 * Requests live-streaming permission for a game. handleActivity checks the game id, token and
 * activity on a background thread, then asks GameTokenManager for a live token. A successful
 * result goes straight to the registered live listeners. Any other result pushes a LiveAuthView
 * page on the UI thread, onto the current PageContainer or a newly created one, so the user can
 * authorize. notifySuccess and notifyFail deliver outcomes by posting each listener callback to
 * the main looper.
 */
package com.kwai.opensdk.live;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.kwai.opensdk.ILiveListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.ResultCode;
import com.kwai.opensdk.common.ActionHandler;
import com.kwai.opensdk.common.CommonConstant;
import com.kwai.opensdk.common.util.Logger;
import com.kwai.auth.utils.ThreadUtil;
import com.kwai.opensdk.overlay.PageContainer;
import com.kwai.opensdk.token.GameTokenManager;

import java.util.List;

/**
 * @desc: 请求游戏直播授权
 */

public class GameLiveRequest extends ActionHandler {
    /**
     * gameId and gameToken come from the constructor and are passed unchanged into the intent
     * extras that LiveAuthView.handleIntent reads.
     */
    private String gameId;
    private String gameToken;

    public GameLiveRequest(String gameId, String gameToken) {
        this.gameId = gameId;
        this.gameToken = gameToken;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public void execute() {

    }

    @Override
    public boolean handleActivity(final Activity activity) {
        // The token lookup may block, so it runs on the AsyncTask pool; handleActivity returns
        // true at once, and the outcome arrives only through listener callbacks.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                if (TextUtils.isEmpty(gameId) || TextUtils.isEmpty(gameToken)) {
                    notifyFail(ResultCode.LIVE_FAIL_NO_GAMETOKEN, " gameToken is null");
                    return;
                }

                if (activity == null || activity.isFinishing()) {
                    notifyFail(ResultCode.LIVE_FAIL_NO_ACTIVITY, "activity is finish or is null");
                    return;
                }

                // Any result code other than CommonConstant.SUCCESS leads to the authorization
                // page, not just one specific error.
                LiveInfo info = GameTokenManager.getLiveToken(activity, KwaiAPIFactory.getAppId(), gameId, gameToken, true);
                if (info.getResultCode() == CommonConstant.SUCCESS) {
                    notifySuccess(info);
                    return;
                }

                // Views and PageContainer are touched only on the UI thread, and the activity is
                // checked again because it may have finished while the token request ran.
                ThreadUtil.executeUI(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        try {
                            if (activity.isFinishing()) {
                                Logger.e("GameLiveRequest", "Please don't finish activity");
                                notifyFail(ResultCode.LIVE_FAIL_NO_ACTIVITY, "activity is finish or is null");
                                return;
                            }
                            // These extra keys must match the ones LiveAuthView.handleIntent
                            // reads; extra_is_anchor set to true selects the broadcaster flow
                            // there.
                            intent.putExtra("extra_game_id", gameId);
                            intent.putExtra("extra_game_token", gameToken);
                            intent.putExtra("extra_is_anchor", true);
                            LiveAuthView authView = new LiveAuthView(activity, intent);
                            // An open page container is reused when there is one, so the auth page
                            // stacks on it rather than creating a second container.
                            PageContainer container = PageContainer.getCurrent();
                            if (container == null) {
                                container = PageContainer.create(activity);
                            }
                            container.push(authView);
                        } catch (ActivityNotFoundException e) {
                            Logger.e("GameLiveRequest", "Kwai activity not found");
                            notifyFail(ResultCode.LIVE_FAIL_NO_ACTIVITY, "activity is finish or is null");
                        }
                    }
                });
            }
        });
        return true;
    }

    public void notifyFail(final int errorCode, final String msg) {
        List<ILiveListener> listeners = KwaiAPIFactory.getClientLiveListenerList();
        if (listeners != null && listeners.size() > 0) {
            // One main-looper Handler posts one callback per listener, so listeners run on the UI
            // thread in list order after this method returns; a null or empty list posts nothing.
            Handler handler = new Handler(Looper.getMainLooper());
            for (final ILiveListener listener : listeners) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(errorCode, msg);
                    }
                });
            }
        }
    }

    public void notifySuccess(final LiveInfo info) {
        List<ILiveListener> listeners = KwaiAPIFactory.getClientLiveListenerList();
        if (listeners != null && listeners.size() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            for (final ILiveListener listener : listeners) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(info);
                    }
                });
            }
        }
    }
}
