/*
 * Sends runtime permission requests one at a time per Activity. requestPermissions works on the UI
 * thread through ThreadUtil.executeUI and starts a request at once when nothing is pending for
 * that Activity. It drops an exact repeat of the pending request and otherwise queues the new one.
 * The static listener registered with GlobalData watches permission results and, when the request
 * code matches the pending one, clears that entry and starts the next queued request through
 * checkNextPermission. The two static maps keyed by Activity are the state shared between these
 * paths.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Pair;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListenerImpl;
import com.kwai.auth.utils.ThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionUtil {
    /**
     * Each constant carries the request code passed to Activity.requestPermissions; the listener
     * compares incoming results against this code.
     */
    public enum PermissionType {
        READ_WRITE_EXTERNAL_STORAGE(10002),
        READ_PHONE_STATE(10003),
        INIT_PERMISSION(10004),
        RECORD_AUDIO(10005),

        ;
        private int requestCode;
        private PermissionType(int code){this.requestCode = code;}

        public int getRequestCode() {
            return requestCode;
        }

    }

    static {
        GlobalData.addActivityLifeCycleListener(new ActivityLifeCycleListenerImpl() {
            @Override
            public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

                // Results with a different code are ignored, so the queue only moves on the answer
                // to the pending request. Whether the permission was granted or denied does not
                // matter here.
                if (sIsCheckPermissions.get(activity) != null && sIsCheckPermissions.get(activity).first == requestCode) {
                    sIsCheckPermissions.remove(activity);
                    checkNextPermission(activity);
                }
            }
        });
    }
    /**
     * Requests waiting behind the pending one, run first in, first out.
     */
    private static Map<Activity, List<Runnable>> sWaitCheckPermissions = new HashMap<>();
    /**
     * The one request per Activity that has been sent and not yet answered, stored as its request
     * code and permission names.
     */
    private static Map<Activity, Pair<Integer, String[]>> sIsCheckPermissions = new HashMap<>();

    /**
     * 检测某个权限是否有被获得
     *
     * @param permissionName 权限名，如：
     *                       String[] PERMISSIONS_STORAGE = {
     *                          "android.permission.READ_EXTERNAL_STORAGE",
     *                          "android.permission.WRITE_EXTERNAL_STORAGE",
     *                          "android.permission.READ_PHONE_STATE",
     *                          "android.permission.ACCESS_COARSE_LOCATION"
     *                          };
     */
    public static boolean checkPermission(String permissionName) {
        // Starts true, so below M, and also when the check throws, the permission is reported as
        // granted.
        boolean result = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return result;
        }
        try {
            result = GlobalData.getContext()
                    .checkSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception ignored) {
        }
        return result;
    }

    private static void checkNextPermission(Activity activity) {
        if (sWaitCheckPermissions.get(activity) != null) {
            List<Runnable> tasks = sWaitCheckPermissions.get(activity);
            // Takes the oldest queued task; running it records it as the new pending request. An
            // absent or empty list ends the chain and leaves nothing pending.
            if (tasks.size() > 0) {
                Runnable task = tasks.get(0);
                tasks.remove(0);
                task.run();
            }
        }
    }
    public static void requestPermissions(Activity activity, final String[] permissions, final PermissionType permissionType) {
        // Below M nothing is requested or queued.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        if (activity.isFinishing()) return;

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // A queued task may run after its Activity began finishing; in that case every
                // pending and queued entry for that Activity is dropped instead of making the
                // request.
                if (activity.isFinishing()) {
                    sWaitCheckPermissions.remove(activity);
                    sIsCheckPermissions.remove(activity);
                    return;
                }
                // The pending entry is stored before the system call so that the result callback
                // can find it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    sIsCheckPermissions.put(activity, Pair.create(permissionType.getRequestCode(), permissions));
                    activity.requestPermissions(permissions, permissionType.getRequestCode());
                }
            }
        };

        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {

                // Example: with READ_PHONE_STATE (10003) pending for the names {READ_PHONE_STATE},
                // a second identical call returns here. The same code with different or reordered
                // names, or a different type, is queued instead.
                if (sIsCheckPermissions.get(activity) != null) {
                    if (sIsCheckPermissions.get(activity).first == permissionType.getRequestCode() &&
                            sIsCheckPermissions.get(activity).second.length == permissions.length) {
                        boolean isWaiting = true;
                        for (int i = 0; i < sIsCheckPermissions.get(activity).second.length; i++) {
                            if (!sIsCheckPermissions.get(activity).second[i].equals(permissions[i])) {
                                isWaiting = false;
                                break;
                            }
                        }
                        if (isWaiting) return;
                    }

                    // The list is created on first use and stored back in the map.
                    List<Runnable> tasks = sWaitCheckPermissions.get(activity);
                    if (tasks == null) {
                        tasks = new ArrayList<Runnable>();
                    }
                    tasks.add(runnable);
                    sWaitCheckPermissions.put(activity, tasks);
                } else {
                    // Nothing is pending for this Activity, so the request goes out immediately.
                    runnable.run();
                }
            }
        });

    }
}
