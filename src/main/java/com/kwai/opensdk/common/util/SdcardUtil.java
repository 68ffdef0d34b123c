/*
 * Stores and reads a device id as plain text in a hidden file named .deviceid under a directory
 * the caller chooses. Each method first checks the matching storage permission through
 * PermissionUtil and returns at once when it is missing. Every I/O error is logged and swallowed,
 * so no exception reaches the caller.
 */
package com.kwai.opensdk.common.util;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

/**
 * @desc: sdcard接口工具类，获取deviceID
 */
public class SdcardUtil {
    /**
     * 保存deviceId到sdcard
     *
     * @param context  上下文
     * @param deviceId the deviceId string value.
     */
    public static void saveDeviceId(Context context, String path, String deviceId) {
        // check write_external_storage permission
        if (!PermissionUtil.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return;
        }
        BufferedWriter writer = null;
        try {
            // The result of mkdirs is ignored, so a failed directory creation shows up only as an
            // exception when the file is opened below.
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            file = new File(file, ".deviceid");
            if (!file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.setWritable(true);
                //noinspection ResultOfMethodCallIgnored
                file.createNewFile();
            }
            // FileWriter without the append flag truncates the file, so each call replaces the
            // stored id instead of adding to it.
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(deviceId);
        } catch (Exception e) {
            Logger.e("SdcardUtil", e.toString());
        } finally {
            // flush sits in its own try so that close still runs if flush throws; either failure
            // is logged by the outer catch.
            try {
                if (writer != null) {
                    try {
                        writer.flush();
                    } finally {
                        writer.close();
                    }
                }
            } catch (Exception e) {
                Logger.e("SdcardUtil", e.toString());
            }
        }
    }

    /**
     * 从sdcard中读取deviceId
     *
     * @return the deviceId string value.
     */
    public static String loadDeviceId(Context context, String path) {
        // check read_external_storage permission
        if (!PermissionUtil.checkPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // Three outcomes differ: an empty string when read permission is missing, null when
            // the file is absent or reading fails, and the file's text otherwise.
            return "";
        }
        BufferedReader reader = null;
        try {
            File file = new File(path, ".deviceid");
            if (!file.exists()) {
                return null;
            }
            StringBuilder builder = new StringBuilder();
            reader = new BufferedReader(new FileReader(file));

            // Lines are joined with no separator, and reading stops at end of file or at the first
            // empty line, so a file holding "ab", a blank line, then "cd" yields "ab".
            String lines = reader.readLine();
            while (!TextUtils.isEmpty(lines)) {
                builder.append(lines);
                lines = reader.readLine();
            }
            return builder.toString();
        } catch (Throwable e) {
            Logger.e("SdcardUtil", e.toString());
            return null;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                Logger.e("SdcardUtil", e.toString());
            }
        }
    }
}
