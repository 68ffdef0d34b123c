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
import com.kwai.opensdk.common.ApiHandler;
import com.kwai.opensdk.common.util.Logger;
import com.kwai.auth.utils.ThreadUtil;
import com.kwai.opensdk.update.AccountApi;

import java.util.List;

/**
 * Tries to fetch a live token directly and opens KwaiLiveActivity only when that fails.
 */
public class GameLiveRequest extends ApiHandler {

    private String gameId, gameToken;

    public GameLiveRequest(String gameId, String gameToken) {
        this.gameId = gameId;
        this.gameToken = gameToken;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean start(Activity activity) {
        final Activity activity1 = activity;
        // All work runs in the background, so start() always returns true; the outcome reaches
        // listeners later.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // An empty game id or token fails with 1007 before any network call.
                if (!TextUtils.isEmpty(gameId) && !TextUtils.isEmpty(gameToken)) {
                    // A null or finishing activity fails with 1009, because the activity is needed
                    // for the token call and for launching the UI.
                    if (activity1 == null || activity1.isFinishing()) {
                        notifyFailure(1009, "activity is finish or is null");
                        return;
                    }
                    LiveInfo liveInfo = AccountApi.getLiveToken(activity1, KwaiAPIFactory.getAppId(),
                                                                gameId, gameToken);
                    // Result code 1 means authorized: listeners are notified and no UI is shown.
                    if (liveInfo.getResultCode() == 1) {
                        notifySuccess(liveInfo);
                        return;
                    }
                    ThreadUtil.executeUI(new Runnable() {
                        @Override
                        public void run() {
                            Intent mIntent = new Intent(activity1, KwaiLiveActivity.class);
                            try {
                                // Checked again on the UI thread, since the activity may have
                                // finished during the network call.
                                if (activity1 == null || activity1.isFinishing()) {
                                    Logger.e("GameLiveRequest", "Please don't finish activity");
                                } else {
                                    activity1.startActivity(mIntent);
                                }
                            } catch (ActivityNotFoundException e) {
                                // Only logged here; no listener is notified of this failure.
                                Logger
                                        .e("GameLiveRequest", "Kwai activity not found");
                            }
                        }
                    });
                } else {
                    notifyFailure(1007, " gameToken is null");
                }
            }
        });
        return true;
    }

    @Override
    public void release() {

    }

    public void notifyFailure(final int errorCode, final String errMsg) {
        final List<ILiveListener> liveListenerList = KwaiAPIFactory.getClientLiveListenerList();
        if (liveListenerList != null && liveListenerList.size() > 0) {
            // Each listener callback is posted separately to the main looper. A null or empty list
            // notifies no one.
            final Handler handler = new Handler(Looper.getMainLooper());
            for (final ILiveListener listener : liveListenerList) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(errorCode, errMsg);
                    }
                });
            }
        }
    }

    public void notifySuccess(final LiveInfo result) {
        final List<ILiveListener> liveListenerList = KwaiAPIFactory.getClientLiveListenerList();
        if (liveListenerList != null && liveListenerList.size() > 0) {
            final Handler handler = new Handler(Looper.getMainLooper());
            for (final ILiveListener listener : liveListenerList) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(result);
                    }
                });
            }
        }
    }
}
