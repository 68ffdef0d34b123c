/*
 * Fans lifecycle events out to a shared static list of tasks. Each dispatch method hands a
 * runnable to ThreadUtil.execute, and that runnable calls one hook on every task in list order.
 * When the class loads in the main process, it adds InitReporter as a task. It also subscribes to
 * foreground changes, which are throttled through lastForegroundTime, and to permission results,
 * so those events reach the tasks without any caller.
 */
package com.kwai.opensdk.allin.internal.manager;

import android.app.Activity;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListenerImpl;
import com.kwai.opensdk.allin.internal.init.InitReporter;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.auth.utils.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.AllInSdkUtil;

import java.util.concurrent.CopyOnWriteArrayList;

public class TaskDispatchManager {
    /**
     * Copy-on-write lets the dispatch loops iterate while tasks are being added.
     */
    private static CopyOnWriteArrayList<DispatchTask> tasks = new CopyOnWriteArrayList<>();

    static {
        // The static block runs once at class load. Outside the main process nothing is registered
        // and the list stays empty, so every dispatch does nothing.
        if (AllInSdkUtil.isMainProcess(GlobalData.getContext())) {
            // Only transitions into the foreground are acted on. Going to the background neither
            // dispatches nor touches lastForegroundTime.
            AppForegroundStatusManager.getInstance().registerForegroundChangeListener(new AppForegroundStatusManager.AppForegroundChangeListener() {
                @Override
                public void onForegroundChanged(boolean isForeground, int flags, long foregroundDuration, Activity topActivity) {
                    if (isForeground) {
                        long now = System.currentTimeMillis();
                        // The window is 20 * 60 * 1000 = 1,200,000 ms, or 20 minutes.
                        // lastForegroundTime starts at 0, so the first foreground always
                        // dispatches.
                        if (now - lastForegroundTime > 20 * 60 * 1000) {
                            dispatchForeground();
                        }
                        // This is updated on every foreground event, even one that was not
                        // dispatched, so the gap is measured from the previous foreground event.
                        // For example, foreground events at minute 0, 15 and 30 dispatch only at
                        // minute 0, because each later gap is 15 minutes.
                        lastForegroundTime = now;
                    }
                }
            });

            GlobalData.addActivityLifeCycleListener(new ActivityLifeCycleListenerImpl() {
                @Override
                public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
                    // Permission results from any activity that reports to GlobalData's listeners
                    // are forwarded to every task.
                    dispatchPermissionsResult(activity, requestCode, permissions, grantResults);
                }
            });

            tasks.add(new InitReporter());
        }
    }

    public static void dispatchStart() {
        // The loop runs inside the runnable given to ThreadUtil.execute, not in the caller's own
        // code, so callers should not rely on the hooks having finished when this method returns.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                for (DispatchTask task : tasks) {
                    try {
                        task.onStart();
                    } catch (Throwable e) {
                        Flog.e("TaskDispatchManager", e.getMessage());
                    }
                }
            }
        });
    }

    public static void dispatchStop() {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                for (DispatchTask task : tasks) {
                    try {
                        task.onStop();
                    } catch (Throwable e) {
                        Flog.e("TaskDispatchManager", e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * It has no initializer, so declaring it after the static block does not reset anything
     * written there.
     */
    private static long lastForegroundTime;

    /**
     * Because this is public, a direct call reaches the tasks without the 20-minute check applied
     * by the listener.
     */
    public static void dispatchForeground() {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                for (DispatchTask task : tasks) {
                    try {
                        task.onForeground();
                    } catch (Throwable e) {
                        Flog.e("TaskDispatchManager", e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * The parameters are final so the anonymous runnable can capture them. The arrays are passed
     * on as they are, with no copy.
     */
    public static void dispatchPermissionsResult(final Activity activity, final int requestCode, final String[] permissions, final int[] grantResults) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                for (DispatchTask task : tasks) {
                    try {
                        task.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
                    } catch (Throwable e) {
                        Flog.e("TaskDispatchManager", e.getMessage());
                    }
                }
            }
        });
    }


    /**
     * Every hook is an empty default, so subclasses override only the events they need.
     */
    abstract public static class DispatchTask {
        /**
         * Every hook is called through the dispatch runnables, with the list in insertion order.
         */
        public void onStart() {

        }

        public void onStop() {

        }

        public void onForeground() {

        }

        public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

        }
    }

}
