/*
 * Eager singleton that, once registered for activity lifecycle callbacks, keeps a list of the
 * activities it has seen. It relays six of those callbacks to every ActivityLifeCycleListener held
 * by GlobalData. The list is read only by getLastActivity.
 */
package com.kwai.opensdk.allin.internal.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 生命周期的管理
 */

public class ActivityLifeCycleManager implements Application.ActivityLifecycleCallbacks {

    private static ActivityLifeCycleManager sInstance = new ActivityLifeCycleManager();

    private ActivityLifeCycleManager() {
    }

    public static ActivityLifeCycleManager getInstance() {
        return sInstance;
    }

    //保存着所有的 activity，动态 push 和 remove
    private List<Activity> activityList = new ArrayList<>();

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        activityList.add(activity);
        // The list is updated before the listeners run, so a listener that calls getLastActivity
        // already sees this activity.
        for (ActivityLifeCycleListener listener : GlobalData.getActivityLifeCycleListener()) {
            listener.onCreate(activity);
        }
    }


    @Override
    public void onActivityStarted(Activity activity) {
        // Created, started and resumed each append, so an active activity can appear up to three
        // times. The pause, stop and destroy handlers call List.remove, which drops one occurrence
        // per call, the earliest-added copy first.
        activityList.add(activity);
        for (ActivityLifeCycleListener listener : GlobalData.getActivityLifeCycleListener()) {
            listener.onStart(activity);
        }

    }

    @Override
    public void onActivityResumed(Activity activity) {
        activityList.add(activity);
        for (ActivityLifeCycleListener listener : GlobalData.getActivityLifeCycleListener()) {
            listener.onResume(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        activityList.remove(activity);
        for (ActivityLifeCycleListener listener : GlobalData.getActivityLifeCycleListener()) {
            listener.onPause(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        activityList.remove(activity);
        for (ActivityLifeCycleListener listener : GlobalData.getActivityLifeCycleListener()) {
            listener.onStop(activity);
        }
    }

    /**
     * Saved state is neither tracked nor relayed.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activityList.remove(activity);
        for (ActivityLifeCycleListener listener : GlobalData.getActivityLifeCycleListener()) {
            listener.onDestroy(activity);
        }
    }


    /**
     * 获取当前未 finish 的最后一个界面
     */
    public Activity getLastActivity() {
        // Scans from the newest entry backwards and returns the first entry that is non-null and
        // not finishing; for example, with [A, B] and B finishing it returns A. An empty list, or
        // one holding only finishing activities, falls back to the main activity from GlobalData.
        if (activityList != null && activityList.size() > 0) {
            for (int i = activityList.size() - 1; i >= 0; i--) {
                Activity activity = activityList.get(i);
                if (!(activity == null || activity.isFinishing())) {
                    return activity;
                }
            }
        }
        return GlobalData.getMainActivity();
    }
}
