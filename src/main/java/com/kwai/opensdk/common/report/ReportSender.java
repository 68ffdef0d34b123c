/*
 * Sends each ReportData as part of a batch upload. report stamps the record, then posts a task to
 * a worker queue that loads all stored records, appends the new one and posts them as one JSON
 * array with common device and app parameters. A successful upload empties the store; a failed one
 * stores the new record so the next report resends it with the rest. ReportFacade must have set
 * context and channel before the first report runs.
 */
package com.kwai.opensdk.common.report;

import android.content.Context;
import android.text.TextUtils;

import com.kwai.opensdk.common.AbstractResult;
import com.kwai.opensdk.common.CommonConstant;
import com.kwai.opensdk.common.TaskQueue;
import com.kwai.opensdk.common.report.data.ReportData;
import com.kwai.opensdk.common.util.PackageUtil;
import com.kwai.opensdk.common.util.DeviceIdUtil;
import com.kwai.opensdk.common.util.HttpUtil;
import com.kwai.opensdk.common.util.Logger;
import com.kwai.opensdk.common.util.NetworkUtil;
import com.kwai.opensdk.common.util.ScreenUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ReportSender {
    private Context context;

    /**
     * One named worker thread runs the report tasks in order, so the load, upload and clear or add
     * of one report finish before the next report's task starts.
     */
    private TaskQueue queue = new TaskQueue("com.kwai.opensdk.common.report.queue");
    private String sdkVersion;
    private String deviceId;
    private String appId;
    private String channel;
    private String openStoken;
    private String allinGameId;

    /**
     * Time, network and logged-in state are captured here on the caller's thread, so they describe
     * the moment of the event rather than when the queued task runs; the logged-in flag is true
     * only once a non-empty open stoken was set.
     */
    void report(ReportData data) {
        data.setClientTime(System.currentTimeMillis());
        data.setNetworkIsp(NetworkUtil.getNetworkIsp(context));
        data.setNetworkType(NetworkUtil.getActiveNetworkType(context));
        data.setHasLogged(!TextUtils.isEmpty(openStoken));

        queue.post(new AbstractResult() {
            @Override
            public void execute() {
                // send stored reports together with the new one; keep the new one if sending fails
                List<ReportData> datas = ReportStore.load();
                datas.add(data);
                if (upload(datas)) {
                    ReportStore.clear();
                } else {
                    // Earlier stored rows are still there because clear runs only on success, so
                    // the next successful report uploads them together with this one.
                    ReportStore.add(data);
                }
            }
        });
    }

    void setContext(Context context) {
        this.context = context;
    }

    void setAppId(String appId) {
        this.appId = appId;
    }

    void setChannel(String channel) {
        this.channel = channel;
    }

    void setOpenStoken(String openStoken) {
        this.openStoken = openStoken;
    }

    public void setAllinGameId(String allinGameId) {
        this.allinGameId = allinGameId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    private boolean upload(List<ReportData> reports) {
        // Calls from report always pass at least the new record, so this branch is not reached
        // from there.
        if (reports == null || reports.isEmpty()) {
            return true;
        }
        Map<String, String> params = new HashMap<>();
        params.put("device_id", DeviceIdUtil.getDeviceId(context));
        params.put("app_id", appId);

        params.put("platform", "Android");
        params.put("device_model", DeviceIdUtil.getDeviceModel());
        params.put("channel", channel);
        // The channel picks which installed app's version name is sent, under a different
        // parameter key for each.
        if(channel.equals("sogame_game")) {
            params.put("sogame_app_version", PackageUtil.getVersionName(context, "com.kwai.sogame"));
        }
        else{
            params.put("kwai_app_version", PackageUtil.getVersionName(context, "com.smile.gifmaker"));
        }

        params.put("device_os_version", ScreenUtils.getOsVersion());
        params.put("sdk_version", sdkVersion);
        params.put("app_version", PackageUtil.getVersionName(context));
        if (!TextUtils.isEmpty(openStoken)) {
            params.put("open_stoken", openStoken);
        }
        if (!TextUtils.isEmpty(allinGameId)) {
            params.put("allin_game_id", allinGameId);
        }
        JSONArray array = new JSONArray();
        for (ReportData report : reports) {
            array.put(report.toJson());
            Logger.log("Report ", report.getAction() + "  game_id" + allinGameId);
        }

        // The JSON array is the request body and the map supplies the other parameters. Success
        // needs a non-null reply whose JSON result equals CommonConstant.SUCCESS; a null reply,
        // unparsable JSON, a missing key or any other code counts as failure.
        String ret = HttpUtil.httpPostData("https://open.kuaishou.com/track", params, array.toString(), null);
        if (ret == null) {
            return false;
        }
        try {
            JSONObject obj = new JSONObject(ret);
            int code = obj.getInt("result");
            if (CommonConstant.SUCCESS == code) {
                return true;
            }
        } catch (JSONException e) {
            Logger.e("Report", e.getMessage());
        }
        return false;
    }
}
