package com.kwai.opensdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.kwai.opensdk.bind.BindResponseListener;
import com.kwai.opensdk.common.ForegroundTracker;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.report.ReportFacade;
import com.kwai.opensdk.common.report.data.LaunchReportData;
import com.kwai.opensdk.common.report.data.LoginReportData;
import com.kwai.opensdk.common.report.data.QuitReportData;
import com.kwai.opensdk.common.report.data.ReportData;
import com.kwai.opensdk.common.util.PackageUtil;
import com.kwai.opensdk.common.util.LocalStore;
import com.kwai.opensdk.allin.client.ILog;
import com.kwai.opensdk.common.util.Logger;
import com.kwai.opensdk.live.LiveResponseCallback;
import com.kwai.opensdk.login.LoginListener;
import com.kwai.opensdk.login.kwailogin.applogin.KwaiLoginResult;
import com.kwai.opensdk.pay.IPayListener;
import com.kwai.opensdk.pay.PayListenerManager;
import com.kwai.opensdk.update.UpdateManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class KwaiAPIFactory {
    private static String openServiceToken;
    private static GameToken gameToken;

    public static final String CHANNEL_NAME = "kwai";

    public static IKwaiAPI createKwaiAPI() {
        checkInitialized();
        return new KwaiAPIImpl(appContext);
    }

    public static int getKwaiAppSupportAPILevel(){
        checkInitialized();
        return PackageUtil.getKwaiApiLevel(appContext);
    }

    private static Context appContext;
    private static boolean touristAllowed;
    private static boolean debugMode = true;
    private static String appId;

    private KwaiAPIFactory() {}

    public static void init (Application app, String appId, boolean isAllowTourist, boolean isDebug) {
        init(app, appId, isAllowTourist, isDebug, null);
    }

    public static void init (Application app, String appId, boolean isAllowTourist,
                             boolean isDebug, ILog logger) {
        Logger.setLog(logger);
        debugMode = isDebug;
        touristAllowed = isAllowTourist;
        appContext = app.getApplicationContext();
        KwaiAPIFactory.appId = appId;
        openServiceToken = LocalStore.getOtherToken(appContext, CHANNEL_NAME);
        KwaiAPIFactory.gameToken = LocalStore.getGameToken(appContext, CHANNEL_NAME);
        ReportFacade.init(appContext, KwaiAPIFactory.appId, "kwai_game", getVersion(), CHANNEL_NAME);
        ReportFacade.setOpenStoken(openServiceToken);
        ForegroundTracker.getInstance().setListener(new ForegroundTracker.ForegroundListener() {
            @Override
            public void onAppStateChanged(boolean appInForeground, int launchCount,
                                          long durationSinceBoot, Activity activity) {
                ReportData data;
                if (appInForeground) {
                    LaunchReportData launchReportData = new LaunchReportData();
                    launchReportData.setLaunchMode(launchCount);
                    data = launchReportData;
                } else {
                    QuitReportData quitReportData = new QuitReportData();
                    quitReportData.setDuration(durationSinceBoot);
                    data = quitReportData;
                }
                ReportFacade.report(data);
            }
        });
        app.registerActivityLifecycleCallbacks(ForegroundTracker.getInstance());
        UpdateManager.getInstance().init(appContext);
    }

    public static boolean isTouristAllow(){
        return touristAllowed;
    }

    public static boolean iSDebug(){
        return debugMode;
    }

    public static String getAppId () {
        return appId;
    }

    public static String getOpenServiceToken() {
        return openServiceToken;
    }

    public static GameToken getGameToken(){
        return gameToken;
    }

    public static Context getContext(){
        return appContext;
    }

    private static WeakReference<LoginListener> loginHandler = null;
    private static WeakReference<BindResponseListener> bindHandler = null;
    private static WeakReference<LiveResponseCallback> liveHandler = null;

    public static void setLoginHandler(LoginListener handler) {
        if (handler == null) {
            if (loginHandler != null) { loginHandler.clear(); }
        } else {
            loginHandler = new WeakReference<>(handler);
        }
    }

    public static void setLiveHandler(LiveResponseCallback handler) {
        if (handler == null) {
            if (liveHandler != null) {
                liveHandler.clear();
            }
        } else {
            liveHandler = new WeakReference<>(handler);
        }
    }

    public static void setBindHandler(BindResponseListener handler) {
        if (handler == null) {
            if (bindHandler != null) {
                bindHandler.clear();
            }
        } else {
            bindHandler = new WeakReference<>(handler);
        }
    }

    static BindResponseListener getBindHandler() {
        return bindHandler != null ? bindHandler.get() : null;
    }
    static LoginListener getLoginHandler() {
        return loginHandler != null ? loginHandler.get() : null;
    }

    static LiveResponseCallback getLiveHandler() {
        return liveHandler != null ? liveHandler.get() : null;
    }

    private static void checkInitialized() {
        if (appContext == null) { throw new IllegalStateException("Kwai API must be initialized first when launching the app."); }
    }

    public static boolean validateApp() {
        checkInitialized();
        return PackageUtil.isKwaiAuthorized(appContext);
    }

    static boolean checkKwaiInstalled(){
        checkInitialized();
        return PackageUtil.isKwaiInstalled(appContext);
    }

    public static String getVersion(){
        return "1.2.41";
    }

    private static List<ILoginListener> clientLoginListeners = new ArrayList<>(1);

    private static List<IBindListener> clientBindListeners = new ArrayList<>(1);

    private static List<ILiveListener> clientLiveListeners = new ArrayList<>(1);

    private static boolean loggedIn = false;

    public static boolean isLogin(){
        return loggedIn;
    }

    static void saveLoginResult(KwaiLoginResult result){
        loggedIn = true;
        openServiceToken = result.getOpenServiceToken();
        LocalStore.saveOtherToken(appContext, CHANNEL_NAME, result.getOpenServiceToken(), result.getOpenId());
    }

    static void reportLogin(){
        loggedIn = true;
        ReportFacade.setOpenStoken(openServiceToken);
        ReportFacade.setAllinGameId(KwaiAPIFactory.getGameToken().getGameId());
        ReportFacade.report(new LoginReportData());
    }

    public static void onGetGameToken(GameToken gameToken){
        if(gameToken != null && !TextUtils.isEmpty(gameToken.getGameToken()) && !TextUtils.isEmpty(gameToken.getGameId())) {
            KwaiAPIFactory.gameToken = gameToken;
            LocalStore.saveGameToken(appContext, gameToken, CHANNEL_NAME);
        }
    }

    static void clearLoginState(){
        loggedIn = false;
        openServiceToken = null;
        gameToken = null;
        ReportFacade.setOpenStoken((String) null);
        LocalStore.clearStore(appContext, CHANNEL_NAME);
    }

    static synchronized void addLoginListener(ILoginListener listener) {
        if (listener == null) { return; }
        if (clientLoginListeners.contains(listener)) {
            return;
        }
        clientLoginListeners.add(listener);
    }

    static synchronized void removeLoginListener(ILoginListener listener) {
        if (listener == null) { return; }
        clientLoginListeners.remove(listener);
    }

    static synchronized void addPayListener(IPayListener listener) {
        PayListenerManager.addListener(listener);
    }

    static synchronized void removePayListener(IPayListener listener) {
        PayListenerManager.removeListener(listener);
    }

    static synchronized void addBindListener(IBindListener listener) {
        if (listener == null) { return; }
        if (clientBindListeners.contains(listener)) {
            return;
        }
        clientBindListeners.add(listener);
    }

    static synchronized void removeBindListener(IBindListener listener) {
        if (listener == null) { return; }
        clientBindListeners.remove(listener);
    }

    static synchronized void addLiveListener(ILiveListener listener) {
        if (listener == null) { return; }
        if (clientLiveListeners.contains(listener)) {
            return;
        }
        clientLiveListeners.add(listener);
    }

    static synchronized void removeLiveListener(ILiveListener listener) {
        if (listener == null) { return; }
        clientLiveListeners.remove(listener);
    }

    public static List<ILoginListener> getClientLoginListenerList() { return clientLoginListeners; }
    public static List<IBindListener> getClientBindListenerList() { return clientBindListeners; }
    public static List<ILiveListener> getClientLiveListenerList() { return clientLiveListeners; }

}
