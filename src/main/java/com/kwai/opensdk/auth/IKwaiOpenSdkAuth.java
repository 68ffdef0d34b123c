package com.kwai.opensdk.auth;

import android.app.Activity;
import android.support.annotation.NonNull;

/**
 * removeKwaiAuthListener takes no argument, so an implementation holds at most one auth listener
 * at a time.
 */
public interface IKwaiOpenSdkAuth {

    /**
     * 跳转快手授权界面
     *
     * @param activity
     * @param appId    appId
     * @param scope
     * @return
     */
    boolean sendAuthReqToKwai(Activity activity, String appId, String scope);

    /**
     * 添加快手授权回调
     *
     * @param authListener IKwaiAuthListener
     */
    void addKwaiAuthListener(@NonNull IKwaiAuthListener authListener);

    /**
     * 移除快手授权回调
     */
    void removeKwaiAuthListener();
}
