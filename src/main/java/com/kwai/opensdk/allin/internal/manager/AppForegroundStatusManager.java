/*
 * Tracks whether any activity is started and tells registered listeners when the app enters or
 * leaves the foreground. Start callbacks raise a counter and stop callbacks lower it. Only the
 * moves from zero to one and back to zero notify listeners: the first passes a start mode and the
 * starting activity, the second the time spent in front.
 */
package com.kwai.opensdk.allin.internal.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.kwai.opensdk.allin.internal.log.Flog;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * @Description: 应用前后台状态回调
 */

public final class AppForegroundStatusManager implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "AppForegroundStatusTracker ";
    private static AppForegroundStatusManager sInstance;

    /**
     * Set on the first move to the foreground and never cleared, so every later move reports
     * START_MODE_HOT_ALIVE.
     */
    private boolean mIsInited = false;

    /**
     * cold:根据是否之前执行过 mIsInited 来判断。
     */
    static final int START_MODE_COLD = 1;
    /**
     * hot_alive:之前已执行过 mIsInited。
     */
    static final int START_MODE_HOT_ALIVE = 2;

    /**
     * !mIsInited && mIsKilled
     */
    static final int START_MODE_COLD_RESTORE = 3;
    /**
     * activity 是否从保存的状态中恢复
     */

    private boolean mIsKilled = false;

    /**
     * 当前的前台activity
     */
    private Activity mCurrentForegroundActivity;

    /**
     * 当前启动的activity个数
     */
    private int mForegroundCount = 0;

    private long mForegroundStartTime;

    /**
     * A copy-on-write list, so listeners may register or unregister while a notification loop
     * iterates over a snapshot.
     */
    private CopyOnWriteArrayList<AppForegroundChangeListener> mListener = new CopyOnWriteArrayList<>();

    public static AppForegroundStatusManager getInstance() {
        if (sInstance == null) {
            synchronized (AppForegroundStatusManager.class) {
                if (sInstance == null) {
                    sInstance = new AppForegroundStatusManager();
                }
            }
        }
        return sInstance;
    }

    private AppForegroundStatusManager() {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // A non-null bundle marks a restore from saved state; the flag is read and cleared only at
        // the next move up from zero.
        if (bundle != null) {
            mIsKilled = true;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        increaseForegroundCount(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // isAppForeground reads this field, so the app counts as foreground from the first resume
        // until the started count drops back to zero.
        mCurrentForegroundActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        decreaseForegroundCount();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public Activity getCurrentForegroundActivity() {
        return mCurrentForegroundActivity;
    }

    public boolean isAppForeground() {
        return mCurrentForegroundActivity != null;
    }

    public void registerForegroundChangeListener(AppForegroundChangeListener listener) {
        if (mListener.contains(listener)) {
            return;
        }
        mListener.add(listener);
    }

    public void unregisterForegroundChangeListener(AppForegroundChangeListener listener) {
        if (mListener.contains(listener)) {
            mListener.remove(listener);
        }
    }

    private void increaseForegroundCount(Activity activity) {

        int currForegroundCount = mForegroundCount;
        mForegroundCount += 1;
        // Mode trace: a first start with no restored activity gives START_MODE_COLD (1). A first
        // start after an activity was created from a saved bundle gives START_MODE_COLD_RESTORE
        // (3). Any later return from zero gives START_MODE_HOT_ALIVE (2), because the mIsInited
        // check runs last and overrides the others.
        if (currForegroundCount == 0) {
            int startMode = START_MODE_COLD;

            if (!mIsInited && mIsKilled) {
                startMode = START_MODE_COLD_RESTORE;
            }

            if (mIsInited) {
                startMode = START_MODE_HOT_ALIVE;
            }

            mIsInited = true;
            mIsKilled = false;
            mForegroundStartTime = System.currentTimeMillis();

            Flog.v(TAG, "app is foreground. start mode=" + startMode);
            for (AppForegroundChangeListener listener : mListener) {
                listener.onForegroundChanged(true, startMode, 0, activity);
            }
        }

        Flog.v(TAG, "app is foreground.");

    }

    private void decreaseForegroundCount() {
        // The guard keeps the count from going negative when a stop arrives without a matching
        // start.
        if (mForegroundCount > 0) {
            mForegroundCount = mForegroundCount - 1;
        }

        if (mForegroundCount == 0) {
            mCurrentForegroundActivity = null;
            // For example, entering the foreground at 10000 ms and leaving at 12500 ms gives 2500.
            // On this path listeners get start mode 0 and a null activity.
            long foregroundDurationInMills = System.currentTimeMillis() - mForegroundStartTime;

            Flog.v(TAG, "app is background. foregroundDurationInMills=" + foregroundDurationInMills);
            for (AppForegroundChangeListener listener : mListener) {
                listener.onForegroundChanged(false, 0, foregroundDurationInMills, null);
            }
        }
    }

    public interface AppForegroundChangeListener {
        void onForegroundChanged(boolean isForeground, int startMode, long durationInMills, Activity activity);
    }
}
