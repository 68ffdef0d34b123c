/*
 * Singleton that drives SDK startup and forwards account calls. init2 runs setupContext once per
 * process, which sets the Application and main handler and registers lifecycle callbacks.
 * setupContext also initialises the channel ISdk, notifies plugins and application listeners, and
 * replays any stored Config. init2 then reports the channel to the init listener, calls
 * ISdk.onInit and each IPlugin.onInitWithActivity, and starts TaskDispatchManager. Account methods
 * require that context and delegate to UserPluginManager. Config state lives in
 * ConfigManager.sConfig, and the channel name is cached in the static sChannel.
 */
package com.kwai.opensdk.allin.internal;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.kwai.opensdk.allin.client.Code;
import com.kwai.opensdk.allin.client.Config;
import com.kwai.opensdk.allin.client.enums.UserLoginType;
import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.listener.AllinLogoutListener;
import com.kwai.opensdk.allin.client.model.AccountModel;
import com.kwai.opensdk.allin.internal.config.SdkDataLoader;
import com.kwai.opensdk.allin.internal.fusion.IApplicationListener;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.manager.AppForegroundStatusManager;
import com.kwai.opensdk.allin.internal.manager.ConfigManager;
import com.kwai.opensdk.allin.internal.manager.PluginsManager;
import com.kwai.opensdk.allin.internal.manager.TaskDispatchManager;
import com.kwai.opensdk.allin.internal.plugins.UserPluginManager;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IPlugin;
import com.kwai.opensdk.allin.internal.plugins.interfaces.ISdk;
import com.kwai.opensdk.allin.internal.share.ShareImpl;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.NoneUtil;
import com.kwai.opensdk.allin.internal.utils.PermissionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * AllInSDK 入口
 */
public class AllInSdkManager {

    /**
     * Static channel cache, set by initThirdSdk and lazily by getChannel.
     */
    private static String sChannel;

    /**
     * Runs on the main looper: for message what 100 it calls the ISdk plugin's onInit when one is
     * registered, and ignores any other what value.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                ISdk sdk = PluginsManager.getInstance().getPluginInstance(ISdk.class);
                if (sdk != null) {
                    sdk.onInit();
                    Flog.d("AllInSDKClient", "\u7533\u8bf7\u6743\u9650\u540e\u521d\u59cb\u5316");
                }
            }
        }
    };

    /**
     * Set at the end of setupContext; it makes setupContext run its body once per process and
     * tells applyConfig whether it may write kwai_app_id yet.
     */
    private static boolean sContextReady = false;

    /**
     * 初始化sdk
     * isDebug 调试开关
     */
    public void init2(Activity activity, boolean isDebug,
                      AllInInitListener allInSdkListener) {
        // A null activity fails before any state changes. A null listener is only rejected further
        // down, after setupContext and initMain have already run.
        if (activity==null){
            throw new IllegalStateException("init need main activity");
        }
        Constant.DEBUG = isDebug;
        // Application-level setup happens here once; later init2 calls skip it but still store the
        // new activity and listener.
        setupContext(activity.getApplication());

        Flog.d("AllInSDKClient", "call init");
        GlobalData.initMain(activity);
        if (allInSdkListener == null) {
            Flog.d("init", "init fail:allInSdkListener is null");
            throw new IllegalArgumentException("AllInSdkListener can not be null");
        }
        GlobalData.setAllInSdkListener(allInSdkListener);
        // Normally non-null after setupContext; otherwise the else branch reports
        // ERROR_CODE_SDK_SETUP_ERROR through the listener instead of throwing.
        if (GlobalData.getContext() != null) {
            UserPluginManager.getInstance().init();
            ShareImpl.getInstance().init();

            // The listener hears onSuccess before the ISdk onInit and plugin onInitWithActivity
            // calls below. With no ISdk plugin, getChannel returns "ks", so onSuccess("ks") fires.
            // If the plugin reports a null or empty channel, no success callback is made here.
            if (!TextUtils.isEmpty(getChannel())) {
                GlobalData.getAllInSdkListener().onSuccess(getChannel());
            }
            ISdk sdk = PluginsManager.getInstance().getPluginInstance(ISdk.class);
            // needsPermissionCheck returns false, so startInit stays true and checkPermissions is
            // not called from here.
            boolean isNeed2Check = needsPermissionCheck();
            boolean startInit = true;
            if (isNeed2Check) {
                startInit = checkPermissions();//检测权限
            }
            // When permissions are still pending, platform init is skipped in this call.
            if (startInit) {//权限已经处理 才可以去做平台的初始化
                if (sdk != null) {
                    sdk.onInit();
                }
                List<IPlugin> iPlugins = PluginsManager.getInstance().getPluginList(IPlugin.class);
                if (iPlugins.size() > 0) {
                    for (IPlugin plugin : iPlugins) {
                        plugin.onInitWithActivity();
                    }
                }
            }
        } else {
            Flog.d("init", "init fail:Application in null");
            GlobalData.getAllInSdkListener().onError(Code.ERROR_CODE_SDK_SETUP_ERROR, "Application in null");
        }

        // Runs on both branches, including after the Application-null error.
        TaskDispatchManager.dispatchStart();

        Flog.d("init","init end");

    }


    //检测权限
    public static boolean checkPermissions() {
        Flog.d("permission","check");
        Activity mainActivity = ActivityLifeCycleManager.getInstance().getLastActivity();

        if (mainActivity != null) {
            if (Build.VERSION.SDK_INT < 23) {
                //不需要动态权限的，直接进入初始化流程
                return true;
            } else {
                String[] PERMISSIONS_STORAGE = {
                        Manifest.permission.INTERNET,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.ACCESS_WIFI_STATE
                };
                ArrayList<String> notConfirmedPermissions = new ArrayList<>(PERMISSIONS_STORAGE.length);
                for (String permission : PERMISSIONS_STORAGE) {
                    if (!PermissionUtil.checkPermission(permission)) {
                        notConfirmedPermissions.add(permission);
                    }
                }
                if (notConfirmedPermissions.size() > 0) {

                    Flog.d("permission","not have:"+ notConfirmedPermissions.toString());
                    // Only the missing permissions are requested; for example, if just the two
                    // storage permissions are absent, the array holds those two.
                    PermissionUtil.requestPermissions(mainActivity, notConfirmedPermissions.toArray(new String[notConfirmedPermissions.size()]), PermissionUtil.PermissionType.INIT_PERMISSION);
                    return false;
                } else {
                    return true;
                }
            }
        } else {
            Flog.d("permission","activity is null");
            return false;
        }
    }

    /**
     * 是否需要检测permission
     *
     * @return
     */
    private boolean needsPermissionCheck() {
        return false;
    }

    private static AllInSdkManager sInstance;

    /**
     * Lazily created singleton; synchronized so concurrent first calls share one instance.
     */
    public static synchronized AllInSdkManager getInstance() {
        if (sInstance == null) {
            sInstance = new AllInSdkManager();
        }
        return sInstance;
    }


    /**
     * checkInit throws IllegalStateException before init2 has set the context; otherwise this
     * starts a CHANNEL-type login through UserPluginManager.
     */
    public void login2(AllInUserListener loginListener) {

        checkInit();

            UserPluginManager.getInstance().login(loginListener, UserLoginType.CHANNEL, false);
    }

    /**
     * Like login2, each account method below checks init first and then passes its listener to
     * UserPluginManager.
     */
    public void logout(AllinLogoutListener allinLogoutListener) {
        checkInit();
        UserPluginManager.getInstance().logoff(allinLogoutListener);
    }

    public void refreshToken2(AllInUserListener loginListener) {
        checkInit();
        UserPluginManager.getInstance().refreshToken(loginListener);
    }

    public void autoLogin2(AllInUserListener loginListener) {
        checkInit();
        UserPluginManager.getInstance().autoLogin(loginListener);
    }


    /**
     * 获取用户信息
     */
    public AccountModel getAccount(){
      return UserPluginManager.getInstance().getAccountModel();
    }

    /**
     * Only the context set by setupContext is checked; the thrown message mentions login for every
     * caller.
     */
    private void checkInit(){
        if (GlobalData.getContext() ==null){
           Flog.e("checkInit","login cancel,  allin sdk not init");
            throw new IllegalStateException("login cancel,  allin sdk not init");
        }else {
            Flog.d("checkInit","check success");
        }
    }

    /**
     * 接入方检测是否传递AppId
     */
    public void checkAppId(){
        if (TextUtils.isEmpty(DataUtil.getAppId())) {
            throw new RuntimeException("kwai_app_id is null,please set before Application -> onCreate() ");
        }
    }


    private void setupContext(Context context) {
        if (sContextReady ){
            return;
        }
        // clean() empties the application-listener list first, so only listeners added after this
        // point are notified by notifyAppCreate below.
        GlobalData.clean();
        GlobalData.setContext((Application) context.getApplicationContext());
        GlobalData.setMainThreadHandler(new Handler(Looper.getMainLooper()));

        ((Application)context.getApplicationContext())
                .registerActivityLifecycleCallbacks(
                        AppForegroundStatusManager.getInstance());
        ((Application) context.getApplicationContext())
                .registerActivityLifecycleCallbacks(
                        ActivityLifeCycleManager.getInstance());
        // The channel ISdk initSDK and plugin onAppCreate calls run after both lifecycle callbacks
        // are registered and SdkDataLoader.init has run.
        SdkDataLoader.init();

        initThirdSdk(((Application) context.getApplicationContext()));
        notifyAppCreate((Application) context.getApplicationContext());

        // sContextReady is set first, so a config given before init2 writes kwai_app_id and tells
        // the channel SDK.
        sContextReady = true;
        if (ConfigManager.sConfig != null) {
            applyConfig(ConfigManager.sConfig);
        }
    }

    /**
     * 获取渠道名称
     */

    public static String getChannel() {

        // Returns the cached channel when NoneUtil accepts it. Otherwise it asks the ISdk plugin
        // and caches the answer even if empty. With no plugin it returns "ks" without caching.
        if (NoneUtil.isValidString(sChannel)) {
            return sChannel;
        }
        final ISdk sdk = PluginsManager.getInstance().getPluginInstance(ISdk.class);
        if (sdk != null) {
            sChannel = sdk.getChannel();
            return sChannel;
        }

        return "ks";
    }

    /**
     * 初始化渠道SDK
     *
     * @param application
     */
    private void initThirdSdk(Application application) {

        // sChannel is refreshed right after initSDK, so later getChannel calls can reuse it.
        ISdk sdk = PluginsManager.getInstance().getPluginInstance(ISdk.class);
        if (sdk != null) {
            sdk.initSDK(application);
            sChannel = sdk.getChannel();
            Flog.d("init","channel:"+sChannel);
        }

        Flog.d("init","instantiateThirdSDK");
    }

    /**
     * Each IPlugin gets onAppCreate first. Then each application listener gets
     * onProxyAttachBaseContext followed by onProxyCreate.
     */
    private void notifyAppCreate(Application application) {

        List<IPlugin> iPlugins = PluginsManager.getInstance().getPluginList(IPlugin.class);
        if (iPlugins.size() > 0) {

            for (IPlugin plugin : iPlugins) {
                plugin.onAppCreate(application);
            }
        }
        // The listeners the game declares in its meta-data hear the application's events.
        for (IApplicationListener listener : GlobalData.getApplications()) {
            listener.onProxyAttachBaseContext(application.getBaseContext());
            listener.onProxyCreate(application);
        }
        // The listener list is read at each configuration change, so listeners added later are
        // notified too; onLowMemory does nothing.
        application.registerComponentCallbacks(new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                for (IApplicationListener listener : GlobalData.getApplications()) {
                    listener.onProxyConfigurationChanged(newConfig);
                }
            }

            @Override
            public void onLowMemory() {
            }
        });
    }

    /**
     * Stores any non-null config in ConfigManager; null input does nothing. Once sContextReady is
     * true, a non-empty app id is written as kwai_app_id and the ISdk plugin is told via
     * onSetAppId. A config with an empty app id is stored but triggers neither step.
     */
    public void applyConfig(Config config) {

        if (config != null) {
            ConfigManager.setConfig(config);
            if (!TextUtils.isEmpty(config.getAppId()) ) {

                if (sContextReady) {
                    GlobalData.getProperties().put("kwai_app_id", config.getAppId());
                    ISdk sdk = PluginsManager.getInstance().getPluginInstance(ISdk.class);
                    if (sdk != null) {
                        sdk.onSetAppId();
                        Flog.d("AllInSDKClient", "\u8bbe\u7f6e\u4e86appid");
                    }

                }
            }
        }


    }

    /**
     * Edits the current Config in place when one exists; otherwise it stores a new Config carrying
     * only these scopes and no app id.
     */
    public void setScopes(List<String> scopes) {

        if (ConfigManager.sConfig != null) {
            ConfigManager.sConfig.setScope(scopes);
        } else {
            Config config = new Config();
            config.setScope(scopes);
            ConfigManager.setConfig(config);
        }
    }

    /**
     * Same pattern as setScopes; false here sets the mobile-login-disabled flag.
     */
    public void setMobileLogin(boolean isMobileLogin) {

        if (ConfigManager.sConfig != null) {
            ConfigManager.sConfig.setMobileLogin(isMobileLogin);
        } else {
            Config config = new Config();
            config.setMobileLogin(isMobileLogin);
            ConfigManager.setConfig(config);
        }
    }
}
