/*
 * A launch report carrying one launch mode: getExtData packs it as JSON for the database,
 * parseExtData reads it back when stored rows are rebuilt, and toJson adds it beside the common
 * fields for upload.
 */
package com.kwai.opensdk.common.report.data;

import android.text.TextUtils;

import com.kwai.opensdk.common.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class LaunchReportData extends ReportData {
    private int launchMode;

    @Override
    public String getAction() {
        return "launch";
    }

    @Override
    public String getExtData() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("launch_mode", launchMode);
            return obj.toString();
        } catch (JSONException e) {
            Logger.e("OpenReportData", e.getMessage());
        }
        return null;
    }

    @Override
    public boolean parseExtData(String ext) {
        // An empty or null string fails, so a stored launch row without ext data is dropped on
        // load; a string without an integer launch_mode also fails through the JSON exception,
        // while {"launch_mode":2} sets the mode to 2.
        if (TextUtils.isEmpty(ext)) {
            return false;
        }
        try {
            JSONObject obj = new JSONObject(ext);
            launchMode = obj.getInt("launch_mode");
            return true;
        } catch (JSONException e) {
            Logger.e("OpenReportData", e.getMessage());
        }
        return false;
    }

    @Override
    public JSONObject toJson() {
        JSONObject obj = super.toJson();
        try {
            obj.put("launch_mode", launchMode);
        } catch (JSONException e) {
            Logger.e("OpenReportData", e.getMessage());
        }
        return obj;
    }

    public void setLaunchMode(int launchMode) {
        this.launchMode = launchMode;
    }

    public static boolean isLaunchAction(String action) {
        return "launch".equals(action);
    }
}
