package com.kwai.opensdk.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.kwai.opensdk.ILoginListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.update.AccountApi;
import com.kwai.opensdk.common.ApiHandler;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.util.LocalStore;
import com.kwai.opensdk.common.util.Logger;
import com.kwai.auth.utils.ThreadUtil;

import java.util.List;

/**
 * Refreshes a stored token and delivers it directly. Otherwise opens KwaiLoginActivity with
 * loginType's ordinal. Failures go to client listeners as 1001 or 1003.
 */
public class GameLoginRequest extends ApiHandler {
    private KwaiLoginType loginType;

    @Override
    public boolean isAvailable() {
        // True only for APP; null and other types are unavailable.
        if (loginType == KwaiLoginType.APP) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void release() {
        // Reports 1003 to every client listener.
        reportAppNotInstalled();
    }

    @Override
    public boolean start(final Activity activity) {
        // The outcome is delivered asynchronously, so start always returns true.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                GameToken gameToken = KwaiAPIFactory.getGameToken();
                if (gameToken != null) {
                    // 获取到上次成功登录的 data.token表单，尝试调用登录接口换token;
                    GameToken loginResult = AccountApi.refreshGameToken(KwaiAPIFactory.getContext(), KwaiAPIFactory.getAppId(),
                            gameToken.getGameId(), LocalStore.getRefreshToken(KwaiAPIFactory.getContext(), "kwai"));
                    if (loginResult != null) {
                        gameToken.setTokenSign(loginResult.getTokenSign());
                        gameToken.setGameToken(loginResult.getGameToken());
                        KwaiAPIFactory.onGetGameToken(gameToken);
                        sendGameToken(activity, gameToken);
                        return ;
                    }
                }
                // Checked on the worker thread and again on the UI thread, since the activity can
                // finish in between.
                if (activity == null || activity.isFinishing()) {
                    reportActivityUnavailable();
                    return ;
                }
                ThreadUtil.executeUI(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, KwaiLoginActivity.class);
                        // A null type adds no extra, so the screen opens in chooser mode.
                        if (loginType != null) {
                            intent.putExtra(KwaiLoginActivity.EXTRA_CODE_LOGIN_V2_TYPE, loginType.ordinal());
                        }
                        try {
                            if (activity != null && !activity.isFinishing()) {
                                activity.startActivity(intent);
                            } else {
                                Logger.error("GameLoginRequest", "Please don't finish activity");
                            }
                        } catch (ActivityNotFoundException e) {
                            Logger.error("GameLoginRequest", "Kwai activity not found");
                        }
                    }
                });
            }
        });

        return true;
    }

    /**
     * Same payload as the activity's local-token delivery, but without the switch-account flag. It
     * runs on the calling thread.
     */
    public void sendGameToken(Activity context, GameToken gameToken) {
        LoginResult loginResult = new LoginResult();
        loginResult.setErrorCode(1);
        loginResult.setGameToken(gameToken);
        loginResult.setCommand("kwai.localtoken.login");
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), context.getPackageName() + ".kwai.KwaiHandlerActivity");
        loginResult.fillIntent(intent);
        context.startActivity(intent);
    }

    /**
     * Posts onFail(1001) to each listener on the main looper; a null or empty list does nothing.
     */
    public void reportActivityUnavailable() {
        List<ILoginListener> listenerList = KwaiAPIFactory.getClientLoginListenerList();
        if (listenerList != null && listenerList.size() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            for (final ILoginListener listener : listenerList) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(1001, "activity is finish or is null");
                    }
                });
            }
        }
    }

    public void reportAppNotInstalled() {
        List<ILoginListener> listenerList = KwaiAPIFactory.getClientLoginListenerList();
        if (listenerList != null && listenerList.size() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            for (final ILoginListener listener : listenerList) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(1003, "kwai app not install or not support");
                    }
                });
            }
        }
    }

    public void setLoginType(KwaiLoginType loginType) {
        this.loginType = loginType;
    }
}
