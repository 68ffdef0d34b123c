/*
 * Quit report carrying one duration value: getExtData turns it into JSON for the stored row,
 * parseExtData reads it back when ReportData.create rebuilds that row, and toJson adds it to the
 * uploaded object.
 */
package com.kwai.opensdk.common.report.data;

import android.text.TextUtils;

import com.kwai.opensdk.common.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class QuitReportData extends ReportData {
    /**
     * Stays 0 until setDuration or parseExtData sets it.
     */
    private long duration;


    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * create relies on this to choose QuitReportData for a stored row, so it must match what
     * getAction returns.
     */
    public static boolean isQuitAction(String action) {
        return "quit".equals(action);
    }

    @Override
    public String getAction() {
        return "quit";
    }

    @Override
    public String getExtData() {
        JSONObject obj = new JSONObject();
        try {

            // For example, duration 1500 gives {"duration":1500}.
            obj.put("duration", duration);
            return obj.toString();
        } catch (JSONException e) {
            Logger.e("QuitReportData", e.getMessage());
        }
        // A null result is stored as a null ext_data column, which parseExtData later rejects, so
        // the row is never loaded.
        return null;
    }

    @Override
    public JSONObject toJson() {
        JSONObject obj = super.toJson();
        try {
            // duration is sent at the top level, next to the base fields.
            obj.put("duration", duration);
        } catch (JSONException e) {
            Logger.e("QuitReportData", e.getMessage());
        }

        return obj;
    }

    @Override
    public boolean parseExtData(String ext) {
        // A null, empty or malformed ext returns false, so create drops the row.
        if (!TextUtils.isEmpty(ext)) {
            try {
                JSONObject obj = new JSONObject(ext);
                duration = obj.getLong("duration");
                return true;
            } catch (JSONException e) {
                Logger.e("QuitReportData", e.getMessage());
            }
        }
        return false;
    }


}
