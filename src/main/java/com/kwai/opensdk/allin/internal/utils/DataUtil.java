/*
 * Static helpers that the SDK's other classes call for device and app facts and for small
 * persisted values. Folders under a hidden directory on external storage are built one level at a
 * time, and each getter creates its folder on first use. Identifiers such as the device id,
 * package version, app id, IMEI and the Kanas id are worked out lazily and kept in static fields,
 * so later calls return the first non-empty result. Persisted values go to two SharedPreferences
 * files: the device id to "all_in_sdk", everything else to "all_config_channel". Many methods read
 * the application context from GlobalData, and those without a null check need it set before they
 * run.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.AllInSdkManager;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.ConfigManager;

import java.io.File;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class DataUtil {


    private static final String SP_NAME = "all_config_channel";
    private static final String PF_KEY_GLOBAL_CONFIG = "KEY_GLOBAL_CONFIG";
    private static final String PF_KEY_LINK_APP_ID = "KEY_LINK_APPID";
    private static final String PF_KEY_CDN_DOWNLOAD = "KEY_CDN_DOWNLOAD";
    private static final String PF_KEY_HAS_UPLOAD_IMEI = "KEY_HAS_UPLOAD_IMEI";

    /**
     * Computed once when the class loads, so the external storage path stays fixed for the life of
     * the process.
     */
    private static final String DIR = Environment.getExternalStorageDirectory() + "/.AllInSdk/";

    /**
     * Builds <external storage>/.AllInSdk/<package name>/. mkdir makes only one level, so the
     * parent folder is made before the package folder. The other folder getters build on this one.
     */
    public static File getRootDir(Context context) {
        File dir = new File(DIR);
        if (!dir.exists()) {
            dir.mkdir();
        }
        dir = new File(dir, context.getPackageName());
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    /**
     * log/ under the root. The sdk and game log folders below need it to exist first, which this
     * call ensures.
     */
    public static File getLogRootDir(Context context) {
        File dir = new File(getRootDir(context), "log");
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    public static File getSDKLogDir(Context context) {
        File dir = new File(getLogRootDir(context), "sdk");
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    public static File getGameAppLogDir(Context context) {
        File dir = new File(getLogRootDir(context), "game");
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    public static File getResFileDir(Context context) {
        File dir = new File(getRootDir(context), "res");
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    private static final String KEY_DEVICE_ID = "DeviceId";
    /**
     * Cached in memory after the first successful lookup; stays null while no context is
     * available.
     */
    private static String deviceId;

    /**
     * Checks, in order, the memory cache, the stored "DeviceId" value, the Android ID, and finally
     * a generated id. Whichever source first gives a non-empty value is stored, so later launches
     * read it back instead of recomputing it. With no GlobalData context it returns an empty
     * string and caches nothing.
     */
    public static String getDeviceId() {

        Application context = GlobalData.getContext();
        if (context == null) {
            return "";
        }

        if (deviceId != null) {
            return deviceId;
        }

        // The Context overload returns null for a key that was never written, and that falls
        // through to the next source.
        deviceId = getSPValue(context, KEY_DEVICE_ID);
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }

        deviceId = getAndroidIdAsDeviceId(context);
        if (!TextUtils.isEmpty(deviceId)) {
            saveSPValue(context, KEY_DEVICE_ID, deviceId);
            return deviceId;
        }

        deviceId = generateSoftDeviceId();
        if (!TextUtils.isEmpty(deviceId)) {
            saveSPValue(context, KEY_DEVICE_ID, deviceId);
            return deviceId;
        }

        return deviceId;
    }

    /**
     * Slot 0 holds versionName and slot 1 holds versionCode as text. The array itself is returned,
     * so a caller that writes into it changes what later calls see.
     */
    private static String[] version = new String[2];

    /**
     * Queries the PackageManager only while either slot is empty and a context exists. A failure
     * is logged, and the next call tries again.
     */
    public static String[] getPackageVersion() {
        if ((TextUtils.isEmpty(version[0]) || TextUtils.isEmpty(version[1]))
                && GlobalData.getContext() != null) {
            try {
                PackageInfo pi = GlobalData.getContext().getPackageManager()
                        .getPackageInfo(GlobalData.getContext().getPackageName(), 0);
                version[0] = pi.versionName;
                version[1] = pi.versionCode + "";
            } catch (Exception e) {
                Flog.e(TAG, e.getMessage());
            }
        }
        return version;
    }

    private static String packageName;

    /**
     * Cached once non-empty; null while no context has been set.
     */
    public static String getPackageName() {
        if (TextUtils.isEmpty(packageName) && GlobalData.getContext() != null) {
            packageName = GlobalData.getContext().getPackageName();
        }
        return packageName;
    }

    public static String getSystemVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    private static final String TAG = "DataUtil";

    public static String getSDKVersion() {
        return "2.0.9";
    }

    /**
     * Device-id storage in the "all_in_sdk" file. It returns null for an absent key, unlike the
     * public getSPValue, which returns an empty string.
     */
    private static String getSPValue(Context context, String key) {
        SharedPreferences pf = context.getSharedPreferences("all_in_sdk", Context.MODE_PRIVATE);
        return pf.getString(key, null);
    }

    private static void saveSPValue(Context context, String key, String value) {
        SharedPreferences pf = context.getSharedPreferences("all_in_sdk", Context.MODE_PRIVATE);
        pf.edit().putString(key, value).apply();
    }

    /**
     * Gives "ANDROID_" plus the ID only when the ID is exactly 16 hex digits. Otherwise it returns
     * null, so getDeviceId moves on to a generated id.
     */
    private static String getAndroidIdAsDeviceId(Context context) {
        String androidId =
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (isLegalAndroidId(androidId, true)) {
            return "ANDROID_" + androidId;
        }

        return null;
    }


    private static final Pattern ANDROID_ID_PATTERN = Pattern.compile("^[0-9a-fA-F]{16}$");
    private static final String SOFT_DID_FORMAT = "ANDROID_%1$s_%2$s";

    /**
     * The pattern is anchored at both ends, so this is true only for a non-empty string of exactly
     * 16 hex characters: "0123456789abcdef" passes, "abc" fails.
     */
    private static boolean isLegalAndroidId(String androidId, boolean checkPrefix) {
        if (checkPrefix) {
            return !TextUtils.isEmpty(androidId)
                    && ANDROID_ID_PATTERN.matcher(androidId).find();
        } else {
            return !TextUtils.isEmpty(androidId)
                    && ANDROID_ID_PATTERN.matcher(androidId).find();
        }
    }

    /**
     * Builds "ANDROID_<hex>_<serial>", with "NA" standing in for an empty Build.SERIAL. The random
     * part lies between 0x1000000000000000 and Long.MAX_VALUE, so its hex form has 16 digits, the
     * same length as an Android ID. If anything throws, "NA" plus the hex of the current time in
     * milliseconds takes its place.
     */
    private static String generateSoftDeviceId() {
        String serialno = Build.SERIAL;
        if (TextUtils.isEmpty(serialno)) {
            serialno = "NA";
        }

        try {
            long min = 0x1000000000000000L;
            long max = Long.MAX_VALUE;
            long randomId = randomLong(max - min) + min;
            return String.format(SOFT_DID_FORMAT, Long.toHexString(randomId), serialno);
        } catch (Throwable e) {
            String fallbackId = "NA" + Long.toHexString(System.currentTimeMillis());
            return String.format(SOFT_DID_FORMAT, fallbackId, serialno);
        }
    }

    /**
     * Returns a value from 0 up to bound. ThreadLocalRandom is used from API 21 on; older devices
     * scale a double from java.util.Random instead.
     */
    private static long randomLong(long bound) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return ThreadLocalRandom.current().nextLong(bound);
        } else {
            return (long) (new Random().nextDouble() * (bound - 1));
        }
    }

    private static String appId;

    /**
     * Tries kwai_app_id from the SDK properties first, then ConfigManager. The result is cached
     * only once non-empty, so an empty answer is looked up again on the next call.
     */
    public static String getAppId() {
        if (TextUtils.isEmpty(appId)) {
            appId = getSDKConfig("kwai_app_id", "");
        }
        if (TextUtils.isEmpty(appId)) {
            appId = ConfigManager.getAppID();
        }
        return appId;
    }

    /**
     * Reads GlobalData's Properties, which must be non-null here; a missing key gives
     * defaultValue.
     */
    public static String getSDKConfig(String key, String defaultValue) {
        Properties p = GlobalData.getProperties();
        String value = p.getProperty(key, defaultValue);
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    public static String getChannel() {
        return AllInSdkManager.getChannel();
    }

    /**
     * 0 when getPackageInfo could not read the package; getAppVersionName gives "" in the same
     * case.
     */
    public static int getAppVersionCode() {
        PackageInfo packageInfo = getPackageInfo();
        int versionCode = 0;
        if (packageInfo != null) {
            versionCode = packageInfo.versionCode;
        }
        return versionCode;
    }

    public static String getAppVersionName() {
        PackageInfo packageInfo = getPackageInfo();
        String versionName = "";
        if (packageInfo != null) {
            versionName = packageInfo.versionName;
        }
        return versionName;
    }

    /**
     * 判断目标应用是否安装
     *
     * @param packageName 目标应用安装后的包名
     * @return 是否已安装目标应用
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        // A null context or an empty package name returns false without asking the PackageManager.
        // A NameNotFoundException also means not installed.
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
        }
        return packageInfo != null;
    }

    /**
     * Needs GlobalData's context to be set. Only NameNotFoundException is caught; it is logged and
     * yields null.
     */
    private static PackageInfo getPackageInfo() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = GlobalData.getContext().getPackageManager()
                    .getPackageInfo(GlobalData.getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Flog.e(TAG, "获取PackageInfo 信息错误" + e.getMessage());
        }
        return packageInfo;
    }

    /**
     * Reads from "all_config_channel"; a missing key gives an empty string, not null.
     */
    public static String getSPValue(String key) {
        return getSPValue(SP_NAME, key);
    }

    private static String getSPValue(String spName, String key) {
        SharedPreferences pf = GlobalData.getContext().getSharedPreferences(spName, Context.MODE_PRIVATE);
        return pf.getString(key, "");
    }

    public static void saveSPValue(String key, String value) {
        saveSPValue(SP_NAME, key, value);
    }

    private static void saveSPValue(String spName, String key, String value) {
        SharedPreferences pf = GlobalData.getContext().getSharedPreferences(spName, Context.MODE_PRIVATE);
        pf.edit().putString(key, value).apply();
    }

    public static void setIMAppId(int appId) {
        saveSPValue(PF_KEY_LINK_APP_ID, String.valueOf(appId));
    }

    /**
     * Returns 0 when nothing is stored. Values written by setIMAppId are decimal text and parse
     * back, e.g. 1024 is stored as "1024".
     */
    public static int getIMAppId() {
        String spValue = getSPValue(PF_KEY_LINK_APP_ID);
        if (TextUtils.isEmpty(spValue)) {
            return 0;
        }
        return Integer.parseInt(spValue);
    }

    /**
     * Adding 0.5 before truncating rounds positive results to the nearest pixel. For example,
     * 10.3dp at density 2.0 is 20.6 + 0.5 = 21.1, giving 21.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Picks G, M or K by the largest unit the length reaches, always with two decimals. Anything
     * under 1 MB, even under 1 KB, is shown in K: 512 gives 0.50K and 1536 gives 1.50K.
     */
    public static String getFileSizeStr(long length) {
        StringBuilder builder = new StringBuilder();
        if (length >= 1024 * 1024 * 1024) {
            builder.append(String.format("%.2fG", length / (1024f * 1024 * 1024)));
        } else if (length >= 1024 * 1024) {
            builder.append(String.format("%.2fM", length / (1024f * 1024)));
        } else {
            builder.append(String.format("%.2fK", length / (1024f)));
        }
        return builder.toString();
    }

    /**
     * 保存全局配置
     */
    public static void setGlobalConfig(String config) {
        // The key ends with the current channel, as in KEY_GLOBAL_CONFIG_<channel>, so each
        // channel keeps its own config. getGlobalConfig must run under the same channel to read it
        // back.
        GlobalData.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(PF_KEY_GLOBAL_CONFIG + "_" + AllInSdkManager.getInstance().getChannel(), config)
                .apply();
    }

    public static String getGlobalConfig() {
        return GlobalData.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .getString(PF_KEY_GLOBAL_CONFIG + "_" + AllInSdkManager.getInstance().getChannel(), "");
    }

    /**
     * Keeps one JSON object mapping version to type under a single key. It reads the object, puts
     * the pair (replacing any earlier type for that version) and writes the whole object back. For
     * example, saving ("1.1", "patch") over {"1.0":"full"} gives {"1.0":"full","1.1":"patch"}.
     */
    public static void saveCDNDownloadedStatistic(String version, String type) {
        String vStr = getCDNDownloadedStatistic();
        JSONObject jo = null;
        if (!TextUtils.isEmpty(vStr)) {
            try {
                jo = new JSONObject(vStr);
            } catch (Exception e) {
                jo = new JSONObject();
            }
        } else {
            jo = new JSONObject();
        }
        try {
            jo.put(version, type);
        } catch (Exception e) {
            Flog.e(TAG, e.getMessage());
        }

        GlobalData.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(PF_KEY_CDN_DOWNLOAD, jo.toString())
                .apply();
    }

    public static String getCDNDownloadedStatistic() {
        return GlobalData.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .getString(PF_KEY_CDN_DOWNLOAD, "");
    }

    /**
     * Stores an empty string rather than removing the key; readers treat that the same as never
     * saved.
     */
    public static void deleteCDNDownloadedStatistic() {
        GlobalData.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(PF_KEY_CDN_DOWNLOAD, "")
                .apply();
    }

    /**
     * Flag kept in "all_config_channel"; false until markUploadIMEISuccess has run.
     */
    public static boolean hasUploadIMEI() {
        return GlobalData.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .getBoolean(PF_KEY_HAS_UPLOAD_IMEI, false);
    }

    public static void markUploadIMEISuccess() {
        GlobalData.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(PF_KEY_HAS_UPLOAD_IMEI, true)
                .apply();
    }

    /**
     * Removes one version's entry and rewrites the rest. Nothing happens when no data is stored,
     * and a parse failure is logged with the stored text left as it was.
     */
    public static void deleteCDNDownloadedStatistic(String version) {
        String vStr = getCDNDownloadedStatistic();
        if (!TextUtils.isEmpty(vStr)) {
            try {
                JSONObject jo = new JSONObject(vStr);
                jo.remove(version);
                GlobalData.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .putString(PF_KEY_CDN_DOWNLOAD, jo.toString())
                        .apply();
            } catch (Exception e) {
                Flog.e(TAG, e.getMessage());
            }
        }
    }


    /**
     * Held only in memory; null until setGlobalId is called, and lost when the process ends.
     */
    private static String globalId = null;

    public static void setGlobalId(String globalId) {
        DataUtil.globalId = globalId;
    }

    public static String getGlobalId() {
        return globalId;
    }

    private static String deviceId_kanas;

    /**
     * 反射获取Kanas的设备id
     */
    public static String getKanasId() {
        // Calls get on the class, then getConfig on the result, then deviceId on the config, all
        // looked up by name through ReflectUtil, so there is no compile-time link to the Kanas
        // library. Only a non-empty id is cached. If the class is missing or any call throws, the
        // exception is swallowed and the cached value comes back, which is null before any
        // success.
        if (TextUtils.isEmpty(deviceId_kanas)) {
            try {
                Class<?> kanas = Class.forName("com.kwai.kanas.Kanas");
                if (kanas != null) {
                    Object get = ReflectUtil.callMethod(kanas, null, "get", new Object[0]);
                    Object config = ReflectUtil.callMethod(kanas, get, "getConfig");
                    if (config != null) {
                        Object deviceId = ReflectUtil.callMethod(config, "deviceId");
                        if (deviceId != null && !TextUtils.isEmpty(((String) deviceId))) {
                            deviceId_kanas = (String) deviceId;
                        }

                    }
                }
            } catch (Exception e) {

            }
        }

        return deviceId_kanas;
    }


    private static String mImei = null;

    /**
     * Set on the first getIMEI call so that only this call queries NetworkUtil; updateImei is the
     * way to try again later.
     */
    private static volatile boolean isRequestIMEI = false;

    /**
     * Queries again whenever no IMEI is held, regardless of the flag getIMEI uses.
     */
    public static void updateImei() {
        if (TextUtils.isEmpty(mImei)) {
            mImei = NetworkUtil.getIMEIWithoutRequestPermission();
            Flog.d("imei", "update:" + mImei);
        }
    }

    /**
     * Queries NetworkUtil only on the first call made with no IMEI held. Later calls return
     * whatever that gave, possibly empty, until updateImei fills it.
     */
    public static String getIMEI() {
        if (TextUtils.isEmpty(mImei) && !isRequestIMEI) {
            isRequestIMEI = true;
            mImei = NetworkUtil.getIMEIWithoutRequestPermission();
            Flog.d("imei", "request with app start:" + mImei);
        }
        return mImei;
    }
}
