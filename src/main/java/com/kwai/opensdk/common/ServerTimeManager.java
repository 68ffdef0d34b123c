/*
 * Pairs a server timestamp with the local clocks. initServerTime binds the first server time seen
 * in the process to the boot-relative clock and the wall clock, and saves it as JSON through
 * LocalStore. initLocalServerTime reads that JSON back into a separate cached copy, so the
 * previous run's pairing is available after a restart. ServerTimeInfo carries the three values and
 * converts them to and from JSON.
 */
package com.kwai.opensdk.common;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.kwai.opensdk.common.util.LocalStore;
import com.kwai.opensdk.common.util.Logger;

import org.json.JSONObject;

/**
 * 服务器时间相关功能：
 * 设置服务器时间的接口： {@link #initServerTime(Context, long)}
 * 在设置服务器时间时候会绑定当前的本地时间戳。
 */
public class ServerTimeManager {
    private static ServerTimeManager instance = new ServerTimeManager();

    private ServerTimeInfo serverTimeInfo; // 此次进程中的服务器时间和本地时间绑定
    private ServerTimeInfo cachedTimeInfo; // 存储上一次运行的服务器时间信息，进程重启后会恢复

    public static ServerTimeManager getInstance() {
        return instance;
    }

    private ServerTimeManager() {
    }

    //进程启动后初始化时间
    public void initLocalServerTime(Context context) {
        // An empty or missing stored value leaves cachedTimeInfo null.
        String cachedServerTimeJson = LocalStore.getServerTime(context);
        if (!TextUtils.isEmpty(cachedServerTimeJson)) {
            cachedTimeInfo = new ServerTimeInfo();
            cachedTimeInfo.parseJson(cachedServerTimeJson);
            Logger.d("LocalServerTimeManager init", cachedTimeInfo.toJson());
        }
    }

    /**
     * 拿到服务器时间后需要调用这里来绑定服务器时间和本地时间
     */
    public void initServerTime(Context context, long serverTime) {
        // Only the first call in a process binds and saves; later server times are ignored until
        // the process restarts.
        if (serverTimeInfo == null) {
            serverTimeInfo = new ServerTimeInfo(serverTime, SystemClock.elapsedRealtime(),
                    System.currentTimeMillis());
            LocalStore.saveServerTime(context, serverTimeInfo.toJson());
            Logger.d("LocalServerTimeManager initServerTime", serverTimeInfo.toJson());
        }

    }

    static class ServerTimeInfo {
        private long serverTime;
        private long elapsedRealtimeNanos;
        private long serverAndLocalTimeInterval;

        /**
         * Stores how far server time is ahead of local wall time: server 10,000 ms and local 9,400
         * ms give 600. initServerTime passes SystemClock.elapsedRealtime() as the second argument.
         */
        public ServerTimeInfo(long serverTime, long elapsedRealtimeNanos, long localTime) {
            super();
            this.serverTime = serverTime;
            this.elapsedRealtimeNanos = elapsedRealtimeNanos;
            this.serverAndLocalTimeInterval = serverTime - localTime;
        }

        public ServerTimeInfo() {
        }

        public void parseJson(String timeJson) {
            if (TextUtils.isEmpty(timeJson)) {
                return;
            }
            try {
                JSONObject json = new JSONObject(timeJson);
                // optLong yields 0 for a missing key, and a malformed string throws, is swallowed
                // and leaves the fields unchanged.
                serverTime = json.optLong("serverTime");
                elapsedRealtimeNanos = json.optLong("elapsedRealtimeNanos");
                serverAndLocalTimeInterval = json.optLong("serverAndLocalTimeInterval");
            } catch (Exception e) {

            }
        }

        public String toJson() {
            try {
                JSONObject json = new JSONObject();
                json.put("serverTime", serverTime);
                json.put("elapsedRealtimeNanos", elapsedRealtimeNanos);
                json.put("serverAndLocalTimeInterval", serverAndLocalTimeInterval);
                return json.toString();
            } catch (Exception e) {

            }
            // Callers get an empty string if building the JSON fails.
            return "";
        }
    }
}
