/*
 * Two static predicates, for strings and for activities.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.app.Activity;
import android.text.TextUtils;

/**
 * Null and emptiness checks.
 */
public class NoneUtil {

    public static boolean isValidString(String value) {
        return !TextUtils.isEmpty(value);
    }

    /**
     * A finishing activity counts as invalid, as does null, so no work starts on one being torn
     * down.
     */
    public static boolean isValidActivity(Activity activity) {
        return activity != null && !activity.isFinishing();
    }
}
