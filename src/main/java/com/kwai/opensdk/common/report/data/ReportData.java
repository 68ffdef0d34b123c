/*
 * Base for reports: subclasses name the action and turn their own fields into and out of one ext
 * string, while this class holds the time, network and logged-in fields they share. toJson builds
 * the upload form and create rebuilds a stored row, choosing the subclass by action string.
 */
package com.kwai.opensdk.common.report.data;

import com.kwai.opensdk.common.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 汇报数据的基类
 */
public abstract class ReportData {
    private long clientTime;
    private String networkType;
    private String networkIsp;
    private boolean hasLogged;

    public long getClientTime() {
        return clientTime;
    }

    public void setClientTime(long clientTime) {
        this.clientTime = clientTime;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public String getNetworkIsp() {
        return networkIsp;
    }

    public void setNetworkIsp(String networkIsp) {
        this.networkIsp = networkIsp;
    }

    public boolean hasLogged() {
        return hasLogged;
    }

    public void setHasLogged(boolean hasLogged) {
        this.hasLogged = hasLogged;
    }

    public abstract String getAction();

    public abstract String getExtData();

    public abstract boolean parseExtData(String ext);

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("action", getAction());
            obj.put("client_time", clientTime);
            // Android's JSONObject drops a key whose value is null, so a report with no network
            // type or ISP is uploaded without those keys.
            obj.put("network_type", networkType);
            obj.put("network_isp", networkIsp);
            obj.put("has_logged", hasLogged);
        } catch (JSONException e) {
            Logger.e("ReportData", e.getMessage());
        }
        return obj;
    }

    /**
     * Example: action "launch" with ext {"launch_mode":2} gives a LaunchReportData with mode 2; an
     * unrecognised action such as "share", or ext that parseExtData rejects, gives null, which
     * loadAll skips.
     */
    public static ReportData create(String action, long clientTime, String networkType, String networkIsp, boolean hasLogged,String ext) {
        ReportData report;
        if (LoginReportData.isLoginAction(action)) {
            report = new LoginReportData();
        } else if (LaunchReportData.isLaunchAction(action)) {
            report = new LaunchReportData();
        } else if (QuitReportData.isQuitAction(action)) {
            report = new QuitReportData();
        } else {
            return null;
        }
        report.setNetworkType(networkType);
        report.setNetworkIsp(networkIsp);
        report.setClientTime(clientTime);
        report.setHasLogged(hasLogged);
        if (!report.parseExtData(ext)) {
            return null;
        }
        return report;
    }
}
