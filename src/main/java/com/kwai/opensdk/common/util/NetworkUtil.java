/*
 * Reports the connection type and the SIM carrier. The type comes from ConnectivityManager's
 * active network. The carrier comes from looking up the first five characters of the SIM operator
 * code in a fixed table that the static block fills once.
 */
package com.kwai.opensdk.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.HashMap;

public final class NetworkUtil {

  /**
   * The static block at the end of the class fills this at class load, before any method can read
   * it; several codes map to the same name.
   */
  private static final HashMap<String, String> carrierNames = new HashMap<String, String>();

  public static String getActiveNetworkType(Context context) {
    ConnectivityManager connectivityManager = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
    // When there is no active network, or it is not yet connected, the result is null instead of a
    // type name.
    if (activeNetInfo == null || !activeNetInfo.isConnected()) {
      return null;
    }
    return activeNetInfo.getTypeName();
  }

  /**
   * Carrier name for the SIM's operator code (MCC+MNC), "Unknown" for an unlisted one and "N/A"
   * when there is no SIM operator or it cannot be read.
   */
  public static String getNetworkIsp(Context context) {
    String operator = null;
    try {
      operator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
          .getSimOperator();
    } catch (Exception e) {
      Logger.e("NetworkUtil", e.getMessage());
    }
    if (operator == null || operator.length() < 5) {
      return "N/A";
    }
    String name = carrierNames.get(operator.substring(0, 5));
    return name != null ? name : "Unknown";
  }

  static {
    carrierNames.put("46000", "ChinaMobile");
    carrierNames.put("46002", "ChinaMobile");
    carrierNames.put("46007", "ChinaMobile");
    carrierNames.put("46003", "ChinaTelecom");
    carrierNames.put("46005", "ChinaTelecom");
    carrierNames.put("46001", "ChinaUnicom");
    carrierNames.put("46006", "ChinaUnicom");
    carrierNames.put("46020", "ChinaMobile");
  }
}
