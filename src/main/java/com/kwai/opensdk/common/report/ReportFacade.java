/*
 * Static entry point for reporting. init must run first, since it creates the report database and
 * gives the shared sender its context, app id, channel, SDK version and device id. The stoken and
 * game id setters change what later uploads send.
 */
package com.kwai.opensdk.common.report;

import android.content.Context;

import com.kwai.opensdk.common.report.data.ReportData;

public final class ReportFacade {
    private static final ReportSender sender = new ReportSender();

    public static void init(Context context, String appId, String channel, String sdkVersion, String deviceId) {
        ReportStore.init(context);
        sender.setContext(context);
        sender.setAppId(appId);
        sender.setChannel(channel);
        sender.setSdkVersion(sdkVersion);
        sender.setDeviceId(deviceId);
    }

    public static void setOpenStoken(String openStoken) {
        sender.setOpenStoken(openStoken);
    }

    public static void setAllinGameId(String allinGameId) {
        sender.setAllinGameId(allinGameId);
    }

    public static void report(ReportData reportData) {
        sender.report(reportData);
    }
}
