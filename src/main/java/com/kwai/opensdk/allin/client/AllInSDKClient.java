/*
 * Static entry points for games, each forwarding to the AllInSdkManager singleton or to
 * GlobalData. setupConfig may come first; its app id is applied once initMainActivity has set up
 * the context. login, logout, refreshToken and autoLogin check the app id and then the init state.
 * They throw RuntimeException or IllegalStateException when either is missing.
 */
package com.kwai.opensdk.allin.client;

import android.app.Activity;

import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.listener.AllinLoggerWrapper;
import com.kwai.opensdk.allin.client.listener.AllinLogoutListener;
import com.kwai.opensdk.allin.client.model.AccountModel;
import com.kwai.opensdk.allin.internal.AllInSdkManager;
import com.kwai.opensdk.allin.internal.GlobalData;

import java.util.List;

//SDK的Facade类
public class AllInSDKClient {

    /**
     * 初始化配置sdk
     */
    public static void setupConfig(Config config) {
        // May be called before initMainActivity; the config is stored, and its app id is written
        // once the context is ready.
        AllInSdkManager.getInstance().applyConfig(config);
    }

    /**
     * 用于初始化平台,供主调用
     * @param mainActivity
     * @param initListener
     */
    public static void initMainActivity(Activity mainActivity, final AllInInitListener initListener) {
        // Always passes isDebug as false, so every init from here clears Constant.DEBUG.
        AllInSdkManager.getInstance().init2(mainActivity, false, initListener);
    }

    /**
     * 获取sdk版本号
     */
    public static String getSDKVersion() {
        return Code.VERSION;
    }

    /**
     * 获取账号实体
     */
    public static AccountModel getAccount() {
        return AllInSdkManager.getInstance().getAccount();
    }

    /**
     * 登录
     */
    public static void login(final AllInUserListener loginListener) {
        // The app id check runs before the init check, so a missing id is reported first.
        AllInSdkManager.getInstance().checkAppId();
        AllInSdkManager.getInstance().login2(loginListener);
    }


    /**
     * 设置scopes
     */
    public static void setScopes(List<String> scopes) {
        // Edits the stored Config, or creates one when none exists yet; setMobileLogin below does
        // the same.
        AllInSdkManager.getInstance().setScopes(scopes);
    }

    /**
     * 设置手机号登录
     */
    public static void setMobileLogin(boolean isMobileLogin) {
        AllInSdkManager.getInstance().setMobileLogin(isMobileLogin);
    }

    /**
     * 退出登录
     */
    public static void logout(AllinLogoutListener logoutListener){
        AllInSdkManager.getInstance().checkAppId();
        AllInSdkManager.getInstance().logout(logoutListener);
    }

    /**
     * 刷新token
     */
    public static void refreshToken(AllInUserListener allInUserListener){
        AllInSdkManager.getInstance().checkAppId();
        AllInSdkManager.getInstance().refreshToken2(allInUserListener);
    }
    /**
     * 自动登录
     */
    public static void autoLogin(AllInUserListener allInUserListener) {
        AllInSdkManager.getInstance().checkAppId();
        AllInSdkManager.getInstance().autoLogin2(allInUserListener);
    }

    public static void setUpLogger(AllinLoggerWrapper loggerWrapper) {
        // Only stores the wrapper in GlobalData and needs no prior init call.
        GlobalData.setLoggerWrapper(loggerWrapper);
    }
}
