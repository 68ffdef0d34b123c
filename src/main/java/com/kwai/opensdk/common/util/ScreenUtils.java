/*
 * Static helpers that read facts about the OS release and the current activity's window.
 */
package com.kwai.opensdk.common.util;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

/**
 * Screen and system facts used by the float ball and the reports.
 */
public final class ScreenUtils {

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Checks only the FLAG_FULLSCREEN bit of the window's layout flags, not other ways the status
     * bar may be hidden.
     */
    public static boolean isFullScreen(Activity activity) {
        return (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /**
     * Returns 0 when the platform defines no status bar height.
     */
    public static int getStatusBarHeight(Activity activity) {
        // Looks the dimension up by name in the framework's resources; getIdentifier gives 0 when
        // there is no such resource.
        int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
    }
}
