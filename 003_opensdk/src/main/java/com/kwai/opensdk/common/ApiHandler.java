package com.kwai.opensdk.common;

import android.app.Activity;

/**
 * Subclasses decide availability, launch from an Activity, and free resources in release.
 */
public abstract class ApiHandler {
    private String packageName;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    abstract public boolean isAvailable();

    /**
     * 启动方法
     */
    abstract public boolean start(Activity activity);


    /**
     * 释放方法
     */
    abstract public void release();

}
