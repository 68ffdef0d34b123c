/*
 * Abstract base for pluggable actions: a subclass reports through isAvailable whether its
 * condition holds, may act on a supplied Activity, and does its work in execute.
 */
package com.kwai.opensdk.common;

import android.app.Activity;

/**
 * 处理各种行为的实例
 */
public abstract class ActionHandler {
    private String name;

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 判断是否满足条件
     *
     * @return true:满足 false:不满足
     */
    public abstract boolean isAvailable();

    /**
     * 处理Activiy
     */
    public abstract boolean handleActivity(Activity activity);

    /**
     * 执行
     */
    public abstract void execute();
}
