/*
 * Wraps SharedPreferences for SDK state in private files: "<type>_open_sdk" for tokens,
 * "<type>_open_sdk_store" for per-account flags whose keys are a fixed name plus accountId, and
 * the fixed "all_in_sdk" and "open_sdk_store_common" files for the device id and server time.
 * Every write uses commit, so it finishes synchronously on the calling thread. Most methods do
 * nothing or return a default when context is null; save, clear, getOpenSToken, saveDeviceId and
 * getDeviceId have no such check.
 */
package com.kwai.auth.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;

/**
 * preference util
 */
public final class PreferenceUtil {

    public static void save(Context context, String type, String tokenType, String token){
        // tokenType goes under "other_token" and token under "other_s", in the same file that
        // saveRefreshToken uses for the same type.
        SharedPreferences sp = context.getSharedPreferences(type + "_open_sdk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("other_token", tokenType);
        editor.putString("other_s", token);
        editor.commit();
    }

    public static void clear(Context context, String type){
        SharedPreferences sp = context.getSharedPreferences(type + "_open_sdk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Empties the whole "<type>_open_sdk" file, so the refresh token stored for that type is
        // removed as well; the "<type>_open_sdk_store" file is left untouched.
        editor.clear();
        editor.commit();
    }

    @Nullable
    public static String getOpenSToken(Context context,String type) {
        // This returns the value that save() stored as tokenType.
        SharedPreferences sp = context.getSharedPreferences(type + "_open_sdk", Context.MODE_PRIVATE);
        return sp.getString("other_token", null);
    }

    public static void saveDeviceId(Context context, String deviceId) {
        SharedPreferences sp = context.getSharedPreferences("all_in_sdk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("DeviceId", deviceId);
        editor.commit();
    }

    public static String getDeviceId(Context context){
        SharedPreferences sp = context.getSharedPreferences("all_in_sdk", Context.MODE_PRIVATE);
        // Returns null when no device id has been saved yet.
        return sp.getString("DeviceId", null);
    }

    public static void saveRefreshToken(Context context, String refreshToken, String type) {
        // A null or empty token is ignored, so an earlier stored refresh token is kept rather than
        // overwritten.
        if (null == context || TextUtils.isEmpty(refreshToken)) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences( type + "_open_sdk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("refreshToken", refreshToken);
        editor.commit();
    }

    public static String getRefreshToken(Context context, String type) {
        String refreshToken = null;
        if (null != context) {
            SharedPreferences sp = context.getSharedPreferences( type + "_open_sdk", Context.MODE_PRIVATE);
            refreshToken = sp.getString("refreshToken", null);
            // An empty stored value is turned into null, so callers only need to test for null; a
            // null context also yields null.
            if (TextUtils.isEmpty(refreshToken)) {
                return null;
            }
        }
        return refreshToken;
    }

    public static String getUserPlayGameTime(Context context, String accountId, String type) {
        String userPlayGameTime = "";
        if (null != context) {
            SharedPreferences sp = context.getSharedPreferences( type + "_open_sdk_store", Context.MODE_PRIVATE);
            // The key joins the name and accountId, e.g. accountId "42" gives "userGameTime42"; a
            // null accountId gives "userGameTimenull" by string concatenation.
            userPlayGameTime = sp.getString("userGameTime" + accountId, null);
            // Both a missing key and an empty stored value come back as an empty string, never
            // null.
            if (TextUtils.isEmpty(userPlayGameTime)) {
                return "";
            }
        }
        return userPlayGameTime;
    }

    public static void saveUserPlayGameTime(Context context, String accountId, String accountGameTime,
                                            String type) {
        if (null != context) {
            SharedPreferences sp = context.getSharedPreferences(type + "_open_sdk_store", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("userGameTime" + accountId, accountGameTime);
            editor.commit();
        }
    }

    public static long getUserDismissRelaxDialogTime(Context context, String accountId, String type) {
        long dismissRelaxDialogTime = 0L;
        if (null != context) {
            SharedPreferences sp = context.getSharedPreferences( type + "_open_sdk_store", Context.MODE_PRIVATE);
            // Returns 0 when nothing has been saved for this account or the context is null.
            dismissRelaxDialogTime = sp.getLong("relaxTime" + accountId, 0L);
        }
        return dismissRelaxDialogTime;
    }

    /**
     * 保存用户关闭休息提示框的时间
     */
    public static void saveUserDismissRelaxDialogTime(Context context, String accountId,
                                                      long dismissRelaxDialogTime, String type) {
        if (null != context) {
            SharedPreferences sp = context.getSharedPreferences(type + "_open_sdk_store", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // Stored as a long, so it must be read back with getLong as
            // getUserDismissRelaxDialogTime does.
            editor.putLong("relaxTime" + accountId, dismissRelaxDialogTime);
            editor.commit();
        }
    }

    /**
     * 判断游戏是否实名注册过
     */
    public static boolean isRealNameRegister(Context context, String accountId, String type) {
        boolean isRealNameRegister = false;
        if (null != context) {
            SharedPreferences sp = context.getSharedPreferences( type + "_open_sdk_store", Context.MODE_PRIVATE);
            // Defaults to false both when the key is absent and when context is null.
            isRealNameRegister = sp.getBoolean("realNameRegister" + accountId, false);
        }
        return isRealNameRegister;
    }

    /**
     * 标记游戏已实名注册
     */
    public static void saveRealNameRegisterAsTrue(Context context, String accountId, String type) {
        if (null != context) {
            SharedPreferences sp = context.getSharedPreferences( type + "_open_sdk_store", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // Only ever writes true; no method in this class sets the flag back to false, and
            // clear does not touch this file.
            editor.putBoolean("realNameRegister" + accountId, true);
            editor.commit();
        }
    }

    public static boolean isAdults(Context context, String accountId, String type) {
        boolean isAdults = false;
        if (null != context) {
            SharedPreferences sp = context.getSharedPreferences( type + "_open_sdk_store", Context.MODE_PRIVATE);
            // A stored false and a missing key both return false; hasAdultKey tells the two apart.
            isAdults = sp.getBoolean("isAdults" + accountId, false);
        }
        return isAdults;
    }

    public static void saveIsAdults(Context context, String accountId, boolean isAdults, String type) {
        if (null != context) {
            SharedPreferences sp = context.getSharedPreferences( type + "_open_sdk_store", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("isAdults" + accountId, isAdults);
            editor.commit();
        }
    }
    public static boolean hasAdultKey(Context context, String accountId, String type) {
        if (null != context) {
            SharedPreferences sp = context.getSharedPreferences( type + "_open_sdk_store", Context.MODE_PRIVATE);
            // Checks for the key only, regardless of whether the stored value is true or false.
            return sp.contains("isAdults" + accountId);
        }
        return false;
    }

    public static String getServerTime(Context context) {
        if (null != context) {
            SharedPreferences sp = context.getSharedPreferences("open_sdk_store_common",
                    Context.MODE_PRIVATE);
            // The key "servert_time" is spelled the same way in saveServerTime, and the two must
            // match; the default is an empty string.
            return sp.getString("servert_time", "");
        }
        return "";
    }

    public static void saveServerTime(Context context, String serverTime) {
        if (null != context) {
            SharedPreferences sp = context.getSharedPreferences("open_sdk_store_common",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("servert_time", serverTime);
            editor.commit();
        }
    }
}
