package com.kwai.opensdk.allin.internal.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.HashMap;

public final class NetworkUtil {
    /**
     * Keyed by the five-digit MCC+MNC prefix that getIMSI returns.
     */
    private final static HashMap<String, String> IMSI_PROVIDER_MAP = new HashMap<>();
    static {
        IMSI_PROVIDER_MAP.put("46000","ChinaMobile");
        IMSI_PROVIDER_MAP.put("46002","ChinaMobile");
        IMSI_PROVIDER_MAP.put("46007","ChinaMobile");
        IMSI_PROVIDER_MAP.put("46003","ChinaTelecom");
        IMSI_PROVIDER_MAP.put("46005","ChinaTelecom");
        IMSI_PROVIDER_MAP.put("46001","ChinaUnicom");
        IMSI_PROVIDER_MAP.put("46006","ChinaUnicom");
        IMSI_PROVIDER_MAP.put("46020","ChinaMobile");
    }

    /**
     * Cached result. "N/A" is cached for good, while a miss leaves it null so the lookup reruns on
     * the next call.
     */
    private static String isp;

    /**
     * Returns the type name only for an active network that is connected, and null otherwise;
     * NetUtil sends this as the network-type header.
     */
    @SuppressLint("MissingPermission")
    public static String getNetWorkType(Context context) {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = null;
        if (conn != null) {
            ni = conn.getActiveNetworkInfo();
        }
        if (ni != null) {
            if (ni.isConnected()) {
                return  ni.getTypeName();
            }
        }
        return null;
    }

    public static String getISP(Context context) {
        if (!TextUtils.isEmpty(isp)) {
            return isp;
        }
        String IMSI = getIMSI(context);
        if (IMSI == null) {
            isp = "N/A";
            return isp;
        }
        if (IMSI.length() < 5) {
            isp = "N/A";
            return isp;
        }
        isp = IMSI_PROVIDER_MAP.get(IMSI.substring(0, 5));
        if (isp != null) {
            return isp;
        }
        // Not stored in isp, so an unmatched operator is looked up again each call.
        return "Unknown";
    }

    /**
     * Yields the SIM operator code (MCC+MNC). When that is empty it tries the per-slot API for
     * slot 0, then slot 1. Any exception, including a missing TelephonyManager, yields null.
     */
    public static String getIMSI(Context context) {
        String imsi = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String simOperator = tm.getSimOperator();
            imsi = simOperator;
            if (TextUtils.isEmpty(simOperator)) {
                imsi = getDeviceIdBySlot(context, 0);
            }
            if (TextUtils.isEmpty(imsi)) {
                imsi = getDeviceIdBySlot(context, 1);
            }
        } catch (Exception e) {
            return null;
        }

        return imsi;
    }

    /**
     * geminiSlotId 取值为0，1
     * 表示双卡移动终端用户选择要使用的sim卡信息，此为内部隐藏API
     */
    public static String getDeviceIdBySlot(Context context, int geminiSlotId) {
        // Slots outside 0..1, or devices whose TelephonyManager lacks getSimOperatorGemini, yield
        // null.
        if (context == null) {
            return null;
        }
        String imsi = null;
        try {
            Class<?> telephonyClass = Class.forName("android.telephony.TelephonyManager");
            if (geminiSlotId >= 0 && geminiSlotId <= 1) {
                TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                Method getSimOperatorGemini = telephonyClass.getMethod("getSimOperatorGemini", int.class);
                Object operator = getSimOperatorGemini.invoke(telephony, geminiSlotId);
                imsi = operator != null ? operator.toString() : null;
            }
        } catch (Exception e) {
        }
        return imsi;
    }

    /**
     * 判断是否有网络连接
     */
    public static boolean hasNetwork(Context ctx) {
        // TYPE_MOBILE is 0, so any active network counts here, including one not yet connected.
        return getActiveNetworkType(ctx) >= 0;
    }

    /**
     * 获取当前可用的ConnectivityManager.TYPE_xxx网络信息
     *
     * @param ctx
     *            Context上下文对象
     * @return 网络不存时返回-1，否则返回ConnectivityManager.TYPE_xxx
     */
    public static int getActiveNetworkType(Context ctx) {
        int networkInfoType = -1;

        ConnectivityManager cmMgr = null;
        try {
            cmMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {
            return networkInfoType;
        }

        if (null == cmMgr) {
            return networkInfoType;
        }

        NetworkInfo netInfo = null;
        try {

            netInfo = cmMgr.getActiveNetworkInfo();

        } catch (Exception e) {
            return networkInfoType;
        }

        if (null == netInfo) {
            return networkInfoType;
        }

        // Unlike getNetWorkType, this does not check isConnected.
        networkInfoType = netInfo.getType();

        return networkInfoType;
    }

    public static boolean isWIFIConnected(Context ctx) {
        ConnectivityManager cmMgr = null;

        try {

            cmMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        } catch (Exception e) {

            return false;
        }

        if (null == cmMgr) {
            return false;
        }

        NetworkInfo netInfo = null;

        try {

            netInfo = cmMgr.getActiveNetworkInfo();

        } catch (Exception e) {

            return false;
        }

        if (null == netInfo) {
            return false;
        }

        // True whenever the active network is wifi; connection state is not checked.
        return ConnectivityManager.TYPE_WIFI == netInfo.getType();
    }

}
