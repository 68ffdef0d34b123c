/*
 * Keeps one process-wide GlobalConfigListener in a static field and answers config queries through
 * it. When no listener is set, each getter falls back: to false, to null or, for the device id, to
 * DeviceIdUtil's own lookup.
 */
package com.kwai.opensdk.common.globalconfig;

import android.content.Context;
import android.text.TextUtils;

import com.kwai.opensdk.common.util.DeviceIdUtil;

import java.util.Collection;

public class GlobalConfigHolder {

  /**
   * Each setListener call replaces this; a null value sends every getter to its fallback.
   */
  private static GlobalConfigListener listener;

  public static void setListener(GlobalConfigListener listener) {
    GlobalConfigHolder.listener = listener;
  }

  public static boolean isTestEnv() {
    if (GlobalConfigHolder.listener != null) {
      return GlobalConfigHolder.listener.isTestEnv();
    }
    return false;
  }

  public static String getDeviceId(Context context) {
    // A listener that returns null or an empty id is skipped in favour of DeviceIdUtil, so the
    // host can override the id only with a non-empty value.
    if (GlobalConfigHolder.listener != null && !TextUtils
        .isEmpty(GlobalConfigHolder.listener.getDeviceId())) {
      return GlobalConfigHolder.listener.getDeviceId();
    }
    return DeviceIdUtil.getDeviceId(context);
  }

  public static JSBridgeProxy getJsBridgeProxy() {
    if (GlobalConfigHolder.listener != null) {
      return GlobalConfigHolder.listener.getJsBridgeProxy();
    }
    return null;
  }

  public static HttpProxy getHttpProxy() {
    if (GlobalConfigHolder.listener != null) {
      return GlobalConfigHolder.listener.getHttpProxy();
    }
    return null;
  }

  public static Collection<String> getTempScope(){
    if (GlobalConfigHolder.listener != null) {
      return GlobalConfigHolder.listener.getTempScope();
    }
    return null;
  }

  public static boolean isUE4Engine() {
    if (GlobalConfigHolder.listener != null) {
      return GlobalConfigHolder.listener.isUE4Engine();
    }
    return false;
  }
}
