/*
 * Starts an interactive login for the chosen KwaiLoginType. On the UI thread it either opens
 * KwaiLoginActivity for VISITOR or pushes a KwaiLoginView overlay onto the current PageContainer,
 * creating a container on the activity when none exists. setLoginType must be called before
 * handleActivity, because the field is read when the posted runnable runs. Failures that never
 * reach a login screen are reported straight to every registered ILoginListener on the main
 * looper.
 */
package com.kwai.opensdk.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.kwai.opensdk.ILoginListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.KwaiLoginListenerType;
import com.kwai.opensdk.ResultCode;
import com.kwai.opensdk.common.ActionHandler;
import com.kwai.opensdk.common.util.Logger;
import com.kwai.auth.utils.ThreadUtil;
import com.kwai.opensdk.overlay.PageContainer;

import java.util.List;

public class GameLoginRequest extends ActionHandler {

    /**
     * Null until setLoginType is called. A null type makes isAvailable false and leads
     * handleActivity to push the overlay without a type extra.
     */
    private KwaiLoginType loginType;

    @Override
    public boolean isAvailable() {
        // Only APP reports available; H5, VISITOR and null do not.
        if (loginType == KwaiLoginType.APP) {
            return true;
        }
        return false;
    }

    @Override
    public void execute() {
        // execute only reports the not-installed failure to the listeners.
        notifyAppNotInstalled();
    }

    @Override
    public boolean handleActivity(final Activity activity) {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                // A finishing or null activity cannot host a screen, so the listeners are told
                // instead.
                if (activity != null && !activity.isFinishing()) {
                    if (loginType == KwaiLoginType.VISITOR) {
                        // The tourist login runs in KwaiLoginActivity's VISITOR mode.
                        Intent intent = new Intent(activity, KwaiLoginActivity.class);
                        intent.putExtra(KwaiLoginActivity.EXTRA_CODE_LOGIN_V2_TYPE, loginType.ordinal());
                        activity.startActivity(intent);
                        return;
                    }
                    // For APP and H5 the ordinal is passed so that the view starts that login
                    // directly. Without the extra (null type), KwaiLoginView shows its own buttons
                    // for the user to choose from.
                    Intent intent = new Intent();
                    if (loginType == KwaiLoginType.APP || loginType == KwaiLoginType.H5) {
                        intent.putExtra(KwaiLoginActivity.EXTRA_CODE_LOGIN_V2_TYPE, loginType.ordinal());
                    }
                    KwaiLoginView kwaiLoginView = new KwaiLoginView(activity, intent);
                    // Reuses the container already on screen, so the view is stacked in it rather
                    // than placed in a second container.
                    PageContainer container = PageContainer.getCurrent();
                    if (container == null) {
                        container = PageContainer.create(activity);
                    }
                    container.push(kwaiLoginView);
                } else {
                    Logger.error("GameLoginRequest", "Please don't finish activity");
                    notifyActivityUnavailable();
                }
            }
        });
        return true;
    }

    /**
     * Posts one onFail per registered listener to the main looper, so the callbacks run later on
     * the main thread even when this is called from it. A null or empty list sends nothing.
     */
    public void notifyActivityUnavailable() {
        final List<ILoginListener> listenerList = KwaiAPIFactory.getClientLoginListenerList();
        if (listenerList != null && listenerList.size() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            for (final ILoginListener listener : listenerList) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(ResultCode.LOGIN_FAIL_NO_ACTIVITY, "activity is finish or is null"
                                , KwaiLoginListenerType.APP_OR_PHONE);
                    }
                });
            }
        }
    }

    /**
     * Same delivery as notifyActivityUnavailable, but with the not-installed code and message.
     */
    public void notifyAppNotInstalled() {
        final List<ILoginListener> listenerList = KwaiAPIFactory.getClientLoginListenerList();
        if (listenerList != null && listenerList.size() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            for (final ILoginListener listener : listenerList) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(ResultCode.LOGIN_FAIL_CANCEL_APP_NO_INSTALL_OR_NOT_SUPPORT,
                                "kwai app not install or not support", KwaiLoginListenerType.APP_OR_PHONE);
                    }
                });
            }
        }
    }

    public void setLoginType(KwaiLoginType loginType) {
        this.loginType = loginType;
    }
}
