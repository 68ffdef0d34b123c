/*
 * Checks a remote version endpoint for a newer build of the host app, prompts the user, downloads
 * the APK with the system DownloadManager and opens the installer once the file's package name and
 * signatures match the installed app. init must run first: it loads any cached VersionInfo from
 * LocalStore and posts a refresh to the updateChecker queue. checkAndUpdate compares that info
 * with the installed version code, registers downloadReceiver and shows an UpdateDialog. The
 * dialog's button calls startDownload, whose timer pushes progress into the dialog until the
 * receiver sees the matching id complete. downloadId also serves as the in-progress flag, with 0
 * meaning idle.
 */
package com.kwai.opensdk.update;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.common.AbstractResult;
import com.kwai.opensdk.common.CommonConstant;
import com.kwai.opensdk.common.TaskQueue;
import com.kwai.opensdk.common.data.VersionInfo;
import com.kwai.opensdk.common.util.PackageUtil;
import com.kwai.opensdk.common.util.LocalStore;
import com.kwai.opensdk.common.util.DeviceIdUtil;
import com.kwai.opensdk.common.util.HttpUtil;
import com.kwai.opensdk.common.util.Logger;
import com.kwai.opensdk.common.util.ScreenUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateManager {

    /**
     * Set by init and used for the version request and the download; the receiver and installApk
     * use the context handed to them.
     */
    private Context context;

    /**
     * Written by init and again by the task posted to updateChecker; checkAndUpdate uses whatever
     * value is present at the time.
     */
    private VersionInfo versionInfo;
    /**
     * 0 means no download; startDownload sets the DownloadManager id and the receiver resets it
     * when that id completes.
     */
    private long downloadId = 0L;
    private Timer timer;

    private TaskQueue updateChecker;

    /**
     * Weak, so the singleton does not keep the dialog and its activity reachable; updates are
     * skipped once it has been collected.
     */
    private WeakReference<UpdateDialog> dialogRef;

    private static UpdateManager instance;

    /**
     * Creates the single instance lazily, checking again inside the class lock so two racing first
     * calls construct only one.
     */
    public static UpdateManager getInstance() {
        if (instance == null) {
            synchronized (UpdateManager.class) {
                if (instance == null) {
                    instance = new UpdateManager();
                }
            }
        }
        return instance;
    }

    private UpdateManager() {
        updateChecker = new TaskQueue("com.kwai.opensdk.update");
    }

    public void init(final Context context) {
        this.context = context;
        // The cached copy gives checkAndUpdate something to compare before the network reply
        // arrives.
        versionInfo = LocalStore.getVersionInfo(context, "kwai");

        updateChecker.post(new AbstractResult() {
            @Override
            public void execute() {
                // A failed request stores null here, replacing the cached copy, and nothing is
                // saved.
                versionInfo = requestVersion();
                if (versionInfo != null) {
                    LocalStore.saveVersionInfo(context, versionInfo, "kwai");
                }
            }
        });
    }

    /**
     * Returns true only when the dialog was shown; it returns false for a missing or finishing
     * activity, a pending storage permission, no version info or no newer version. For example,
     * installed code 12 with latest_version_code 13 shows the dialog, while 12 against 12 does
     * not.
     */
    public boolean checkAndUpdate(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 校验SD卡权限
            int result = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (result == PackageManager.PERMISSION_DENIED) {
                // The grant is not awaited; checkAndUpdate has to be called again afterwards to
                // continue.
                activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                return false;
            }
        }

        int currentVersionCode = PackageUtil.getVersionCode(activity);
        if (versionInfo == null || versionInfo.getLatestVersionCode() <= currentVersionCode) {
            return false;
        }

        // 注册下载广播
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        activity.registerReceiver(downloadReceiver, filter);

        // 显示弹窗
        UpdateDialog updateDialog = new UpdateDialog();
        updateDialog.show(activity, versionInfo);
        dialogRef = new WeakReference<>(updateDialog);
        return true;
    }

    /**
     * Ignores other downloads by comparing the broadcast id with downloadId. On a match it stops
     * the progress timer, tries to install, marks the dialog complete and resets downloadId so a
     * new download can start.
     */
    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                long completeId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (completeId == downloadId) {
                    timer.cancel();
                    installApk(context, completeId);

                    if (dialogRef != null && dialogRef.get() != null) {
                        dialogRef.get().showComplete();
                    }

                    downloadId = 0L;
                }
            }
        }
    };

    boolean isDownloading() {
        return downloadId != 0L;
    }

    /**
     * Sends device, app and SDK details with the current version code as GET parameters and builds
     * a VersionInfo from the reply. A non-success result, an empty reply or any missing field
     * returns null, because getInt, getString, getBoolean and getLong throw JSONException for
     * absent keys.
     */
    private VersionInfo requestVersion() {
        int versionCode = PackageUtil.getVersionCode(context);
        Map<String, String> params = new HashMap<>();
        params.put("device_id", DeviceIdUtil.getDeviceId(context));
        params.put("app_id", KwaiAPIFactory.getAppId());
        params.put("platform", "Android");
        params.put("device_model", DeviceIdUtil.getDeviceModel());
        params.put("channel", "kwai_game");
        params.put("kwai_app_version", PackageUtil.getVersionName(context, "com.smile.gifmaker"));
        params.put("device_os_version", ScreenUtils.getOsVersion());
        params.put("sdk_version", KwaiAPIFactory.getVersion());
        params.put("app_version", PackageUtil.getVersionName(context));
        params.put("version_code", versionCode + "");

        String response = HttpUtil.httpGet("https://open.kuaishou.com/app/version", params, null);

        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject responseJson = new JSONObject(response);
                int result = responseJson.getInt("result");
                if (CommonConstant.SUCCESS != result) {
                    return null;
                }
                VersionInfo versionInfo = new VersionInfo();
                versionInfo.setLatestVersionCode(responseJson.getInt("latest_version_code"));
                versionInfo.setLatestVersionName(responseJson.getString("latest_version_name"));
                versionInfo.setForceUpdate(responseJson.getBoolean("force_update"));
                versionInfo.setDownloadUrl(responseJson.getString("download_url"));
                versionInfo.setDescription(responseJson.getString("description"));
                versionInfo.setFileSize(responseJson.getLong("file_size"));

                return versionInfo;
            } catch (JSONException e) {
                Logger.e("UpdateManager", e.getMessage());
            }
        }

        return null;
    }

    /**
     * Needs init's context and a non-null versionInfo. The APK goes to the public Downloads
     * directory under the package name followed by the current milliseconds, so each download gets
     * a new file name such as "<package><millis>.apk".
     */
    void startDownload() {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        String downloadUrl = versionInfo.getDownloadUrl();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The mkdir result is ignored, since an existing directory is fine.
        downloadDir.mkdir();
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, context.getPackageName() + System.currentTimeMillis() + ".apk");

        downloadId = dm.enqueue(request);

        // A daemon timer polls once a second, starting at once, on its own thread, which is why
        // showProgress posts to the UI thread.
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                int progress = queryProgress(context, downloadId);
                if (dialogRef != null && dialogRef.get() != null) {
                    dialogRef.get().showProgress(progress);
                }
            }
        }, 0, 1000);
    }

    /**
     * Returns downloaded bytes as a percentage of the total, or 0 when the context is null or the
     * id has no row.
     */
    private int queryProgress(Context context, long id) {
        if (context == null) {
            return 0;
        }
        int progress = 0;

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);

        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = dm.query(query);
        if (cursor.moveToFirst()) {
            long downloadSoFarSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            long totalSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            // Multiplying by 100f before dividing keeps fractions, and the cast truncates, e.g.
            // 999 of 1000 bytes gives 99 and 3,000,000 of 12,000,000 gives 25.
            progress = (int) (downloadSoFarSize * 100f / totalSize);
        }
        cursor.close();

        return progress;
    }

    /**
     * Opens the package installer for the finished download only when it has a local path that
     * matchesInstalledPackage accepts; otherwise it returns, logging the mismatch case.
     */
    private void installApk(Context context, long id) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);

        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = dm.query(query);
        Uri uri = null;
        if (cursor.moveToFirst()) {
            // A failed download has no local uri.
            String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            uri = localUri != null ? Uri.parse(localUri) : null;
        }
        cursor.close();

        if (uri == null) {
            return;
        }

        String apkPath = uri.getPath();
        if (apkPath == null || !matchesInstalledPackage(context, apkPath)) {
            Logger.e("UpdateManager", "downloaded apk does not match installed package signature");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because the context may be the receiver's context rather than an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * Accepts the archive only if its package name equals the running app's and Arrays.equals
     * finds the same signatures, in the same order, as the installed package. Any exception, such
     * as the installed package not being found, yields false.
     */
    private boolean matchesInstalledPackage(Context context, String apkPath) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || archiveInfo.signatures == null
                    || !context.getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return installedInfo.signatures != null && Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        } catch (Exception e) {
            Logger.e("UpdateManager", e.toString());
            return false;
        }
    }

}
