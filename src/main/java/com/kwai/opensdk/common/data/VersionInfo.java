/*
 * Holds the update server's description of the newest build and converts it to and from a flat
 * JSON object whose snake_case keys mirror the fields. The String constructor reads with opt
 * getters, so a missing key leaves its field at 0, false or an empty string, and toJSON writes all
 * six fields back under the same keys. A string field set to null is dropped by JSONObject.put and
 * so reads back as an empty string. Parse and write failures are logged, not thrown.
 */
package com.kwai.opensdk.common.data;

import com.kwai.opensdk.common.util.Logger;

import org.json.JSONObject;

/**
 * The newest app build the update server offers. It round-trips through toJSON() and the String
 * constructor, like GameToken.
 */
public class VersionInfo {
    private int latestVersionCode;
    private String latestVersionName;
    private boolean forceUpdate;
    private String downloadUrl;
    private String description;
    /**
     * Read with optLong and written as a long, so sizes above Integer.MAX_VALUE survive the round
     * trip.
     */
    private long fileSize;

    public VersionInfo() {
    }

    /**
     * Only the JSONObject constructor can throw here, because the opt getters return defaults
     * instead, so text that is not a JSON object leaves every field at its Java default (0, false,
     * null).
     */
    public VersionInfo(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            latestVersionCode = obj.optInt("latest_version_code");
            latestVersionName = obj.optString("latest_version_name");
            forceUpdate = obj.optBoolean("force_update");
            downloadUrl = obj.optString("download_url");
            description = obj.optString("description");
            fileSize = obj.optLong("file_size");
        } catch (Exception e) {
            Logger.e("VersionInfo", "parse " + e.getMessage());
        }
    }

    /**
     * Returns the empty string, never null, when building the JSON fails.
     */
    public String toJSON() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("latest_version_code", latestVersionCode);
            obj.put("latest_version_name", latestVersionName);
            obj.put("force_update", forceUpdate);
            obj.put("download_url", downloadUrl);
            obj.put("description", description);
            obj.put("file_size", fileSize);
            return obj.toString();
        } catch (Exception e) {
            Logger.e("VersionInfo", "toJSON " + e.getMessage());
            return "";
        }
    }

    public int getLatestVersionCode() {
        return latestVersionCode;
    }

    public void setLatestVersionCode(int latestVersionCode) {
        this.latestVersionCode = latestVersionCode;
    }

    public void setLatestVersionName(String latestVersionName) {
        this.latestVersionName = latestVersionName;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
