/*
 * Helpers that read UTF-8 assets as Properties or as text, read manifest meta-data, create classes
 * by name and test the process name. Every loader catches its own failures, logs them through Flog
 * and returns null, so callers check for null rather than catch. Streams are closed in finally
 * blocks through IOUtil.closeQuietly.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Process;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.config.SdkDataLoader;
import com.kwai.opensdk.allin.internal.log.Flog;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

public class AllInSdkUtil {

    private static final String TAG = "AllInSdkUtil";

    /**
     * Returns null when the asset is missing or cannot be read.
     */
    public static Properties getProperties(Context context, String assetName) {
        Reader reader = null;
        try {
            // UTF-8 lets keys and values hold non-Latin text; Properties.load on a raw stream
            // would read ISO-8859-1.
            reader = new InputStreamReader(context.getAssets().open(assetName), "UTF-8");
            Properties properties = new Properties();
            properties.load(reader);
            return properties;
        } catch (Exception e) {
            Flog.e(TAG, "load " + assetName + " " + e.getMessage());
            return null;
        } finally {
            // Runs on both paths; reader stays null when open fails, and closeQuietly ignores
            // null.
            IOUtil.closeQuietly(reader);
        }
    }

    /**
     * Returns the whole asset as text, or null when it is missing or cannot be read.
     */
    public static String getAssetConfigs(Context context, String assetName) {
        InputStream in = null;
        try {
            in = context.getAssets().open(assetName);
            StringBuilder sb = new StringBuilder();
            Reader reader = new InputStreamReader(in, "UTF-8");
            char[] buffer = new char[1024];
            int count;
            // Reads up to 1024 chars at a time: a 2500-char asset takes reads of 1024, 1024 and
            // 452 before read returns -1.
            while ((count = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, count);
            }
            return sb.toString();
        } catch (Exception e) {
            Flog.e(TAG, "load " + assetName + " " + e.getMessage());
            return null;
        } finally {
            // Closes the underlying stream on both paths; in stays null if open failed.
            IOUtil.closeQuietly(in);
        }
    }

    public static String getMetaDataByKey(String key) {
        Bundle metaData = SdkDataLoader.getMetaData(GlobalData.getContext());
        Object value = metaData.get(key);
        // String.valueOf turns non-string meta-data into text, so an integer 5 comes back as "5";
        // a missing key gives null.
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Instantiates className through its no-argument constructor. Returns null when the class is
     * missing or is not a type.
     */
    public static <T> T getImpl(String className, Class<T> type) {
        try {
            // Catching Throwable also covers a missing class, an absent or inaccessible
            // no-argument constructor and errors while the class initializes; each is logged at
            // debug level and yields null.
            Object instance = Class.forName(className).newInstance();
            return type.isInstance(instance) ? type.cast(instance) : null;
        } catch (Throwable e) {
            Flog.d(TAG, "no impl " + className);
            return null;
        }
    }

    /**
     * True when this process's name is the package name. A null context counts as the main
     * process.
     */
    public static boolean isMainProcess(Context context) {
        if (context == null) {
            return true;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null || am.getRunningAppProcesses() == null) {
            return true;
        }
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == Process.myPid()) {
                // A process named after the package plus a suffix, such as "com.app:push" against
                // "com.app", is not the main process.
                return context.getPackageName().equals(info.processName);
            }
        }
        // When no entry matches this pid, the process is treated as main.
        return true;
    }
}
