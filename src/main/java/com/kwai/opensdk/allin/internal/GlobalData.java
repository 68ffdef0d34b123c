/*
 * Process-wide static store for the SDK. It holds the Application, a main-thread Handler, the init
 * listener, the logger wrapper and a weak reference to the main activity. It also keeps two
 * duplicate-free listener lists and a lazily loaded Properties table. AllInSdkManager.setupContext
 * fills the context and handler, and init2 fills the activity and init listener. Properties load
 * on first access from allin_developer_config.properties and are read through getPropertyByKey
 * with defaults.
 */
package com.kwai.opensdk.allin.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.text.TextUtils;

import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.client.listener.AllinLoggerWrapper;
import com.kwai.opensdk.allin.client.model.AccountModel;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListener;
import com.kwai.opensdk.allin.internal.fusion.IApplicationListener;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.plugins.UserPluginManager;
import com.kwai.opensdk.allin.internal.utils.AllInSdkUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 用于存放全局信息
 *
 */
public class GlobalData {

    private static Application sContext;
    private static Handler sMainThreadHandler;
    private static AllInInitListener sAllInSdkListener;
    private static AllinLoggerWrapper sLoggerWrapper;
    /**
     * Weak, so this store does not keep the activity alive; getMainActivity returns null before
     * initMain or once the activity is collected.
     */
    private static WeakReference<Activity> weakMainActivity;


    /**
     * Both lists skip an add when an equal listener is already present.
     */
    private static List<ActivityLifeCycleListener> sActivityLifeCycleListener = new ArrayList<ActivityLifeCycleListener>(5);
    private static List<IApplicationListener> sApplicationListeners = new ArrayList<IApplicationListener>(5);

    /**
     * A null activity leaves any earlier reference in place.
     */
    public static void initMain( Activity activity ){
        if (activity != null) {
            weakMainActivity = new WeakReference<>(activity);
        }
    }

    public static Application getContext() {
        return sContext;
    }

    public static void setContext(Application context) {
        GlobalData.sContext = context;
    }

    public static AllInInitListener getAllInSdkListener() {
        return sAllInSdkListener;
    }

    public static AllinLoggerWrapper getLoggerWrapper() {
        return sLoggerWrapper;
    }

    public static void setAllInSdkListener(AllInInitListener allInSdkListener) {
        GlobalData.sAllInSdkListener = allInSdkListener;
    }

    public static void setLoggerWrapper(AllinLoggerWrapper loggerWrapper) {
        GlobalData.sLoggerWrapper = loggerWrapper;
    }

    public static Handler getMainThreadHandler() {
        return sMainThreadHandler;
    }

    public static void setMainThreadHandler(Handler mainThreadHandler) {
        GlobalData.sMainThreadHandler = mainThreadHandler;
    }

    public static List<ActivityLifeCycleListener> getActivityLifeCycleListener() {
        return sActivityLifeCycleListener;
    }

    /**
     * 添加生命周期
     * @param listener
     */
    public static void addActivityLifeCycleListener(ActivityLifeCycleListener listener) {
        if (!sActivityLifeCycleListener.contains(listener)){
            sActivityLifeCycleListener.add(listener);
        }
    }

    /**
     * 移除生命周期
     * @param listener
     */
    public static void removeActivityLifeCycleListener(ActivityLifeCycleListener listener) {
        // List.remove(Object) drops the first equal element; with duplicates blocked on add, that
        // is the only one.
        if (sActivityLifeCycleListener.contains(listener)) {
            sActivityLifeCycleListener.remove(listener);
        }
    }

    public static void addApplication(IApplicationListener listener){
        if (!sApplicationListeners.contains(listener)){
            sApplicationListeners.add(listener);
        }
    }

    public static void removeApplication(IApplicationListener listener){
        if (sApplicationListeners.contains(listener)){
            sApplicationListeners.remove(listener);
        }
    }

    /**
     * Returns the live list itself, which notifyAppCreate and the configuration callback iterate
     * directly.
     */
    public static List<IApplicationListener> getApplications(){
        return sApplicationListeners;
    }

    /**
     * Only application listeners are cleared; context, handler, properties and lifecycle listeners
     * keep their values.
     */
    public static void clean() {
        sApplicationListeners.clear();
     }
    private static Properties sProperties;

    /**
     * The file is read once via AllInSdkUtil on the first call. If that yields null, an empty
     * Properties is kept instead, so the file is not read again.
     */
    public static Properties getProperties() {
        if (sProperties == null) {
            sProperties = AllInSdkUtil.getProperties(GlobalData.getContext(), "allin_developer_config.properties");
            if (sProperties != null) {
                // Entries with empty string values are removed, so getPropertyByKey falls back to
                // its default for them.
                for (Iterator it = sProperties.entrySet().iterator(); it.hasNext();){
                    Map.Entry entry = (Map.Entry) it.next();
                    if (entry.getValue() instanceof String){
                        if (TextUtils.isEmpty((String) entry.getValue())){
                            it.remove();
                            Flog.d("properties",entry.getKey()+"="+entry.getValue());
                        }
                    }
                }
            }
        }

        if (sProperties == null) {
            sProperties = new Properties();
        }
        return sProperties;
    }


    /**
     * Missing keys give defaultValue. Non-empty values are trimmed, so " portrait " becomes
     * "portrait", while null or empty values are returned unchanged.
     */
    public static String getPropertyByKey(String key, String defaultValue) {
        Properties properties = GlobalData.getProperties();
        String value = properties.getProperty(key, defaultValue);
        if (!TextUtils.isEmpty(value)) {
            return value.trim();
        } else {
            return value;
        }
    }

    public static String getScreen() {
        // Defaults to landscape when allin_app_orientation has no entry.
        return getPropertyByKey("allin_app_orientation", "landscape");

    }

    public static Activity getMainActivity(){
        return weakMainActivity==null?null:weakMainActivity.get();
    }

    /**
     * Creates an empty table when none exists yet, which means a later getProperties will not load
     * the file. A null key or value in map makes Properties throw NullPointerException.
     */
    public static void setProperties(Map<String,String> map) {
        if (sProperties==null){
            sProperties = new Properties();
        }
        sProperties.putAll(map);
    }

    public static String getMetaDataByKey( String key){
        return AllInSdkUtil.getMetaDataByKey( key);
    }

    /**
     * Same account lookup as AllInSdkManager.getAccount, done through UserPluginManager.
     */
    public static AccountModel getAccount() {

        return UserPluginManager.getInstance().getAccountModel();
    }

}
