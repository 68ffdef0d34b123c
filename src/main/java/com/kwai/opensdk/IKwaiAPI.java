/*
 * Declares the SDK calls a game makes: checking the Kwai app, sending requests and taking its
 * answers, registering result listeners, and starting the login, live, pay, bind and float view
 * jobs. Most jobs return nothing useful at once. Their results reach the game later through the
 * registered listeners or handlers, after handleResponse has been called from the activity that
 * receives the answer.
 */
package com.kwai.opensdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.kwai.opensdk.common.ActionHandler;
import com.kwai.opensdk.live.LiveInfo;
import com.kwai.opensdk.login.KwaiLoginType;
import com.kwai.opensdk.pay.IPayListener;
import com.kwai.opensdk.pay.PayParams;

/**
 * The basic SDK APIs.
 */
public interface IKwaiAPI {

    /**
     * To check whether Kwai app is installed or not.
     */
    boolean isKwaiAppInstalled();

    /**
     * To check whether the Kwai app support kwai sdk api or not.
     */
    boolean isKwaiAppSupportAPI();
    
    /**
     * Get current api level of the Kwai app
     * @return Api level of Kwai app
     */
    int getKwaiAppSupportAPILevel();

    String getSdkVersion();

    /**
     * Request Kwai app to handle the request, it may just launch Kwai app or get
     * some results.
     *
     * @param activity current activity
     * @param request the request to handle
     */
    boolean sendRequest(Activity activity, ActionHandler request);

    /**
     * The responses from Kwai app will be sent here.
     *
     * @param data the responses from Kwai app
     * @param activity current activity
     */
    boolean handleResponse(Intent data, Activity activity);

    /**
     * In KwaiAPIImpl, null listeners are ignored. Login, live, watch live and bind listeners go
     * into static lists in KwaiAPIFactory, so they outlive the instance that registered them.
     */
    void registerLoginListener(ILoginListener listener);
    void unRegisterLoginListener(ILoginListener listener);
    void registerLiveListener(ILiveListener listener);
    void unRegisterLiveListener(ILiveListener listener);
    void registerWatchLiveListener(IWatchLiveListener listener);
    void unRegisterWatchLiveListener(IWatchLiveListener listener);

    /**
     * 注册支付回调
     */
    void registerPayListener(IPayListener listener);

    void unRegisterPayListener(IPayListener listener);

    void registerBindListener(IBindListener listener);

    void unReigsterBindListener(IBindListener listener);
    //login
    void login(final Activity activity);
    void login(final Activity activity, KwaiLoginType loginType);
    /**
     * Returns true only when a logged-in state was actually cleared, and false when nobody was
     * logged in.
     */
    boolean logoff();

    /**
     * 支付
     */
    void pay(Activity activity, PayParams payParams);

    /**
     * 显示悬浮框
     */
    boolean showFloatView(Activity activity);

    /**
     * 隐藏悬浮框
     */
    boolean hideFloatView(Activity activity);

    /**
     * 跳转账号绑定页面
     */
    void bind(Activity loginActivity);
    void refreshToken(final Activity activity);
    void autoLogin(Activity activity);
    //live
    void requestLive(Activity activity, String openId, String openToken);
    void changeLiveUser(Activity activity, String clickToken, String openToken);

    void requestWatchLive(Activity activity, String openId, String openToken);
    /**
     * Unlike the other live calls, this returns its result directly. In KwaiAPIImpl it returns
     * null when userId is empty.
     */
    LiveInfo refreshWatchLive(Context context, String openId, String openToken, String userId);
    boolean isSupportAPI(KwaiLoginType loginType);
    /**
     * Maps an ordinal back to APP or H5; any other number gives null.
     */
    KwaiLoginType getKwaiLoginType(int loginTypeInt);
}
