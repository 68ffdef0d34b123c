/*
 * Holds the SDK's process-wide state in static fields and hands out IKwaiAPI objects that read and
 * change it. init must run first: it keeps the application context, reloads saved tokens from
 * LocalStore, and hooks lifecycle tracking and reporting. createKwaiAPI and the app checks throw
 * until init has run. KwaiAPIImpl records logins through saveLoginResult, onGetGameToken and
 * onLoginSuccess and erases them with clearLoginState. It routes answers through the weakly held
 * handlers and the listener lists kept here.
 */
package com.kwai.opensdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.kwai.opensdk.bind.BindResponseListener;
import com.kwai.opensdk.common.AppForegroundStatusTracker;
import com.kwai.opensdk.common.ForegroundTracker;
import com.kwai.opensdk.common.ServerTimeManager;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.globalconfig.GlobalConfigHolder;
import com.kwai.opensdk.common.globalconfig.GlobalConfigListener;
import com.kwai.opensdk.common.report.ReportFacade;
import com.kwai.opensdk.common.report.data.LaunchReportData;
import com.kwai.opensdk.common.report.data.LoginReportData;
import com.kwai.opensdk.common.report.data.QuitReportData;
import com.kwai.opensdk.common.report.data.ReportData;
import com.kwai.opensdk.allin.client.ILog;
import com.kwai.opensdk.common.util.LocalStore;
import com.kwai.opensdk.common.util.Logger;
import com.kwai.opensdk.common.util.PackageUtil;
import com.kwai.opensdk.live.LiveResponseCallback;
import com.kwai.opensdk.login.LoginResultCallback;
import com.kwai.opensdk.login.request.result.LoginResult;
import com.kwai.opensdk.pay.IPayListener;
import com.kwai.opensdk.pay.PayListenerManager;
import com.kwai.opensdk.update.UpdateManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Create the SDK api interface.
 */
public final class KwaiAPIFactory {
    /**
     * Every call builds a new KwaiAPIImpl over the same application context. All state lives in
     * this class, so the instances are interchangeable.
     */
    public static IKwaiAPI createKwaiAPI() {
        checkInitialized();

        return new KwaiAPIImpl(appContext);
    }

    private KwaiAPIFactory() {
    }
    static {
        // Static initializers run in text order. These lists are created here, and their
        // declarations below carry no initializer, so nothing resets them afterwards.
        clientLoginListeners= new ArrayList<>(1);
        clientLiveListeners= new ArrayList<>(1);
        clientWatchListeners=new ArrayList<>(1);
        clientBindListeners = new ArrayList<>(1);
    }

    /**
     * Stays true until init sets it.
     */
    private static boolean debugEnabled = true;
    /**
     * Set only by the overloads that take isAllowTourist; the GlobalConfigListener overload leaves
     * it as it was.
     */
    private static boolean touristAllowed;
    private static Context appContext;
    private static String appId;
    /**
     * Reloaded from LocalStore at init, replaced by saveLoginResult, and set to null by
     * clearLoginState. Each change that matters is passed on to ReportFacade.
     */
    private static String openServiceToken;
    /**
     * Reloaded at init, replaced only through onGetGameToken, and nulled by clearLoginState.
     */
    private static GameToken gameToken;
    public static final String CHANNEL_NAME="kwai";
    /**
     * Not restored at init, even when a saved game token is loaded. isLogin therefore stays false
     * until a login, refresh or auto-login answer succeeds in this process.
     */
    private static boolean loggedIn;
    /**
     * Handlers are held weakly, so a handler with no other reference can be collected; after that,
     * the getters return null and the result is dropped.
     */
    private static WeakReference<LoginResultCallback> loginHandlerRef;
    private static WeakReference<LiveResponseCallback> liveHandlerRef;
    private static WeakReference<BindResponseListener> bindHandler = null;
    private static List<ILoginListener> clientLoginListeners;
    private static List<ILiveListener> clientLiveListeners;
    private static List<IWatchLiveListener> clientWatchListeners;
    private static List<IBindListener> clientBindListeners;

    public static void init (Application app, String appId, boolean isAllowTourist, boolean isDebug) {
        init(app, appId, isAllowTourist, isDebug, null);
    }

    /**
     * Records the tourist flag, then delegates with no GlobalConfigListener.
     */
    public static void init (Application app, String appId, boolean isAllowTourist,
                             boolean isDebug, ILog logger) {
        touristAllowed = isAllowTourist;
        init(app, appId, isDebug, logger, null);
    }


    /**
     * The overload that does the work. The logger is set first so later steps log through it.
     * appContext is set before the LocalStore reads that need it, and ReportFacade is initialized
     * before its token is set.
     */
    public static void init(Application context,
                            String appId,
                            boolean debug,
                            ILog log, GlobalConfigListener listener) {
        Logger.setLog(log);
        debugEnabled = debug;

        // Keeps the application context rather than the caller, so it outlives any activity. Its
        // being non-null is what checkInitialized tests.
        appContext = context.getApplicationContext();
        KwaiAPIFactory.appId = appId;

        openServiceToken = LocalStore.getOtherToken(appContext,CHANNEL_NAME);
        gameToken       = LocalStore.getGameToken(appContext,CHANNEL_NAME);
        context.registerActivityLifecycleCallbacks(AppForegroundStatusTracker.getInstance());
        ServerTimeManager.getInstance().initLocalServerTime(context);
        GlobalConfigHolder.setListener(listener);
        ReportFacade.init(appContext, KwaiAPIFactory.appId, "kwai_game", getVersion(), CHANNEL_NAME);
        ReportFacade.setOpenStoken(openServiceToken);
        // Each foreground change becomes one report: a launch report carrying the launch count
        // when the app comes to the front, or a quit report carrying the duration when it leaves.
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
        context.registerActivityLifecycleCallbacks(ForegroundTracker.getInstance());
        UpdateManager.getInstance().init(appContext);
    }

    public static boolean isTouristAllow(){
        return touristAllowed;
    }

    /**
     * A null or empty id is ignored and the previous one is kept.
     */
    public static void setAppId(String appId) {
        if (!TextUtils.isEmpty(appId)) {
            KwaiAPIFactory.appId = appId;
        }
    }

    public static boolean iSDebug() {
        return debugEnabled;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getOpenServiceToken() {
        return openServiceToken;
    }

    public static GameToken getGameToken(){
        return gameToken;
    }

    /**
     * Requires init. Callers treat any level above 1 as API support.
     */
    public static int getKwaiAppSupportAPILevel() {
        checkInitialized();
        return PackageUtil.getKwaiApiLevel(appContext);
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Null clears the current reference instead of replacing it, so getLoginHandler returns null
     * afterwards. A non-null handler replaces whatever was held before.
     */
    public static void setLoginHandler(LoginResultCallback handler) {
        if (handler == null) {
            if (loginHandlerRef != null) {
                loginHandlerRef.clear();
            }
        } else {
            loginHandlerRef = new WeakReference<>(handler);
        }
    }

    /**
     * Same rules as setLoginHandler: null clears the held reference, and a non-null handler
     * replaces it.
     */
    public static void setBindHandler(BindResponseListener handler) {
        if (handler == null) {
            if (bindHandler != null) {
                bindHandler.clear();
            }
        } else {
            bindHandler = new WeakReference<>(handler);
        }
    }

    public static BindResponseListener getBindHandler() {
        return bindHandler != null ? bindHandler.get() : null;
    }

    public static void setLiveHandler(LiveResponseCallback handler) {
        if (handler == null) {
            if (liveHandlerRef != null) {
                liveHandlerRef.clear();
            }
        } else {
            liveHandlerRef = new WeakReference<>(handler);
        }
    }

    /**
     * Null before any handler is set, and after it has been cleared or collected.
     */
    static LoginResultCallback getLoginHandler() {
        return loginHandlerRef != null ? loginHandlerRef.get() : null;
    }

    static LiveResponseCallback getLiveHandler() {
        return liveHandlerRef != null ? liveHandlerRef.get() : null;
    }

    /**
     * The only initialization test is whether appContext is set, which happens in init.
     */
    private static void checkInitialized() {
        if (appContext == null) {
            throw new IllegalStateException("Kwai API must be initialized first when launching the app.");
        }
    }

    /**
     * KwaiAPIImpl uses this both before sending requests and to accept answers from the outside
     * package.
     */
    public static boolean validateApp() {
        checkInitialized();
        return PackageUtil.isKwaiAuthorized(appContext);
    }

    static boolean isKwaiInstalled() {
        checkInitialized();
        return PackageUtil.isKwaiInstalled(appContext);
    }

    public static boolean isLogin() {
        return loggedIn;
    }

    public static String getVersion() {
        return "2.0.9";
    }
    //本地保存,方便数据获取
    static void saveLoginResult(LoginResult loginResult) {
        if (loginResult != null) {
            openServiceToken = loginResult.getOpenServiceToken();
            LocalStore.saveOtherToken(appContext,CHANNEL_NAME,loginResult.getOpenServiceToken(),loginResult.getTokenExtra());
        }
    }

    /**
     * Reads the stored game token's id for reporting, so a game token must already be stored when
     * this runs.
     */
    static void onLoginSuccess() {
        loggedIn = true;
        Logger.i("KwaiAPIFactory","onLoginSuccessAndReport");
        ReportFacade.setOpenStoken(openServiceToken);
        ReportFacade.setAllinGameId(KwaiAPIFactory.getGameToken().getGameId());
        ReportFacade.report(new LoginReportData());
    }

    /**
     * Drops a token that is missing its game token or its game id and keeps the previous one. An
     * accepted token gets the user-info scope and is saved under the channel.
     */
    public static void onGetGameToken(GameToken value) {
        if (value != null&&!TextUtils.isEmpty(value.getGameToken())
                &&!TextUtils.isEmpty(value.getGameId())){
            gameToken=value;
            gameToken.setScope(LoginScopes.getUserInfoScope());
            LocalStore.saveGameToken(appContext,gameToken,CHANNEL_NAME);
        }
    }

    /**
     * Acts only when logged in. It nulls both tokens, clears the report token and the stored data,
     * and returns true; otherwise it returns false. logoff relies on this return value.
     */
    static boolean clearLoginState() {
        if (loggedIn) {
            loggedIn = false;
            openServiceToken = null;
            gameToken=null;
            ReportFacade.setOpenStoken(null);
            LocalStore.clearStore(appContext,CHANNEL_NAME);
            return true;
        }
        return false;
    }

    /**
     * Synchronized so that concurrent adds cannot slip in a duplicate. Null and already-present
     * listeners are ignored. The same rules hold for the live, watch live and bind lists below.
     */
    static synchronized void addLoginListener(ILoginListener iLoginListener){
        if (iLoginListener == null){
            return;
        }
        if (clientLoginListeners.contains(iLoginListener)){
            return;
        }
        clientLoginListeners.add(iLoginListener);
    }
    static synchronized void removeLoginListener(ILoginListener iLoginListener){
        if (iLoginListener == null){
            return;
        }
        clientLoginListeners.remove(iLoginListener);
    }

    static synchronized void addLiveListener(ILiveListener liveListener){
        if (liveListener == null){
            return;
        }
        if (clientLiveListeners.contains(liveListener)){
            return;
        }
        clientLiveListeners.add(liveListener);
    }
    static synchronized void removeLiveListener(ILiveListener liveListener){
        if (liveListener == null){
            return;
        }
        clientLiveListeners.remove(liveListener);
    }

    static synchronized void addWatchLiveListener(IWatchLiveListener liveListener){
        if (liveListener == null){
            return;
        }
        if (clientWatchListeners.contains(liveListener)){
            return;
        }
        clientWatchListeners.add(liveListener);
    }
    static synchronized void removeWatchLiveListener(IWatchLiveListener liveListener){
        if (liveListener == null){
            return;
        }
        clientWatchListeners.remove(liveListener);
    }

    /**
     * Pay listeners are kept by PayListenerManager, not in a list here.
     */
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

    /**
     * Returns the list itself, not a copy, so later adds and removes show up in it.
     */
    public static List<IBindListener> getClientBindListenerList() { return clientBindListeners; }

    public static List<ILoginListener> getClientLoginListenerList(){
        return clientLoginListeners;
    }

    public static List<ILiveListener> getClientLiveListenerList(){
        return clientLiveListeners;
    }

    public static List<IWatchLiveListener> getClientWatchListenerList(){
        return clientWatchListeners;
    }

}
