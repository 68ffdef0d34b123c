/*
 * Produces a device id by trying several sources in order: the app's preferences, a file on
 * external storage, an auth content provider, ANDROID_ID, and finally a randomly built id.
 * Whenever a later source yields the id, it is written back into the earlier stores, so the next
 * uncached lookup ends sooner. After the first call, the result is kept in a static field.
 */
package com.kwai.opensdk.common.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

public final class DeviceIdUtil {

  /**
   * Each step of getDeviceId assigns this, even steps that fail; once it is non-null, the first
   * check returns it without any further lookup.
   */
  private static String cachedDeviceId = null;

  /**
   * The pattern is anchored at both ends, so find() succeeds only when the whole string is exactly
   * 16 hex digits.
   */
  private static final Pattern hexIdPattern = Pattern.compile("^[0-9a-fA-F]{16}$");

  /**
   * Evaluated once at class load from the external storage root.
   */
  private static final String allInSdkDir =
      Environment.getExternalStorageDirectory() + "/.AllInSdk/";

  public static String getDeviceId(Context context) {
    if(null != cachedDeviceId){
      return cachedDeviceId;
    }

    cachedDeviceId = LocalStore.getDeviceId(context);
    if (!TextUtils.isEmpty(cachedDeviceId)) {
      return cachedDeviceId;
    }

    cachedDeviceId = SdcardUtil.loadDeviceId(context, allInSdkDir);
    if (!TextUtils.isEmpty(cachedDeviceId)) {
      LocalStore.saveDeviceId(context, cachedDeviceId);
      return cachedDeviceId;
    }

    cachedDeviceId = readDidFromAuthProvider(context);
    if (!TextUtils.isEmpty(cachedDeviceId)) {
      // An id from the provider is copied to both stores, while an id found on external storage in
      // the step above is only copied into preferences.
      SdcardUtil.saveDeviceId(context, allInSdkDir, cachedDeviceId);
      LocalStore.saveDeviceId(context, cachedDeviceId);
      return cachedDeviceId;
    }

    cachedDeviceId = getAndroidIdDeviceId(context);
    if (!TextUtils.isEmpty(cachedDeviceId)) {
      SdcardUtil.saveDeviceId(context, allInSdkDir, cachedDeviceId);
      LocalStore.saveDeviceId(context, cachedDeviceId);
      return cachedDeviceId;
    }

    cachedDeviceId = buildFallbackId();
    if (!TextUtils.isEmpty(cachedDeviceId)) {
      SdcardUtil.saveDeviceId(context, allInSdkDir, cachedDeviceId);
      LocalStore.saveDeviceId(context, cachedDeviceId);
      return cachedDeviceId;
    }

    return cachedDeviceId;
  }

  private static String readDidFromAuthProvider(Context context) {
    if (!PackageUtil.isKwaiAuthorized(context)) {
      return null;
    }
    if (PackageUtil.getKwaiApiLevel(context) <= 0) {
      return null;
    }
    String authUriStr = "content://com.yxcorp.gifshow.authorization.authProvider/data";
    Uri authUri = Uri.parse(authUriStr);
    String did = null;
    try {
      // Reads only the did column of the first row; no row, a null cursor or any exception leaves
      // did null.
      Cursor cursor = context.getContentResolver()
          .query(authUri, new String[]{"did"}, null, null, null);
      if (cursor != null) {
        try {
          if (cursor.moveToNext()) {
            did = cursor.getString(cursor.getColumnIndex("did"));
          }
        } finally {
          cursor.close();
        }
      }
    } catch (Exception e) {
      // provider missing or not accessible: no device id from here
    }
    return did;
  }

  private static String getAndroidIdDeviceId(Context context) {
    String androidId = Settings.Secure.getString(context.getContentResolver(),
        Settings.Secure.ANDROID_ID);
    // Rejects empty ids, two fixed values compared ignoring case, and anything that is not exactly
    // 16 hex digits; a valid id gets the ANDROID_ prefix.
    if (isValidAndroidId(androidId, true)) {
      return "ANDROID_" + androidId;
    } else {
      return null;
    }
  }

  private static boolean isValidAndroidId(String androidId, boolean checkBlackList) {
    if (checkBlackList) {
      return !TextUtils.isEmpty(androidId) && !"9774d56d682e549c"
          .equalsIgnoreCase(androidId) && !"4875c392e78a487f".equalsIgnoreCase(
          androidId) && hexIdPattern.matcher(androidId).find();
    } else {
      return !TextUtils.isEmpty(androidId) && hexIdPattern.matcher(androidId).find();
    }
  }


  public static String getDeviceModel() {
    return Build.MODEL;
  }

  private static String buildFallbackId() {
    String serial = Build.SERIAL;
    if (TextUtils.isEmpty(serial)) {
      serial = "NA";
    }
    String didStr;
    try {
      // The offset keeps rand at or above 0x1000000000000000 and below Long.MAX_VALUE, so its hex
      // form always has 16 digits; e.g. with serial "NA" the id reads ANDROID_<16 hex digits>_NA.
      long rand = 1152921504606846976L + nextRandomLong(Long.MAX_VALUE - 1152921504606846976L);
      didStr = String.format("ANDROID_%1$s_%2$s", Long.toHexString(rand), serial);
    } catch (Throwable e) {
      didStr = String.format("ANDROID_%1$s_%2$s", "NA" + Long.toHexString(System.currentTimeMillis()), serial);
    }
    return didStr;
  }

  private static long nextRandomLong(long n) {
    if(Build.VERSION.SDK_INT >= 21) {
      return ThreadLocalRandom.current().nextLong(n);
    } else {
      // Before API 21 the result is nextDouble scaled by n - 1, so like the newer path it stays
      // below n.
      return (long)(new Random().nextDouble() * (n - 1L));
    }
  }
}
