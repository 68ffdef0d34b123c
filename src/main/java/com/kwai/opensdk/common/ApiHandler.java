package com.kwai.opensdk.common;

import android.app.Activity;

/**
 * Subclasses decide availability, launch from an Activity, and free resources in release. It is
 * an ActionHandler under its older names: start is handleActivity and release is execute.
 */
public abstract class ApiHandler extends ActionHandler {

    public void setPackageName(String packageName) {
        setName(packageName);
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

    @Override
    public boolean handleActivity(Activity activity) {
        return start(activity);
    }

    @Override
    public void execute() {
        release();
    }
}
