/*
 * Counts the app's started activities to detect when the app as a whole enters the foreground or
 * the background. Each start raises the count; only the step from 0 to 1 reports the foreground to
 * the single listener, with a mode. Each stop lowers the count; reaching 0 reports the background
 * with the time elapsed since the foreground began. A recreate, seen as a non-null
 * savedInstanceState, is remembered until the next entry to the foreground and decides the mode.
 */
package com.kwai.opensdk.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.kwai.opensdk.common.util.Logger;

public final class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    public interface ForegroundListener {


        /**
         * app 的前后台状态变化了
         *
         * @param mode
         *          0，进入后台
         *          1，首次进入前台
         *          2，曾在前台，再次进入前台
         *          3，首次进入前台前发生过 recreate
        */
        public void onAppStateChanged(final boolean isForeground, final int mode, final long foregroundDurationInMills,
                                      final Activity activity);
    }

    private static ForegroundTracker instance;
    private Activity resumedActivity; // 最近一次 resume 的 Activity
    /**
     * Never drops below zero, because onBackground only decrements a positive count.
     */
    private int activityCount = 0; // 记录当前应用中已 start 的 Activity 的数量

    private long foregroundStartTime; // 记录上次前台开始的时间

    private boolean isForeground = false; // 记录是否进入过前台
    private boolean recreated = false; // 记录 recreate 状态，recreate 可能并非发生在前台


    private ForegroundListener listener;


    /**
     * Double-checked locking means the lock is taken only while the instance is still null.
     */
    public static ForegroundTracker getInstance() {

        if (null == instance) {
            synchronized (ForegroundTracker.class) {
                if (null == instance) {
                    instance = new ForegroundTracker();
                }
            }
        }

        return instance;
    }

    private ForegroundTracker() {

    }


    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.d("AppForegroundStatusTracker ", "onActivityCreated activity=" + activity.getClass().getSimpleName());
        // The flag stays set until onForeground next runs from a count of zero.
        if (null != savedInstanceState) { // recreate 发生
            recreated = true;
        }
    }

    public void onActivityStarted(Activity activity) {
        onForeground(activity);
        Logger.d("AppForegroundStatusTracker ", "onActivityStarted activity=" + activity.getClass().getSimpleName());
    }

    public void onActivityResumed(Activity activity) {
        Logger.d("AppForegroundStatusTracker ", "onActivityResumed activity=" + activity.getClass().getSimpleName());
        resumedActivity = activity;
        Logger.d("AppForegroundStatusTracker ", " setActivityResumed" + activity);
    }

    public void onActivityPaused(Activity activity) {
        Logger.d("AppForegroundStatusTracker ", "onActivityPaused activity=" + activity.getClass().getSimpleName());
    }

    public void onActivityStopped(Activity activity) {
        onBackground();
        Logger.d("AppForegroundStatusTracker ", "onActivityStopped activity=" + activity.getClass().getSimpleName());
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Logger.d("AppForegroundStatusTracker ", "onActivitySaveInstanceState activity=" + activity.getClass().getSimpleName());
    }

    public void onActivityDestroyed(Activity activity) {
        Logger.d("AppForegroundStatusTracker ", "onActivityDestroyed activity=" + activity.getClass().getSimpleName());
    }

    public void setListener(ForegroundListener foregroundListener) {
        listener = foregroundListener;
    }

    private void onForeground(Activity activity) {

        int oldCount = activityCount;
        activityCount++;
        // Mode, worked case by case: first entry with no recreate gives MODE_OF_FINISH; first
        // entry after a recreate gives MODE_OF_RESURRECT; any later entry gives MODE_OF_INTERRUPT,
        // whatever the recreate flag says.
        if (0 == oldCount) {
            int mode = AppForegroundStatusTracker.MODE_OF_FINISH;
            if (!isForeground && recreated) { // 非 foreground 发生的 recreate
                mode = AppForegroundStatusTracker.MODE_OF_RESURRECT;
            }

            if (isForeground) { // 曾经进入过前台
                mode = AppForegroundStatusTracker.MODE_OF_INTERRUPT;
            }
            isForeground = true;
            recreated = false;
            foregroundStartTime = System.currentTimeMillis();
            Logger.d("AppForegroundStatusTracker ", "app is foreground. start mode=" + mode);
            if (null != listener) {
                // On entry to the foreground the reported duration is always 0.
                listener.onAppStateChanged(true, mode, 0L, activity);
            }
        }

        Logger.d("AppForegroundStatusTracker ", "app is foreground.");
    }

    private void onBackground() {

        if (activityCount > 0) {
            activityCount--;
        }

        // Background is reported only when the last started activity stops. For example, if the
        // app came to the foreground at 1000 ms and the last stop comes at 6000 ms, the listener
        // gets 5000.
        if (0 == activityCount) {
            //Clear activity reference
            resumedActivity = null;

            long foregroundDurationInMills = System.currentTimeMillis() - foregroundStartTime;
            Logger.d("AppForegroundStatusTracker ", "app is background. foregroundDurationInMills=" + foregroundDurationInMills);
            if (null != listener) {
                // Background events carry mode 0 and a null activity.
                listener.onAppStateChanged(false, 0, foregroundDurationInMills, null);
            }
        }
    }

}
