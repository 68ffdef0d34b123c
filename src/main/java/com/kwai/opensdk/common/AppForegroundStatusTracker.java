/*
 * Tracks whether the app is in the foreground by counting activities that have started and not yet
 * stopped, using the Application lifecycle callbacks it implements. Only the count's moves from 0
 * to 1 and from 1 to 0 notify ForegroundListeners: the first carries an entry mode, the second the
 * time spent in the foreground. onActivityCreated records whether an activity was restored, which
 * picks the next entry mode, and passes each created activity to the ActivityCallbacks. One shared
 * instance holds all this state.
 */
package com.kwai.opensdk.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.kwai.opensdk.common.util.Logger;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Title : APP是否在前台的跟踪器
 */
public final class AppForegroundStatusTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * 前台切换的监听器
     */
    public interface ForegroundListener {
        /**
         * isForeground返回是否前台，backgroundTime返回切到后台时本次在前台停留的时长
         * mode返回APP切换到前台的模式AppForegroundStatusTracker#MODE_OF_*，切到后台时为0
         */
        void onForegroundChanged(boolean isForeground, int mode, long backgroundTime,
                                 Activity resumeActivity);
    }


    /**
     * Mode of end: 首次进入前台
     */
    public static final int MODE_OF_FINISH = 1;

    /**
     * Mode of interrutpt: 之前已在前台过，再次回到前台
     */
    public static final int MODE_OF_INTERRUPT = 2;
    /**
     * Mode of resurrect: 首次进入前台且Activity是被恢复的
     */
    public static final int MODE_OF_RESURRECT = 3;

    private static AppForegroundStatusTracker instance;

    /**
     * Creates the shared tracker on first use; the second null check inside the lock stops two
     * racing callers from each building one.
     */
    public static AppForegroundStatusTracker getInstance() {
        if (instance == null) {
            synchronized (AppForegroundStatusTracker.class) {
                if (instance == null) {
                    instance = new AppForegroundStatusTracker();
                }
            }
        }
        return instance;
    }

    private int activityCount = 0;
    private long foregroundStartTime;
    /**
     * Set on the first foreground entry and never cleared in this class, so it means the app has
     * been in the foreground at least once.
     */
    private boolean isForeground = false;
    /**
     * Set when a created activity had a saved-state bundle, and cleared on the next 0-to-1 move,
     * so it affects only that entry's mode.
     */
    private boolean wasRestored = false;

    /**
     * Copy-on-write lists let the loops below iterate while listeners are added or removed.
     */
    private CopyOnWriteArrayList<ForegroundListener> foregroundListeners = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<ActivityCallback> activityCallbacks = new CopyOnWriteArrayList<>();
    private Activity currentActivity;

    private AppForegroundStatusTracker() {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Logger.d("AppForegroundStatusTracker ", "onActivityCreated activity=" + activity);
        // savedInstanceState不为空说明Activity是被系统恢复的
        if (bundle != null) {
            wasRestored = true;
        }
        for (ActivityCallback callback : activityCallbacks) {
            callback.onActivity(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        onAppForeground(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        onAppBackground();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }


    /**
     * A listener that is already registered is ignored, so each one is notified once per change.
     */
    public void addForegroundListener(ForegroundListener foregroundListener) {
        if (foregroundListeners.contains(foregroundListener)) {
            return;
        }
        foregroundListeners.add(foregroundListener);
    }

    public void removeForegroundListener(ForegroundListener foregroundListener) {
        if (foregroundListeners.contains(foregroundListener)) {
            foregroundListeners.remove(foregroundListener);
        }
    }


    /**
     * 通过activitycount计数处理所有LifecycleCallback,并通知到已注册的所有监听器
     */
    private void onAppForeground(Activity activity) {
        int mode;
        int oldCount = activityCount;
        activityCount++;


        // Only the first started activity counts as an entry. Example: a cold start after a
        // restored activity has isForeground false and wasRestored true, giving MODE_OF_RESURRECT.
        // A cold start with no bundle gives MODE_OF_FINISH. Any later return gives
        // MODE_OF_INTERRUPT, because isForeground is then true and that check runs last.
        if (oldCount == 0) {
            mode = MODE_OF_FINISH;
            if (!isForeground && wasRestored) {
                mode = MODE_OF_RESURRECT;
            }
            if (isForeground) {
                mode = MODE_OF_INTERRUPT;
            }
            isForeground = true;
            wasRestored = false;
            foregroundStartTime = System.currentTimeMillis();
            Logger.d("AppForegroundStatusTracker ", "app is foreground. start mode="
                    + mode);
            for (ForegroundListener foregroundListener : foregroundListeners) {
                foregroundListener.onForegroundChanged(true, mode, 0, activity);
            }
        }
        Logger.d("AppForegroundStatusTracker ", "app is foreground."
                + "");
    }

    /**
     * 通过activitycount计数处理所有LifecycleCallback,并通知到已注册的所有监听器
     */
    private void onAppBackground() {
        long backgroundTime;
        // The guard keeps the count at zero or above if a stop arrives without a matching start.
        if (activityCount > 0) {
            activityCount--;
        }

        if (activityCount == 0) {
            currentActivity = null;
            // Foreground time since the last 0-to-1 move; for example, entering at 1,000 ms and
            // leaving at 6,000 ms reports 5,000.
            backgroundTime = System.currentTimeMillis() - foregroundStartTime;
            for (ForegroundListener foregroundListener : foregroundListeners) {
                foregroundListener.onForegroundChanged(false, 0, backgroundTime, null);
            }
        }


    }
}
