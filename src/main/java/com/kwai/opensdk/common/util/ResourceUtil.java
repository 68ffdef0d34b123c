/*
 * Resolves resources in the context's own package by name at run time through
 * Resources.getIdentifier, so callers reach layouts, views, animations, drawables, styles and
 * strings without compile-time resource constants.
 */
package com.kwai.opensdk.common.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.Window;

/**
 * @desc: 资源访问工具类
 */

public final class ResourceUtil {

    public static View findViewByName(Activity activity, String viewName) {
        // getIdentifier returns 0 when no id of that name exists in the package, and that 0 is
        // passed straight to findViewById.
        int resId = activity.getResources().getIdentifier(viewName, "id", activity.getPackageName());
        return activity.findViewById(resId);
    }

    public static View findWindowViewByName(Context context, Window window, String viewName) {
        // The id is resolved against the context's package but searched for in the given window,
        // so the window must hold views inflated from that package.
        int resId = context.getResources().getIdentifier(viewName, "id", context.getPackageName());
        return window.findViewById(resId);
    }

    public static int getLayoutId(Context context, String layoutName) {
        return context.getResources().getIdentifier(layoutName, "layout", context.getPackageName());
    }

    public static int getAnimId(Context context, String animName) {
        return context.getResources().getIdentifier(animName, "anim", context.getPackageName());
    }

    public static int getDrawableId(Context context, String drawableName) {
        return context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
    }

    public static int getStyleId(Context context, String styleName) {
        return context.getResources().getIdentifier(styleName, "style", context.getPackageName());
    }

    public static int getIdentifierId(Context context, String idName) {
        return context.getResources().getIdentifier(idName, "id", context.getPackageName());
    }

    public static String getStringByName(Context context, String stringName) {
        // An unknown name gives id 0, and getString then throws Resources.NotFoundException rather
        // than returning null or an empty string.
        int stringResId = context.getResources().getIdentifier(stringName, "string", context.getPackageName());
        return context.getResources().getString(stringResId);
    }
}
