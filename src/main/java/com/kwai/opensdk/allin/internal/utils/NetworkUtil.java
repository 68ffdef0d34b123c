/*
 * Reads connectivity and SIM details from the Android system services and turns them into strings
 * or integer codes. Each network query fetches the active NetworkInfo from ConnectivityManager.
 * When the service, the info or the call is missing, the query falls back to a fixed default of
 * null, -1, 0 or false. Carrier lookup runs from getISP to getIMSI to getSimOperatorBySlot: the
 * first five characters of the SIM operator code pick a name from IMSI_PROVIDER_MAP. Apart from
 * that map, the static isp field is the only shared state, and it caches the carrier answer across
 * calls.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.kwai.opensdk.allin.internal.GlobalData;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * @function 用于获取网络信息
 */
public final class NetworkUtil {

    /**
     * Cached carrier name shared by all getISP calls; once it holds a non-empty value, getISP
     * returns it without reading the SIM again.
     */
    private static String isp;

    // 当前只取了国内三大运营商，其他的都算作 Unknown
    private static final HashMap<String, String> IMSI_PROVIDER_MAP =
            new HashMap<String, String>();

    static {
        // 中国移动
        IMSI_PROVIDER_MAP.put("46000", "ChinaMobile");
        IMSI_PROVIDER_MAP.put("46002", "ChinaMobile");
        IMSI_PROVIDER_MAP.put("46007", "ChinaMobile");

        // 中国电信
        IMSI_PROVIDER_MAP.put("46003", "ChinaTelecom");
        IMSI_PROVIDER_MAP.put("46005", "ChinaTelecom");

        // 中国联通
        IMSI_PROVIDER_MAP.put("46001", "ChinaUnicom");
        IMSI_PROVIDER_MAP.put("46006", "ChinaUnicom");

        // 铁通
        IMSI_PROVIDER_MAP.put("46020", "ChinaMobile");
    }

    /**
     * 获取当前设备的网络类型
     * @return network type
     */
    @SuppressLint("MissingPermission")
    public static String getNetWorkType(Context context) {
        // Stays null unless an active network reports isConnected, so callers must handle null
        // both for no network and for a failed lookup.
        String netType = null;

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        // Exceptions from getActiveNetworkInfo are swallowed and leave networkInfo null, which
        // ends in a null result.
        try {
            if (connectivityManager != null) {
                networkInfo = connectivityManager.getActiveNetworkInfo();
            }
        } catch (Exception e) {

        }
        if (networkInfo != null && networkInfo.isConnected()) {
            netType = networkInfo.getTypeName();
        }

        return netType;
    }

    /**
     * 获取运营商
     *
     * @return isp
     */
    public static String getISP(Context context) {
        if (!TextUtils.isEmpty(isp)) {
            return isp;
        }

        String IMSI = getIMSI(context);
        if (IMSI == null) {
            // A failed SIM read caches "N/A", so later calls return "N/A" without retrying the
            // SIM.
            return isp = "N/A";
        }
        // Fewer than five characters cannot hold the prefix the map is keyed on; an empty string
        // from getIMSI also lands here.
        if (IMSI.length() < 5) {
            return isp = "N/A";
        }
        // For example an operator code starting "46002" yields ChinaMobile. A prefix absent from
        // the map leaves isp null, so "Unknown" is returned but not cached, and the next call
        // reads the SIM again.
        isp = IMSI_PROVIDER_MAP.get(IMSI.substring(0, 5));
        return isp != null ? isp : "Unknown";
    }

    /**
     * 获取SIM卡的运营商代码(MCC+MNC)
     */
    public static String getIMSI(Context context) {
        // Tries the default SIM first, then slot 0 and slot 1 through getSimOperatorBySlot,
        // keeping the first non-empty value. The result may still be empty or null, and any
        // exception, including one from a null TelephonyManager, yields null.
        try {
            String simOperator = "";
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            simOperator = telephonyManager.getSimOperator();
            if (TextUtils.isEmpty(simOperator)) {
                simOperator = getSimOperatorBySlot(context, 0);
            }
            if (TextUtils.isEmpty(simOperator)) {
                simOperator = getSimOperatorBySlot(context, 1);
            }
            return simOperator;
        } catch (Exception e) {
            return null;
        }
    }

    // 不申请权限直接读取IMEI，读取失败时返回空字符串
    @SuppressLint("MissingPermission")
    public static String getIMEIWithoutRequestPermission() {
        Context context = GlobalData.getContext();
        String imei = "";
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // A null from getDeviceId is returned as is; only a thrown error leads to the empty
            // string.
            imei =  tm.getDeviceId();

        } catch (Throwable e) {
            Log.d("getIMEIIfNotThenRequest", e.toString());
            return imei;
        }

        return imei;
    }


    /**
     * 按卡槽获取SIM卡的运营商代码，只支持双卡，多卡不行
     */
    public static String getSimOperatorBySlot(Context context, int slotId) {
        if (context == null) {
            return null;
        }

        String IMSI = null;
        // Only slots 0 and 1 are accepted; any other slotId returns null before any reflection.
        if (slotId < 0 || slotId > 1) {
            return null;
        }

        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Looks up getSimOperatorGemini(int) by reflection; if the class lacks that method,
            // getMethod throws and the empty catch leaves IMSI null.
            Class<?> telephonyClass = Class
                    .forName("android.telephony.TelephonyManager");
            Class<?>[] parameter = new Class[1];
            parameter[0] = int.class;
            // 调用方法
            Method getSimOperator = telephonyClass.getMethod("getSimOperatorGemini",
                    parameter);
            Object[] obParameter = new Object[1];
            obParameter[0] = slotId;

            Object ob_imsi = getSimOperator.invoke(telephonyManager, obParameter);
            if (null != ob_imsi) {
                // Any non-null return value is turned into a string with toString.
                IMSI = ob_imsi.toString();
            }

        } catch (Exception e) {

        }
        return IMSI;
    }

    /**
     * 当前网络是否可用
     */
    public static boolean hasNetwork(Context context) {
        // Returns false only when getActiveNetworkType reports -1. Unlike getNetWorkType, it does
        // not check isConnected, so an active but unconnected network still counts.
        return getActiveNetworkType(context) >= 0;
    }

    /**
     * 获取活动网络，无网络时，返回-1
     */
    public static int getActiveNetworkType(Context context) {
        // -1 is returned on every failure path: a missing service, a thrown call or no active
        // network.
        int net_type = -1;
        ConnectivityManager connMngr = null;
        try {
            connMngr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {
            return net_type;
        }

        if (connMngr == null) {
            return net_type;
        }

        NetworkInfo net_info = null;
        try {
            net_info = connMngr.getActiveNetworkInfo();
        } catch (Exception e) {
            return net_type;
        }

        if (net_info == null) {
            return net_type;
        }

        return net_info.getType();
    }

    /**
     * 获取活动网络子类型
     */
    public static int getActiveNetworkSubType(Context context) {
        // 0 is returned on every failure path, so callers cannot tell a failure from a real
        // subtype of 0.
        int net_type = 0;
        ConnectivityManager connMngr = null;
        try {
            connMngr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {
            return net_type;
        }

        if (connMngr == null) {
            return net_type;
        }

        NetworkInfo net_info = null;
        try {
            net_info = connMngr.getActiveNetworkInfo();
        } catch (Exception e) {
            return net_type;
        }

        if (net_info == null) {
            return net_type;
        }

        return net_info.getSubtype();
    }

    /**
     * 判断Wi-Fi是否可用
     */
    public static boolean isWIFIConnected(Context context) {
        ConnectivityManager connMngr = null;
        try {
            connMngr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {
            return false;
        }

        if (connMngr == null) {
            return false;
        }

        NetworkInfo net_info = null;
        try {
            net_info = connMngr.getActiveNetworkInfo();
        } catch (Exception e) {
            return false;
        }

        if (net_info == null) {
            return false;
        }

        // Looks only at the active network's type and does not check isConnected.
        return ConnectivityManager.TYPE_WIFI == net_info.getType();
    }

    /**
     * 当网络连接的时候用来获得网络的大致的类型
     */
    public static int getNetType(Context context) {
        // 0 means no active network or a failed lookup.
        int netType = 0;
        ConnectivityManager connMngr = null;
        try {
            connMngr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {
            return netType;
        }
        if (connMngr == null) {
            return netType;
        }

        NetworkInfo net_info = null;
        try {
            net_info = connMngr.getActiveNetworkInfo();
        } catch (Exception e) {
            return netType;
        }

        if (net_info == null) {
            return netType;
        }

        // Wi-Fi is reported as 1; any other active network reports its getSubtype value instead of
        // its type.
        if (ConnectivityManager.TYPE_WIFI == net_info.getType()) {
            netType = 1;
        } else {
            netType = net_info.getSubtype();
        }

        return netType;
    }
}
