package com.kwai.opensdk.allin.internal.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.Toast;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.activity.AllInWebViewActivity;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListener;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.auth.utils.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.NetUtil;
import com.kwai.opensdk.allin.internal.utils.PermissionUtil;
import com.kwai.opensdk.allin.internal.utils.ResUtil;
import com.kwai.opensdk.common.globalconfig.JSBridgeProxy;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Js bridge 代理
 */

public class WebViewJsBridgeProxyManager implements JSBridgeProxy {
    private static final String TAG = "WebViewJsBridgeProxyMan";
    /**
     * onActivityResult uses this code to pick out the image picker's result from other activity
     * results.
     */
    public static final int REQUEST_CODE_SELECT_PHOTO = 9001;
    /**
     * Keyed by action name (the Uri authority), holding the latest request Uri that carried a
     * callback; a later request for the same action replaces the entry, and nothing in this class
     * removes entries.
     */
    private Map<String, Uri> jsWithCallBackMap = new HashMap<>();

    public boolean jsParser(final WebView webView, TitleBarListener titleBarListener, Activity activity, String currentLoadUrl, String url) {
        // Requests are ignored unless the page currently shown is on an allowed host, so other
        // pages cannot trigger native actions.
        if (!isValidDomain(currentLoadUrl)) {
            return false;
        }

        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String authority = uri.getAuthority();
        if (TextUtils.isEmpty(scheme) || TextUtils.isEmpty(authority)) {
            return false;
        }

        if (!scheme.equals("jsbridge")) {
            return false;
        }

        boolean handled = true;

        String callback = uri.getQueryParameter("callback");
        // The callback must be stored before the switch, because the handlers read it back from
        // the map by action name.
        if (!TextUtils.isEmpty(callback)) {
            jsWithCallBackMap.put(authority, uri);
        }
        switch (authority) {
            case "upload": {
                // Without storage permission nothing is picked; the request is made only on API
                // 23+, where runtime permissions exist, and the page has to send "upload" again
                // once it is granted.
                if (!PermissionUtil.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        PermissionUtil.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                PermissionUtil.PermissionType.READ_WRITE_EXTERNAL_STORAGE);
                    }
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    activity.startActivityForResult(intent, REQUEST_CODE_SELECT_PHOTO);
                }
                break;
            }
            case "goBack": {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // Reporting unhandled when there is no history lets the caller decide what to
                    // do instead.
                    handled = false;
                }
                break;
            }
            case "finish": {
                activity.finish();
                break;
            }
            case "getGameUid": {
                getGameUserId(webView);
                break;
            }
            case "openNativeWebview": {
                openNativeWebView(activity, uri);
                break;
            }
            case "getDefaultHeaders": {
                getDefaultHeaders(webView);
                break;
            }
            case "setTopRightBtnStyle": {
                String hasNewString = uri.getQueryParameter("hasNew");
                //有小红点？
                boolean hasDot = "1".equals(hasNewString);
                if (titleBarListener != null) {
                    if (hasDot) {
                        //添加小红点
                        titleBarListener.setRightRedDotVisible(true);
                    } else {
                        //去除小红点
                        titleBarListener.setRightRedDotVisible(false);
                    }
                }
                break;
            }
            default: {
                handled = false;
            }

        }
        return handled;
    }


    /**
     * The pick intent comes from the "upload" case of jsParser. A null result intent or no stored
     * "upload" callback makes this throw, and the exception is only logged, so the page gets no
     * reply.
     */
    public void onActivityResult(WebView webView, Activity activity, int requestCode, int resultCode, Intent data) {
        // The picked image's uri goes to the callback the page gave with "upload".
        if (requestCode == REQUEST_CODE_SELECT_PHOTO && resultCode == Activity.RESULT_OK) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("uri", data.getData().toString());
                evaluateJavascript(new WeakReference<>(webView), jsWithCallBackMap.get("upload").getQueryParameter("callback"), jsonObject, null);
            } catch (Exception e) {
                Flog.e(TAG, e.getMessage());
            }
        }
    }

    public void onRequestPermissionsResult(WebView webView, Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // A toast is shown when the storage request was denied or came back with no results; a
        // cancelled request arrives as an empty array.
        if (requestCode == PermissionUtil.PermissionType.READ_WRITE_EXTERNAL_STORAGE.getRequestCode() &&
                (grantResults == null || grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            Toast.makeText(activity, activity.getResources().getString(ResUtil.getString(activity, "allin_no_storage_permission")), Toast.LENGTH_SHORT).show();
        }
        // Every registered lifecycle listener gets the result, whatever the request code or
        // outcome.
        for (ActivityLifeCycleListener lifeCycleListener : GlobalData.getActivityLifeCycleListener()) {
            lifeCycleListener.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }
    }

    private void getGameUserId(WebView webView) {
        WeakReference<WebView> webViewWeakReference = new WeakReference<>(webView);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("game_id", GlobalData.getAccount().getGameId());
            // If no callback was stored for "getGameUid", the lookup gives null and the exception
            // is only logged. The callback receives the logged-in account's game id.
            evaluateJavascript(webViewWeakReference, jsWithCallBackMap.get("getGameUid").getQueryParameter("callback"), jsonObject, null);
        } catch (Exception e) {
            Flog.e(TAG, e.getMessage());
        }
    }

    /**
     * The call text is "javascript:" + method + "(" + JSON + ")", e.g. method "cb" with {"a":1}
     * gives javascript:cb({"a":1}). callback receives the script's result and is only used on API
     * 19+.
     */
    private void evaluateJavascript(final WeakReference<WebView> webViewWeakReference, final String javaScriptMethod,
                                    final JSONObject params, final ValueCallback<String> callback) {
        // Checked here and again inside the runnable, because the WebView can be collected between
        // posting and running on the UI thread.
        if (webViewWeakReference == null || webViewWeakReference.get() == null) {
            return;
        }
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                if (webViewWeakReference == null || webViewWeakReference.get() == null) {
                    return;
                }
                // evaluateJavascript exists from API 19; older WebViews run the script by loading
                // it as a javascript: url.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webViewWeakReference.get().evaluateJavascript("javascript:" + javaScriptMethod
                            + "(" + params.toString() + ")", callback);
                } else {
                    webViewWeakReference.get().loadUrl("javascript:" + javaScriptMethod
                            + "(" + params.toString() + ");");
                }
            }
        });
    }

    public void onDestory(String currentLoadUrl) {

    }

    public void syncCookie(String url) {
        syncCookie(url, false);
    }

    /**
     * Does nothing for urls outside the allowed hosts. With clear set, all existing cookies are
     * dropped before the account cookies are written.
     */
    public void syncCookie(String url, boolean clear) {
        if (!isValidDomain(url)) {
            return;
        }
        try {
            Flog.d("syncCookie", url);
            // The legacy CookieSyncManager needs an instance before getInstance().sync() below can
            // be called.
            CookieSyncManager.createInstance(GlobalData.getContext());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            if (clear) {
                cookieManager.removeSessionCookie();
                cookieManager.removeAllCookie();
            }
            cookieManager.setCookie(url, "game_id=" + GlobalData.getAccount().getGameId());
            cookieManager.setCookie(url, "game_token=" + GlobalData.getAccount().getGameToken());
            cookieManager.setCookie(url, "app_id=" + DataUtil.getAppId());

            // isValidDomain has already required a non-empty host, so endsWith here cannot meet a
            // null.
            String domain = Uri.parse(url).getHost();
            // The same cookies also go to a parent domain, so sibling subdomains share them; the
            // default parent changes only when the host ends with the other allowed suffix.
            String cookieDomain = ".gifshow.com";
            if (domain.endsWith(".kuaishou.com")) {
                cookieDomain = ".kuaishou.com";
            }
            cookieManager.setCookie(cookieDomain, "game_id=" + GlobalData.getAccount().getGameId());
            cookieManager.setCookie(cookieDomain, "game_token=" + GlobalData.getAccount().getGameToken());
            cookieManager.setCookie(cookieDomain, "app_id=" + DataUtil.getAppId());

            // Flushes the cookies to storage so later WebView loads send them.
            CookieSyncManager.getInstance().sync();
        } catch (Exception e) {
            Flog.e("syncCookie", e.toString());
        }
    }

    /**
     * A host passes only if it ends with one of two suffixes that include the leading dot, so a
     * bare suffix host without a subdomain is rejected.
     */
    private boolean isValidDomain(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        if (TextUtils.isEmpty(host) || !(host.endsWith(".kuaishou.com") || host.endsWith(".gifshow.com"))) {
            return false;
        }
        return true;
    }

    /**
     * Opens the "url" query parameter in a new in-app WebView screen with a title bar and without
     * cookie injection. A missing url does nothing, though jsParser still reports the request as
     * handled.
     */
    private void openNativeWebView(Activity activity, Uri uri) {
        String url = uri.getQueryParameter("url");
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(activity, AllInWebViewActivity.class);
        intent.putExtra("extra_need_show_title", true);
        intent.putExtra("extra_url", url);
        intent.putExtra("extra_cookie", false);
        activity.startActivity(intent);
    }

    private void getDefaultHeaders(WebView webView) {
        WeakReference<WebView> webViewWeakReference = new WeakReference<>(webView);
        JSONObject jsonObject = new JSONObject();
        try {
            // Each header becomes one string field of the object passed to the page's callback.
            Map<String, String> headers = NetUtil.getDefaultHeaders();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
            evaluateJavascript(webViewWeakReference, jsWithCallBackMap.get("getDefaultHeaders").getQueryParameter("callback"), jsonObject, null);
        } catch (Exception e) {
            Flog.e(TAG, e.getMessage());
        }

    }

    /**
     * The page's goBackFlag() decides the behaviour. If it returns flag true and the WebView is
     * not at the first history entry, the activity either closes or jumps back to the root page;
     * otherwise it steps back one page or closes when there is no history.
     */
    public void onBackPressed(final WebView webView, final Activity activity) {
        final Runnable goBackRunnable = new Runnable() {
            @Override
            public void run() {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    activity.finish();
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript("javascript:goBackFlag()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    boolean isFinish = false;
                    if (!TextUtils.isEmpty(value) && !value.equals("null")) {
                        try {
                            //处理带\的json
                            value = value.substring(1, value.length() - 1).replace("\\", "");
                            JSONObject jsonObject = new JSONObject(value);
                            isFinish = jsonObject.optBoolean("flag");
                        } catch (Exception e) {
                            Flog.e(TAG, e.getMessage());
                        }
                    }

                    WebBackForwardList webBackForwardList = webView.copyBackForwardList();
                    //flag (通知native直接关闭)
                    if (isFinish && null != webBackForwardList && webBackForwardList.getSize() > 0 && webBackForwardList.getCurrentIndex() != 0) {
                        Uri firstUrl = Uri.parse(webBackForwardList.getItemAtIndex(0).getUrl());
                        Uri currentUrl = Uri.parse(webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex()).getUrl());
                        //和根页面的url判断，如果一致，则关闭
                        if (firstUrl.getScheme().equals(currentUrl.getScheme())
                                && firstUrl.getAuthority().equals(currentUrl.getAuthority())
                                && firstUrl.getPath().equals(currentUrl.getPath())) {
                            activity.finish();
                        } else {
                            // Moving by the negative of the current index lands on entry 0, e.g.
                            // at index 3 it moves back 3 steps to the root page.
                            webView.goBackOrForward(-webBackForwardList.getCurrentIndex());
                        }
                    } else {
                        goBackRunnable.run();
                    }
                }
            });
        } else {
            goBackRunnable.run();
        }
    }

    /**
     * Asks the page's setTopRightBtn() for {"text","clickName"} and applies them to the title bar;
     * below API 19 nothing is applied.
     */
    public void onPageLoaded(final WebView webView, final TitleBarListener titleBarListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript("javascript:setTopRightBtn()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    // These stay empty when the page returns nothing or bad JSON, so the button is
                    // still updated, with empty text.
                    String buttonText = "";
                    String clickName = "";
                    if (!TextUtils.isEmpty(value) && !value.equals("null")) {
                        try {
                            //处理带\的json
                            value = value.substring(1, value.length() - 1).replace("\\", "");
                            JSONObject jsonObject = new JSONObject(value);
                            buttonText = jsonObject.optString("text");
                            clickName = jsonObject.optString("clickName");
                        } catch (Exception e) {
                            Flog.e(TAG, e.getMessage());
                        }
                    }
                    setTopRightBtn(webView, titleBarListener, buttonText, clickName);

                }
            });
        }
    }

    /**
     * On click, the page function named by clickName is called with an empty object, e.g. "share"
     * runs javascript:share({}). A weak reference keeps the listener from holding the WebView
     * alive.
     */
    private void setTopRightBtn(WebView webView, TitleBarListener titleBarListener, final String buttonText, final String clickName) {
        final WeakReference<WebView> webViewWeakReference = new WeakReference<>(webView);
        if (titleBarListener != null) {
            titleBarListener.setRightBtnText(buttonText, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    evaluateJavascript(webViewWeakReference, clickName, new JSONObject(), null);
                }
            });
        }
    }

}
