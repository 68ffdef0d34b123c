/*
 * Persists SDK state in SharedPreferences: per-type tokens, GameToken and VersionInfo JSON, a
 * refresh token, a shared device id, and a server time in a common file. When nothing is stored,
 * the getters return null, or "" for the server time. GameToken and VersionInfo are saved as their
 * toJSON strings and rebuilt through their String constructors.
 */
package com.kwai.opensdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.data.VersionInfo;

/**
 * Values of each type (the channel, "kwai") live in the preferences file type + "_open_sdk". The device id lives in the
 * shared "all_in_sdk" file. Writes use commit() and finish before returning.
 */
public final class LocalStore {
  /**
   * Stores token under other_token and tokenExtra under other_s; only other_token has a getter
   * here.
   */
  public static void saveOtherToken(Context context, String type, String token, String tokenExtra) {
    SharedPreferences prefs = context.getSharedPreferences(type + "_open_sdk", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("other_token", token);
    editor.putString("other_s", tokenExtra);
    editor.commit();
  }

  /**
   * Removes the game token, refresh token and other_token/other_s of this type. The device id is
   * left alone.
   */
  public static void clearStore(Context context, String type) {
    SharedPreferences prefs = context.getSharedPreferences(type + "_open_sdk", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    // clear() empties the whole type file, so the stored VersionInfo is removed too; the
    // all_in_sdk and open_sdk_store_common files are untouched, which keeps the device id and the
    // server time.
    editor.clear();
    editor.commit();
  }

  public static String getOtherToken(Context context, String type) {
    SharedPreferences prefs = context.getSharedPreferences(type + "_open_sdk", Context.MODE_PRIVATE);
    return prefs.getString("other_token", null);
  }

  public static void saveDeviceId(Context context, String deviceId) {
    SharedPreferences prefs = context.getSharedPreferences("all_in_sdk", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    // DeviceIdUtil writes this whenever it settles on an id from a later source, and reads it
    // first on its next uncached lookup.
    editor.putString("DeviceId", deviceId);
    editor.commit();
  }

  public static String getDeviceId(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("all_in_sdk", Context.MODE_PRIVATE);
    return prefs.getString("DeviceId", null);
  }

  public static void saveGameToken(Context context, GameToken gameToken, String type) {
    if (context == null || gameToken == null) {
      return;
    }
    SharedPreferences prefs = context
        .getSharedPreferences(type + "_open_sdk", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    // The key is fixed, so a later save replaces the previous token of this type.
    editor.putString("gameToken", gameToken.toJSON());
    editor.commit();
  }

  public static GameToken getGameToken(Context context, String type) {
    if (context == null) {
      return null;
    }
    SharedPreferences prefs = context
        .getSharedPreferences(type + "_open_sdk", Context.MODE_PRIVATE);
    String tokenJson = prefs.getString("gameToken", null);
    if (!TextUtils.isEmpty(tokenJson)) {
      // The String constructor does not fail on bad JSON: it logs the error and leaves fields at
      // null, false or 0, so corrupt data gives an empty token rather than null.
      return new GameToken(tokenJson);
    } else {
      return null;
    }
  }

  public static void saveRefreshToken(Context context, String refreshToken, String type) {
    // An empty token is ignored rather than stored, so it cannot erase a saved one; clearStore
    // does that.
    if (context == null || TextUtils.isEmpty(refreshToken)) {
      return;
    }
    SharedPreferences prefs = context.getSharedPreferences(type + "_open_sdk", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("refreshToken", refreshToken);
    editor.commit();
  }

  public static String getRefreshToken(Context context, String type) {
    if (context == null) {
      return null;
    }
    SharedPreferences prefs = context
        .getSharedPreferences(type + "_open_sdk", Context.MODE_PRIVATE);
    String refreshToken = prefs.getString("refreshToken", null);
    // A stored empty string is reported as null, the same as when no value is stored.
    if (!TextUtils.isEmpty(refreshToken)) {
      return refreshToken;
    } else {
      return null;
    }
  }

  public static String getServerTime(Context context) {
    if (context != null) {
      SharedPreferences prefs = context
              .getSharedPreferences("open_sdk_store_common", Context.MODE_PRIVATE);
      // The key is spelled servert_time; saveServerTime must use the same spelling, or earlier
      // values are lost.
      return prefs.getString("servert_time", "");
    }
    return "";
  }

  public static void saveServerTime(Context context, String serverTime) {
    if (context != null) {
      SharedPreferences prefs = context
              .getSharedPreferences("open_sdk_store_common", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("servert_time", serverTime);
      editor.commit();
    }
  }

  public static void saveVersionInfo(Context context, VersionInfo versionInfo, String type) {
    if (context == null || versionInfo == null) {
      return;
    }
    SharedPreferences prefs = context.getSharedPreferences(type + "_open_sdk", Context.MODE_PRIVATE);
    // Same single-key overwrite as saveGameToken, under versionInfo.
    prefs.edit().putString("versionInfo", versionInfo.toJSON()).commit();
  }

  /**
   * Returns null when nothing is stored.
   */
  public static VersionInfo getVersionInfo(Context context, String type) {
    SharedPreferences prefs = context.getSharedPreferences(type + "_open_sdk", Context.MODE_PRIVATE);
    String json = prefs.getString("versionInfo", null);
    return TextUtils.isEmpty(json) ? null : new VersionInfo(json);
  }
}
