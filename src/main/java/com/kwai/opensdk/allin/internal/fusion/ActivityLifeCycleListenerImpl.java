/*
 * Implements every ActivityLifeCycleListener callback with an empty body, so each returns at once
 * and a subclass stays valid however few methods it overrides.
 */
package com.kwai.opensdk.allin.internal.fusion;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

/**
 * Empty ActivityLifeCycleListener, so a listener overrides only the callbacks it needs.
 */
public class ActivityLifeCycleListenerImpl implements ActivityLifeCycleListener {

    @Override
    public void onCreate(Activity activity) {
    }

    /**
     * Does nothing with the request code, result code or data; an override that needs a result
     * must check requestCode itself.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onNewIntent(Activity mainActivity, Intent intent) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void onDestroy(Activity activity) {
    }

    @Override
    public void onRestart(Activity activity) {
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
    }

    /**
     * Permission results arrive as parallel arrays: grantResults[i] belongs to permissions[i].
     */
    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }
}
