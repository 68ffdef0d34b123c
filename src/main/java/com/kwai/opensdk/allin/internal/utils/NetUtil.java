/*
 * Sends HTTP requests over HttpURLConnection along two separate paths. The callback path
 * (requestGet, requestPost, requestForm into requestImpl) moves itself off the main thread, adds
 * device headers, follows a 301 by recursion, and reports through CallBack. The blocking path
 * (get, postData, postFrom, postFormJSON into request) sends only the caller's headers and returns
 * the body only on a 200. In its finally block it derives a result code for the logger wrapper
 * and, when enabled, for a background monitor report that is posted back through postData.
 * buildUrl, buildForm and buildJson turn string maps into query strings, form bodies and JSON
 * bodies, and the getDefault helpers build header maps that callers can pass in.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.auth.utils.ThreadUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 网络请求工具类
 */
public final class NetUtil {

    private static final String TAG = "NetUtil";
    private static final AtomicLong mCallId = new AtomicLong(System.currentTimeMillis());

    private static final String GET = "GET";
    private static final String POST = "POST";

    /**
     * Receives requestImpl outcomes: usually onResult or onError, then onFinish, all on the thread
     * that ran the request, which is an AsyncTask worker when the caller started on the main
     * thread.
     */
    public interface CallBack {
        void onResult(String result);

        void onError(String message);

        void onFinish();
    }

    /**
     * buildUrl URL-encodes the query values into the url; keys are appended as given.
     */
    public static String requestGet(String url, Map<String, String> params, CallBack callBack) {
        return requestImpl(GET, buildUrl(url, params), false, null, null, callBack);
    }

    /**
     * The string is sent unchanged as a JSON body.
     */
    public static String requestPost(String url, String params, CallBack callBack) {
        return requestImpl(POST, url, false, null, params, callBack);
    }

    /**
     * A null or empty map gives buildJson's null body, which is sent empty.
     */
    public static String requestPost(String url, Map<String, String> params, CallBack callBack) {
        return requestImpl(POST, url, false, null, buildJson(params), callBack);
    }

    /**
     * buildForm URL-encodes the map; a null map gives a null body, which is sent empty.
     */
    public static String requestForm(String url, Map<String, String> params, CallBack callBack) {
        return requestImpl(POST, url, true, null, buildForm(params), callBack);
    }

    /**
     * Returns the body on 200, "" for an empty url or a redirect to the same url, and null on
     * other statuses or exceptions.
     */
    private static String requestImpl(final String method, final String url, final boolean isForm, final Map<String, String> headers, final String params, final CallBack callBack) {

        // On the main thread the whole call reruns on AsyncTask's executor and the caller gets
        // this fixed message instead of a body, so such callers must read the outcome from the
        // callback.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    requestImpl(method, url, isForm, headers, params, callBack);
                }
            });
            return "Network requests are not allowed by the main thread";
        }

        // This return comes before the try, so onFinish is called here rather than by the finally
        // block.
        if (TextUtils.isEmpty(url)) {
            if (callBack != null) {
                callBack.onResult("");
                callBack.onFinish();
            }
            return "";
        }

        // When a nested requestImpl call for the redirect target will fire onFinish itself, this
        // flag tells the finally block to skip it, so a chain of 301s finishes once.
        boolean isMoved = false;
        HttpURLConnection conn = null;
        InputStream is = null;
        ByteArrayOutputStream stream = null;
        try {
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            // Reads time out after 5 seconds and connects after 10, far shorter than the
            // 300-second limits in request.
            conn.setReadTimeout(5 * 1000);
            conn.setConnectTimeout(10 * 1000);
            conn.setRequestMethod(method);
            // Default headers are set first, so an entry in headers with the same name replaces
            // them through setRequestProperty.
            addDefaultHeaders(conn);
            if (headers != null && headers.size() > 0) {
                Iterator<String> keys = headers.keySet().iterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    conn.setRequestProperty(key, headers.get(key));
                }
            }
            if (Flog.debug()) {
                Flog.d("SERVER", "method:" + method + " url:" + u.toString() + "\n params:" + params);
            }
            if (POST.equals(method)) {
                if (!isForm) {
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                } else {
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                }

                // setDoOutput must come before getOutputStream; the body is written and closed
                // before getResponseCode sends the request.
                conn.setDoOutput(true);

                OutputStream output = conn.getOutputStream();
                // A null body, as buildForm gives for a null map, is sent empty.
                if (params != null) {
                    output.write(params.getBytes());
                }
                output.flush();
                output.close();
            }
            int statusCode = conn.getResponseCode();
            // A 301 that reaches this code is followed by hand: requestImpl is called again with
            // the Location url and the same arguments, and its return value becomes this call's.
            if (statusCode == HttpURLConnection.HTTP_MOVED_PERM) {
                isMoved = true;
                String urlNew = conn.getHeaderField("Location");
                if (urlNew.equals(url)) {
                    Log.e("requestImpl", "重定向问题：url和重定向url相同");
                    if (callBack != null) {
                        callBack.onResult("");
                    }
                    // Redirect to the same url: stop here instead of recursing forever
                    isMoved = false;
                    return "";
                }
                // The finally block still runs after this return and disconnects this connection,
                // but skips onFinish because isMoved is true.
                return requestImpl(method, urlNew, isForm, headers, params, callBack);
            } else if (statusCode == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                // The body is buffered in 4096-byte chunks, and toString decodes it with the
                // platform default charset.
                stream = new ByteArrayOutputStream();
                int count = 0;
                byte[] buff = new byte[4096];
                while ((count = is.read(buff)) != -1) {
                    stream.write(buff, 0, count);
                }
                String res = stream.toString();
                if (Flog.debug()) {
                    Flog.d("SERVER", "RESULT:" + res);
                }
                if (callBack != null) {
                    callBack.onResult(res);
                }
                return res;

            } else {
                // For a 404 on a GET this builds a message like "404 GET Not Found " with a
                // trailing space; the method then falls through to return null.
                String message = statusCode
                        + " "
                        + conn.getRequestMethod()
                        + " "
                        + conn.getResponseMessage()
                        + " ";
                Flog.w(TAG, message);
                if (callBack != null) {
                    callBack.onError(message);
                }
            }
        } catch (MalformedURLException e) {
            // Each failure passes its exception message to onError and logs the exception; the
            // method then returns null after finally.
            if (callBack != null) {
                callBack.onError(e.getMessage());
            }
            Flog.logException(e);
        } catch (IOException e) {
            if (callBack != null) {
                callBack.onError(e.getMessage());
            }
            Flog.logException(e);
        } catch (Exception e) {
            if (callBack != null) {
                callBack.onError(e.getMessage());
            }
            Flog.logException(e);
        } finally {
            // Runs on every exit, including the returns inside try, so the streams close and the
            // connection disconnects after the body is read.
            close(is);
            close(stream);
            if (conn != null) {
                conn.disconnect();
            }
            // The same-url redirect resets isMoved first, so that path ends with onResult("") and
            // then onFinish here.
            if (!isMoved && callBack != null) {
                callBack.onFinish();
            }
        }

        return null;
    }

    /**
     * Sets device and app headers on each requestImpl connection. getDefaultHeaders builds a
     * similar map but URL-encodes the device model, adds more keys, and names the version code key
     * app-version-code instead of app_version_code.
     */
    private static void addDefaultHeaders(HttpURLConnection conn) {
        conn.setRequestProperty("device-id", DataUtil.getDeviceId());
        conn.setRequestProperty("os", "android");
        conn.setRequestProperty("os-version", DataUtil.getSystemVersion());
        conn.setRequestProperty("device-model", DataUtil.getDeviceModel());
        conn.setRequestProperty("network-type", NetworkUtil.getNetWorkType(GlobalData.getContext()));
        conn.setRequestProperty("sdk-version", DataUtil.getSDKVersion());
        conn.setRequestProperty("app-version", DataUtil.getPackageVersion()[0]);
        conn.setRequestProperty("app_version_code", DataUtil.getPackageVersion()[1]);
        conn.setRequestProperty("package", DataUtil.getPackageName());
    }

    /**
     * Closes quietly, so cleanup in finally cannot throw before the connection is disconnected.
     */
    private static void close(Closeable close) {
        try {
            if (close != null) {
                close.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Blocks the calling thread; unlike requestImpl there is no main-thread check here.
     */
    public static String get(String url, Map<String, String> query,
                             Map<String, String> headers) {
        return request(url, query, null, true, false, headers);
    }

    /**
     * query goes into the url, and jsonObject is sent unchanged as the JSON body.
     */
    public static String postData(String url, Map<String, String> query, String jsonObject,
                                  Map<String, String> headers) {
        return request(url, query, jsonObject, false, false, headers);
    }

    /**
     * Form body with no query; a null form gives a null body, which is sent empty.
     */
    public static String postFrom(String url, Map<String, String> form,
                                  Map<String, String> headers) {
        return request(url, null, buildForm(form), false, true, headers);
    }

    /**
     * The form is serialized to a JSON object, not URL-encoded, and sent with the JSON content
     * type.
     */
    public static String postFormJSON(String url, Map<String, String> form,
                                      Map<String, String> headers) {
        return request(url, null, buildJson(form), false, false, headers);
    }

    private static String request(String url, Map<String, String> query, String json,
                                  boolean get, boolean isForm, Map<String, String> headers) {

        // The wall-clock start is passed on as the monitor timestamp, while startNanos measures
        // the elapsed cost, which clock changes cannot skew.
        long start = System.currentTimeMillis();
        HttpURLConnection connection = null;
        BufferedReader in = null;
        // result stays "" unless a 200 body was read, so the finally block parses JSON only in
        // that case.
        String result = "";
        // resultCode stays 0 when no status line was read, and the timeout check in finally relies
        // on that.
        int resultCode = 0;
        boolean isTimeOut = false;
        long startNanos = System.nanoTime();
        try {
            URL requestUrl = new URL(buildUrl(url, query));
            connection = (HttpURLConnection) requestUrl.openConnection();
            // 300000 ms is five minutes for both the read and the connect timeout.
            connection.setReadTimeout(300000);
            connection.setConnectTimeout(300000);
            // Only the caller's headers are sent; unlike requestImpl, no defaults are added here.
            if (headers != null && headers.size() > 0) {
                Iterator<String> it = headers.keySet().iterator();
                while (it.hasNext()) {
                    String k = it.next();
                    final String header = headers.get(k);
                    connection.setRequestProperty(k, header);
                }
            }
            if (!get) {
                if (!isForm) {
                    connection.setRequestProperty("Content-Type",
                            "application/json; charset=utf-8");
                } else {
                    connection.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded; charset=utf-8");
                }
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                // A null body, for example from postFormJSON with an empty form, is sent empty.
                if (json != null) {
                    os.write(json.getBytes());
                }
                os.flush();
                os.close();
            } else {
                connection.setRequestMethod("GET");
            }


            resultCode = connection.getResponseCode();
            // A non-200 returns null, and the finally block still reports the raw status code to
            // monitoring.
            if (resultCode != 200) {
                return null;
            }
            InputStream content = connection.getInputStream();
            in = new BufferedReader(new InputStreamReader(content));
            // readLine drops line terminators, so a body split over several lines comes back
            // joined with no newlines.
            StringBuffer sbResult = new StringBuffer();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                sbResult.append(inputLine);
            }
            result = sbResult.toString();
            // The return value is fixed here; the later changes to resultCode in finally affect
            // only monitoring.
            return result;
        } catch (SocketTimeoutException e) {
            isTimeOut = true;
            Flog.e(TAG, e.getMessage());
        } catch (MalformedURLException e) {
            Flog.e(TAG, e.getMessage());
        } catch (IOException e) {
            Flog.e(TAG, e.getMessage());
        } catch (Exception e) {
            Flog.e(TAG, e.getMessage());
        } catch (Throwable e) {
            Flog.e(TAG, e.getMessage());
        } finally {
            try {
                final long timeCost = TimeUnit.NANOSECONDS
                        .toMillis(System.nanoTime() - startNanos);
                String realUrl = URLEncoder.encode(url, "UTF-8");
                // A 200 body can replace the reported code. {"result":0} reports 0, and a
                // non-numeric result gives 200 through optInt. {"code":"SUCCESS"} or {"code":"1"}
                // reports 1, while {"code":"500"} keeps 200. A body that is not a JSON object logs
                // the JSONException and keeps 200.
                if (resultCode == 200 && !TextUtils.isEmpty(result)) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        if (!obj.isNull("result")) {
                            resultCode = obj.optInt("result", 200);
                        } else if (!obj.isNull("code")) {
                            String code = obj.optString("code", "200");
                            if ("SUCCESS".equals(code) || "1".equals(code)) {
                                resultCode = 1;
                            }
                        }
                    } catch (JSONException e) {
                        Flog.e(TAG, e.getMessage() + "");
                    }
                }
                // A timeout before any status was read is reported as 999.
                if (isTimeOut && resultCode == 0) {
                    resultCode = 999;
                }
                if (GlobalData.getLoggerWrapper() != null) {
                    try {
                        GlobalData.getLoggerWrapper().onMonitor(realUrl, resultCode,
                                start, timeCost);
                    } catch (Throwable e) {
                        Flog.e(TAG, e.getMessage() + "");
                    }
                }
                // The report is built and posted on another thread, so this request's return is
                // not delayed by it.
                if (Constant.sNeedRealTimeUploadMonitor) {
                    reportHttpCost(realUrl, start, timeCost, resultCode);
                }
            } catch (Exception e) {
                Flog.e(TAG, e.getMessage() + "");
            }
            // The reader and the connection are released whether the call succeeded or not.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Flog.e(TAG, e.getMessage());
                }
            }
            if (connection != null) {
                connection.disconnect();
            }

        }
        return null;
    }

    public static String buildUrl(String url, Map<String, String> query) {
        if (query == null) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        if (url.contains("?")) {
            sb.append("&");
        } else {
            sb.append("?");
        }
        Iterator<String> it = query.keySet().iterator();
        while (it.hasNext()) {
            final String k = it.next();
            final String value = query.get(k);
            if (value == null) {
                continue;
            }
            sb.append(k);
            sb.append("=");
            try {
                sb.append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Flog.e(TAG, e.getMessage());
            }
            sb.append("&");
        }
        // Removes the last '&', or, when no value was appended, the '?' or '&' separator itself,
        // so an empty or all-null map returns url unchanged.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * A null map gives null, and an empty or all-null map gives "". For example {a:"1", b:"x&y"}
     * gives "a=1&b=x%26y", with pairs in the map's iteration order.
     */
    private static String buildForm(Map<String, String> form) {
        if (form == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        Iterator<String> it = form.keySet().iterator();
        while (it.hasNext()) {
            final String k = it.next();
            final String value = form.get(k);
            if (value == null) {
                continue;
            }
            sb.append(k);
            sb.append("=");
            try {
                sb.append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Flog.e(TAG, e.getMessage());
            }
            sb.append("&");
        }
        // The guard keeps an empty builder from failing on deleteCharAt(-1).
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * A null or empty map gives null, and entries with null values are skipped, so a map of only
     * null values gives "{}". Any exception while filling stops the loop silently, and the entries
     * added so far are serialized.
     */
    private static String buildJson(Map<String, String> form) {
        if (form == null || form.size() == 0) {
            return null;
        }
        JSONObject object = new JSONObject();
        try {
            Iterator<String> it = form.keySet().iterator();
            while (it.hasNext()) {
                final String k = it.next();
                final String value = form.get(k);
                if (value == null) {
                    continue;
                }
                object.put(k, form.get(k));
            }
        } catch (Exception e) {
        }
        return object.toString();
    }

    /**
     * Starts from a fresh getDefaultHeaders map and overlays params, so a param with a default's
     * name replaces it; null values become "".
     */
    public static Map<String, String> getDefaultRequestBuild(Map<String, String> params) {
        Map<String, String> headers = getDefaultHeaders();
        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                headers.put(entry.getKey(), entry.getValue() == null ? ""
                        : entry.getValue());
            }
        }
        return headers;
    }

    /**
     * Packs headers, plus game_token and game_id when the account has a game id and the caller has
     * not set them, into one Cookie value such as "a=1;game_id=7" on a fresh default header map. A
     * non-null headers map passed in is changed in place. With no game id and a null or empty map,
     * no Cookie is added.
     */
    public static Map<String, String> getCookieWithDefaultHeaders(Map<String, String> headers) {
        Map<String, String> defaultHeaders = getDefaultHeaders();
        if (headers == null) {
            headers = new HashMap<>();
        }
        if (!TextUtils.isEmpty(GlobalData.getAccount()
                .getGameId())) {
            if (headers == null || null == headers.get("game_token")) {
                headers.put("game_token", GlobalData.getAccount().getGameToken());
            }
            if (headers == null || null == headers.get("game_id")) {
                headers.put("game_id", GlobalData.getAccount().getGameId());
            }
        }
        if (headers != null && headers.size() > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                stringBuilder.append(entry.getKey()).append("=")
                        .append(entry.getValue()).append(";");
            }
            // Drops the trailing ';' left by the loop.
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            defaultHeaders.put("Cookie", stringBuilder.toString());
        }
        return defaultHeaders;
    }

    /**
     * Returns a new map on each call, so callers may change it. kanas-device-id and gid appear
     * only when non-empty, and distribution-channels is always present and empty.
     */
    public static Map<String, String> getDefaultHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("device-id", DataUtil.getDeviceId());
        if (!TextUtils.isEmpty(DataUtil.getKanasId())) {
            headers.put("kanas-device-id", DataUtil.getKanasId());
        }
        headers.put("os", "android");
        headers.put("os-version", DataUtil.getSystemVersion());
        // The one-argument URLEncoder.encode uses the platform default charset.
        headers.put("device-model", URLEncoder.encode(DataUtil.getDeviceModel()));
        headers.put("network-type", NetworkUtil.getNetWorkType(GlobalData.getContext()));
        headers.put("sdk-version", DataUtil.getSDKVersion());
        headers.put("app-version", DataUtil.getPackageVersion()[0]);
        headers.put("app-version-code", DataUtil.getPackageVersion()[1]);
        headers.put("package", DataUtil.getPackageName());
        headers.put("channel", DataUtil.getChannel());
        headers.put("user-agent", "game-cloud-sdk");
        if (!TextUtils.isEmpty(DataUtil.getGlobalId())) {
            headers.put("gid", DataUtil.getGlobalId());
        }
        headers.put("cp", "msdk");
        headers.put("distribution-channels", "");
        return headers;
    }

    /**
     * Builds one entry {model, deviceId, clientType, monitorInfos:[{...}]} and posts it with
     * postData on a ThreadUtil thread; resultCode is sent as a string, so 999 becomes "999".
     */
    private static void reportHttpCost(final String url, final long timestamp, final long cost,
                                       final int resultCode) {
        //monitor地址忽略
        if (url.endsWith("monitor")) {
            return;
        }
        // The account, network and device values are read when the runnable runs, not when the
        // request finished.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                JSONArray logData = new JSONArray();
                JSONObject base = new JSONObject();
                JSONObject monitorInfo = new JSONObject();
                try {
                    base.put("model", DataUtil.getDeviceModel());
                    base.put("deviceId", DataUtil.getDeviceId());
                    base.put("clientType", "Android");

                    monitorInfo.put("apnType", NetworkUtil.getNetType(GlobalData.getContext()));
                    monitorInfo.put("appVersion", DataUtil.getAppVersionName());
                    monitorInfo.put("kwaiGameSDKVersion", DataUtil.getSDKVersion());
                    monitorInfo.put("gameAppId", DataUtil.getAppId());
                    monitorInfo.put("uid", GlobalData.getAccount().getGameId());
                    monitorInfo.put("systemVersion", DataUtil.getSystemVersion());
                    monitorInfo.put("packageChannel", DataUtil.getChannel());
                    monitorInfo.put("clientTimestamp", timestamp);
                    monitorInfo.put("cmd", url);
                    monitorInfo.put("errorCode", String.valueOf(resultCode));
                    monitorInfo.put("cost", cost);

                    logData.put(monitorInfo);
                    base.put("monitorInfos", logData);
                    // postData returns null on a non-200 or a failure, and that result is only
                    // logged.
                    String postMonitor = NetUtil
                            .postData(Constant.getMonitorUrl(), null, base.toString(), null);
                    Log.d("monitor", "report:" + postMonitor);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Puts a string value, printing any JSONException instead of throwing it.
     */
    private static void putJson(JSONObject json, String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
