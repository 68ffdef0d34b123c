package com.kwai.opensdk.common;

import android.app.Activity;

/**
 * ActivityCallback
 */
public interface ActivityCallback {

    /**
     * Activiy生命周期事件
     *
     * @param activity 当前activiy实例
     */
    void onActivity(Activity activity);
}
