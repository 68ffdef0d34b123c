/*
 * Starts the viewer side of a game live session: on a background thread it checks the game id,
 * token and activity, then asks the token manager for a live token. A successful lookup is
 * reported straight to the registered watch listeners. Any other result switches to the UI thread
 * and pushes a live authorization page onto the current overlay container, creating one if none
 * exists. Every listener callback is posted to the main looper, whatever thread reports the
 * result.
 */
package com.kwai.opensdk.live2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.kwai.opensdk.IWatchLiveListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.ResultCode;
import com.kwai.opensdk.common.ActionHandler;
import com.kwai.opensdk.common.CommonConstant;
import com.kwai.opensdk.common.util.Logger;
import com.kwai.auth.utils.ThreadUtil;
import com.kwai.opensdk.live.LiveAuthView;
import com.kwai.opensdk.live.LiveInfo;
import com.kwai.opensdk.overlay.PageContainer;
import com.kwai.opensdk.token.GameTokenManager;

import java.util.List;

/**
 * Holds the game id and token given at construction; both are read later on the background thread
 * and passed to the authorization page.
 */
public class GameWatchLiveRequest extends ActionHandler {
    private String gameId;
    private String gameToken;

    public GameWatchLiveRequest(String gameId, String gameToken) {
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

    /**
     * Returns true at once, before any check has run; the real outcome reaches callers only
     * through the watch listeners.
     */
    @Override
    public boolean handleActivity(final Activity activity) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // An empty game id is reported under the same no-game-token code as an empty
                // token.
                if (TextUtils.isEmpty(gameId) || TextUtils.isEmpty(gameToken)) {
                    notifyFail(ResultCode.WATCH_LIVE_FAIL_NO_GAMETOKEN, " gameToken is null");
                    return;
                }
                // Checked before the token lookup so no request is made for an activity that is
                // already going away.
                if (activity == null || activity.isFinishing()) {
                    notifyFail(ResultCode.WATCH_LIVE_FAIL_NO_ACTIVITY, "activity is finish or is null");
                    return;
                }
                final LiveInfo liveTokenInfo = GameTokenManager.getLiveToken(activity, KwaiAPIFactory.getAppId(), gameId, gameToken, false); // 观看端，非主播
                // Only the SUCCESS code counts as success; every other code, including network
                // errors, leads to the authorization page rather than a failure callback.
                if (liveTokenInfo.getResultCode() == CommonConstant.SUCCESS) {
                    notifySuccess(liveTokenInfo);
                } else {
                    ThreadUtil.executeUI(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            try {
                                // The activity may have finished between the background check and
                                // this UI post, so it is checked again before any view is built.
                                if (activity.isFinishing()) {
                                    Logger.e("GameWatchLiveRequest", "GameWatchLiveRequest error,Please don't finish activity");
                                    notifyFail(ResultCode.WATCH_LIVE_FAIL_NO_ACTIVITY, "activity is finish or is null");
                                    return;
                                }
                                intent.putExtra("extra_game_id", gameId);
                                intent.putExtra("extra_game_token", gameToken);
                                // False matches the viewer-side token lookup above.
                                intent.putExtra("extra_is_anchor", false);
                                LiveAuthView mView = new LiveAuthView(activity, intent);
                                // Reuses an existing overlay stack so the authorization page
                                // stacks on pages already shown; otherwise a new container is
                                // attached to this activity.
                                PageContainer container = PageContainer.getCurrent();
                                if (container == null) {
                                    container = PageContainer.create(activity);
                                }
                                container.push(mView);
                            } catch (ActivityNotFoundException e) {
                                Logger.e("GameWatchLiveRequest", "GameWatchLiveRequest error,Kwai activity not found");
                            }

                        }
                    });
                }
            }
        });
        return true;
    }


    /**
     * Does nothing when no listeners are registered; otherwise each listener gets its own
     * main-thread post, in list order.
     */
    public void notifyFail(final int code, final String msg) {

        List<IWatchLiveListener> watchListenerList = KwaiAPIFactory.getClientWatchListenerList();
        if (watchListenerList != null && watchListenerList.size() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());

            for (final IWatchLiveListener listener : watchListenerList) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(code, msg);
                    }
                });
            }
        }
    }

    /**
     * Same delivery as notifyFail: one main-looper post per listener, skipped when the list is
     * null or empty.
     */
    public void notifySuccess(final LiveInfo info) {

        List<IWatchLiveListener> watchListenerList = KwaiAPIFactory.getClientWatchListenerList();
        if (watchListenerList != null && watchListenerList.size() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());

            for (final IWatchLiveListener listener : watchListenerList) {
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
