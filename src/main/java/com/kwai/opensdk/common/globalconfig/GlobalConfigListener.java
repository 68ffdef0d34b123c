/*
 * Callbacks and settings the host supplies; of these, GlobalConfigHolder reads isTestEnv,
 * getDeviceId, getJsBridgeProxy, getHttpProxy, getTempScope and isUE4Engine.
 */
package com.kwai.opensdk.common.globalconfig;

import java.util.Collection;
import java.util.Map;

public interface GlobalConfigListener {

  boolean isCertForce();

  boolean isCertRequired();

  boolean needFollowing();

  boolean needAntiAddiction();

  String getAllInSDKVersion();

  boolean isTestEnv();

  String getDeviceId();

  void onStatistics(String eventName, Map<String, String> params);

  void onGetAdultResult(int result);

  JSBridgeProxy getJsBridgeProxy();

  HttpProxy getHttpProxy();

  Collection<String> getTempScope();

  boolean isUE4Engine();

}
