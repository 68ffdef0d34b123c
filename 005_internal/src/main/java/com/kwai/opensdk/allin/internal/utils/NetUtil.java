package com.kwai.opensdk.allin.internal.utils;

import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetUtil {
    private static final String GET = "GET";
    private static final String POST = "POST";
    private static final String TAG = "HttpUtil";

    /**
     * Callers get onResult or onError, then one onFinish per request. A followed 301 moves that
     * onFinish to the redirected call.
     */
    public interface CallBack {
        void onResult(String result);

        void onError(String message);

        void onFinish();
    }

    public static String requestGet(String url, Map<String, String> params, CallBack callBack) {
        return requestImpl(GET, buildUrl(url, params), false, null, null, callBack);
    }

    /**
     * With no callback, a call from a worker thread gets the body only as the return value. From
     * the main thread it gets only the fixed notice.
     */
    public static String postData(String url, Map<String, String> params, String data, Map<String, String> header) {
        return requestImpl(POST, buildUrl(url, params), false, header, data, null);
    }

    public static String requestPost(String url, String params, CallBack callBack) {
        return requestImpl(POST, url, false, null, params, callBack);
    }

    /**
     * A null or empty map sends an empty body, because buildJson yields "" rather than "{}".
     */
    public static String requestPost(String url, Map<String, String> params, CallBack callBack) {
        return requestImpl(POST, url, false, null, buildJson(params), callBack);
    }

    public static String requestForm(String url, Map<String, String> params, CallBack callBack) {
        return requestImpl(POST, url, true, null, buildFrom(params), callBack);
    }

    /**
     * Returns the body on 200, "" for a redirect to the same url, and null on other statuses or
     * exceptions.
     */
    private static String requestImpl(final String method, final String url, final boolean isFrom, final Map<String, String> headers, final String params, final CallBack callBack) {

        // Blocking I/O may not run on the main thread. The call is re-run on AsyncTask's shared
        // executor, and the caller gets this notice instead of the response, which then arrives
        // only through callBack.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    requestImpl(method, url, isFrom, headers, params, callBack);
                }
            });
            return "Network requests are not allowed by the main thread";
        }

        if (TextUtils.isEmpty(url)) {
            if (callBack != null) {
                callBack.onResult("");
            }
        }

        // Set before following a 301 so that this frame's finally skips onFinish. The redirected
        // call fires it instead, keeping one onFinish per request.
        boolean isMoved = false;
        HttpURLConnection conn = null;
        InputStream is = null;
        ByteArrayOutputStream stream = null;
        try {
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            // Reads time out after 5000 ms and connects after 10000 ms; either ends in an
            // IOException and onError.
            conn.setReadTimeout(5 * 1000);
            conn.setConnectTimeout(10 * 1000);
            conn.setRequestMethod(method);
            addDefaultHeaders(conn);
            // These are applied after the defaults, so a caller header with the same name replaces
            // the default value.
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
            // Content-Type is set after the caller headers, so it overrides any Content-Type they
            // passed.
            if (POST.equals(method)) {
                if (!isFrom) {
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                } else {
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                }

                conn.setDoOutput(true);

                OutputStream output = conn.getOutputStream();
                output.write(params.getBytes());
                output.flush();
                output.close();
            }
            int statusCode = conn.getResponseCode();
            // HttpURLConnection already follows same-protocol redirects itself, so a 301 seen here
            // is typically one it declined, such as a switch between http and https. Other 3xx
            // codes fall to the error branch.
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
                // Method, headers, body and callback carry over unchanged to the new location, and
                // its result becomes this call's result.
                return requestImpl(method, urlNew, isFrom, headers, params, callBack);
            } else if (statusCode == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                stream = new ByteArrayOutputStream();
                int ch = 0;
                byte[] buff = new byte[4096];
                while ((ch = is.read(buff)) != -1) {
                    stream.write(buff, 0, ch);
                }
                // Decoded with the platform default charset, which is UTF-8 on Android.
                String res = stream.toString();
                if (Flog.debug()) {
                    Flog.d("SERVER", "RESULT:" + res);
                }
                if (callBack != null) {
                    callBack.onResult(res);
                }
                return res;

            } else {
                // Example: "404 GET Not Found ", including the trailing space.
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
            close(is);
            close(stream);
            if (conn != null) {
                conn.disconnect();
            }
            if (!isMoved && callBack != null) {
                callBack.onFinish();
            }
        }

        return null;
    }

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

    private static void close(Closeable close) {
        try {
            if (close != null) {
                close.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String buildUrl(String url, Map<String, String> params) {
        if (params == null) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        if (url.contains("?")) {
            sb.append("&");
        } else {
            sb.append("?");
        }
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            if (entry.getValue() == null) {
                continue;
            }
            sb.append(entry.getKey()).append("=");
            try {
                sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Flog.e("NetUtil", e.getMessage());
            }
            sb.append("&");
        }
        // Drops the trailing "&". With no non-null values it drops the "?" or "&" just added,
        // leaving url as given.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * A null map yields null and an empty map yields "". {a="x", b="y&z"} gives "a=x&b=y%26z", in
     * the map's iteration order.
     */
    public static String buildFrom(Map<String, String> params) {
        if (params == null) {
            return null;
        }
        StringBuilder urlBuilder = new StringBuilder();
        boolean isFirst = true;
        // Debug-only copy holding raw values; its leading "&" is removed before logging.
        StringBuilder logTextBuider = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            if (entry.getValue() == null) {
                continue;
            }
            if (Flog.debug()) {
                logTextBuider.append("&")
                        .append(entry.getKey())
                        .append("=")
                        .append(entry.getValue());
            }
            urlBuilder.append(isFirst ? "" : "&").append(entry.getKey()).append("=");
            isFirst = false;
            try {
                urlBuilder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Flog.e("NetUtil", e.getMessage());
            }
        }
        if (Flog.debug()) {
            Flog.d(TAG, "request:" + logTextBuider.toString().replaceFirst("&", ""));
        }
        return urlBuilder.toString();
    }

    /**
     * Values are stored as JSON strings, and null values are left out.
     */
    public static String buildJson(Map<String, String> params) {
        if (params != null && params.size() > 0) {
            JSONObject json = new JSONObject();
            for (String key : params.keySet()) {
                if (params.get(key) == null) {
                    continue;
                }
                putJson(json, key, params.get(key));
            }
            return json.toString();
        }
        return "";
    }

    private static void putJson(JSONObject json, String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
