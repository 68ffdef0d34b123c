package com.kwai.opensdk;

import android.app.Activity;
import android.content.Intent;

import com.kwai.opensdk.common.ApiHandler;
import com.kwai.opensdk.login.KwaiLoginType;
import com.kwai.opensdk.pay.IPayListener;
import com.kwai.opensdk.pay.PayParams;

/**
 * kwai对外接口
 */
public interface IKwaiAPI {

    /**
     * 检查手机上是否安装了kwai app<br/>
     * 没有安装kwai app, 应该鼓励用户下载安装kwai app，然后再用 KwaiAPI 相关接口
     *
     * @return boolean
     */
    boolean isKwaiAppInstalled();

    /**
     * 检查kwai app的版本是否支持 api 接口<br/>
     * 不为真时，说明用户安装了 api不兼容的老版本 kwai app<br/>
     * <p/>
     * 在使用前，请检查手机上是否安装了kwai app，即调用 isKwaiAppInstalled() <br/>
     * 如果 isKwaiAppInstalled() 和 isKwaiAppSupportAPI() 都为真时，才能正常使用api 接口<br/>
     */
    boolean isKwaiAppSupportAPI();

    /**
     * 获取手机上kwai app所支持SDK的api接口版本
     */
    int getKwaiAppSupportAPILevel();

    /**
     * 获取sdk的版本号
     */
    String getSdkVersion();

    /**
     * 发送请求到kwai app
     *
     * @return 请求发送成功或失败
     */
    boolean sendRequest(Activity activity, ApiHandler request);

    /**
     * 处理kwai app返回的intent
     */
    boolean handleResponse(Intent intent, Activity activity);

    /**
     * 注册登录回调
     */
    void registerLoginListener(ILoginListener listener);

    /**
     * 取消登录回调
     */
    void unRegisterLoginListener(ILoginListener listener);

    /**
     * 注册支付回调
     */
    void registerPayListener(IPayListener listener);

    void unRegisterPayListener(IPayListener listener);

    void registerBindListener(IBindListener listener);

    void unReigsterBindListener(IBindListener listener);

    void registerLiveListener(ILiveListener listener);

    void unRegisterLiveListener(ILiveListener listener);

    /**
     * 登录
     */
    void login(Activity activity);

    /**
     * 按指定的登录方式登录
     * @param kwaiLoginType 登录方式
     */
    void login(Activity activity, KwaiLoginType kwaiLoginType);

    /**
     * 支付
     */
    void pay(Activity activity, PayParams payParams);

    /**
     * 退出登录
     */
    void logoff();

    /**
     * 展示直播
     */
    void requestLive(Activity activity, String gameId, String gameToken);

    /**
     * 显示悬浮框
     */
    boolean showFloatView(Activity activity);

    /**
     * 隐藏悬浮框
     */
    boolean hideFloatView(Activity activity);

    /**
     * 判断当前环境是否支持该登录方式
     */
    boolean isSupportAPI(KwaiLoginType kwaiLoginType);

    /**
     * 跳转账号绑定页面
     */
    void bind(Activity loginActivity);
}
