package com.kwai.opensdk.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.bind.KwaiBindActivity;
import com.kwai.opensdk.common.util.ResourceUtil;
import com.kwai.opensdk.login.KwaiLoginActivity;
import com.kwai.opensdk.login.LoginResult;

import java.util.HashMap;
import java.util.Map;

/**
 * 本地 WebView
 */
public class KwaiWebViewActivity extends Activity {

    private static final String TAG = "KwaiWebViewActivity";
    /**
     * 请求地址
     */
    public static final String EXTRA_URL = "extra_url";
    /**
     * 标题
     */
    public static final String EXTRA_TITLE = "extra_title";
    /**
     * 请求码
     */
    public static final String EXTRA_REQUEST_CODE = "extra_request_code";
    /**
     * 是否需要加载title
     */
    public static final String EXTRA_NEED_SHOW_TITLE = "extra_need_show_title";

    /**
     * 加载Url的方式，为get或post
     */
    public static final String EXTRA_LOAD_URL_METHOD = "extra_load_url_method";

    /**
     * post方式需要的附加参数
     */
    public static final String EXTRA_POST_PARAM = "extra_post_param";
    /**
     * 加载Url的方式，为GET
     */
    public static final int METHOD_LOAD_URL = 0;

    /**
     * 加载Url的方式，为POST
     */
    public static final int METHOD_POST_URL = 1;

    /**
     * h5登录的requestCode
     */
    public static final int REQUEST_CODE_LOGIN = 1000;
    /**
     * 微信支付的requestCode
     */
    public static final int REQUEST_CODE_WX_PAY = 1001;

    /**
     * 支付宝支付的requestCode
     */
    public static final int REQUEST_CODE_ALI_PAY = 1002;

    /**
     * 用户中心的requestCode
     */
    public static final int REQUEST_CODE_USER_CENTER = 1003;

    //view
    private WebView webView;
    private ImageView backIv;
    private TextView titleTv;
    private RelativeLayout titleBar;


    private String url;
    private String title;
    private int requestCode;
    private boolean needShowTitle;
    /**
     * Only 0 (GET) and 1 (POST) load anything; any other value leaves the page blank.
     */
    private int method = METHOD_LOAD_URL;
    /**
     * processIntent overwrites this with the extra, which is null when absent. The resulting
     * exception in the POST branch is caught and only logged.
     */
    private String postExtraParam = "";
    private Map<String, String> head = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(this, "activity_kwai_webview"));

        processIntent(getIntent());
        // Nothing to show without a URL, so the screen closes with RESULT_CANCELED.
        if (TextUtils.isEmpty(url)) {
            closeAct(false);
            return;
        }
        initView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent rebuilds the page completely, with cookies cleared again.
        processIntent(intent);
        if (TextUtils.isEmpty(url)) {
            closeAct(false);
            return;
        }
        initView();
    }

    private void initView() {
        webView = (WebView) ResourceUtil.findViewByName(this, "webview");
        backIv = (ImageView) ResourceUtil.findViewByName(this, "back_iv");
        titleTv = (TextView) ResourceUtil.findViewByName(this, "title_tv");
        titleBar = (RelativeLayout) ResourceUtil.findViewByName(this, "title_bar");
        if (!TextUtils.isEmpty(title)) {
            titleTv.setText(title);
        }
        if (needShowTitle) {
            titleBar.setVisibility(View.VISIBLE);
        } else {
            titleBar.setVisibility(View.GONE);
        }

        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAct(false);
            }
        });
        // Cookies are wiped before every load, so each page starts without a session.
        removeAllCookie();
        initWebView();

        // Pay pages get a Referer header. head is kept so that later in-page loads reuse it.
        if (requestCode == REQUEST_CODE_WX_PAY) {
            head = new HashMap<String, String>(1);
            head.put("Referer", "https://mpay.payment.example");
        }

        if (method == METHOD_LOAD_URL) {
            if (head != null) {
                webView.loadUrl(url, head);
            } else {
                webView.loadUrl(url);
            }
        } else if (method == METHOD_POST_URL) {
            try {
                webView.postUrl(url, postExtraParam.getBytes("utf-8"));
            } catch (Exception e) {
                Log.e("KwaiWebViewActivity", e.toString());
            }
        }
    }

    /**
     * 初始化webview
     */
    private void initWebView() {
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);// 设置webview不使用缓存
        webView.clearCache(true);
        webView.setWebViewClient(new KwaiWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                closeAct(false);
            }
        });
    }

    private void processIntent(Intent intent) {
        // Expects the intent to carry extras. Absent keys default to request code 0, title bar
        // shown and GET.
        Bundle bundle = intent.getExtras();
        url = bundle.getString(EXTRA_URL);
        title = bundle.getString(EXTRA_TITLE);
        requestCode = bundle.getInt(EXTRA_REQUEST_CODE, 0);
        needShowTitle = bundle.getBoolean(EXTRA_NEED_SHOW_TITLE, true);
        method = bundle.getInt(EXTRA_LOAD_URL_METHOD, METHOD_LOAD_URL);
        postExtraParam = bundle.getString(EXTRA_POST_PARAM);
    }

    @Override
    public void onBackPressed() {
        // Back steps through web history first and closes the screen only at its start.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (webView != null) {
            try {
                // Detached from its parent before destroy. An IllegalArgumentException during
                // teardown is swallowed.
                if (webView.getParent() != null) {
                    ((ViewGroup)webView.getParent()).removeView(webView);
                }

                webView.clearHistory();
                webView.clearCache(true);
                webView.loadUrl("about:blank");
                webView.freeMemory();
                webView.destroy();
            } catch (IllegalArgumentException e) {
                // ignored
            }
            webView = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Reloads after a successful bind so that the page reflects the new link.
            if (requestCode == KwaiBindActivity.REQUEST_CODE_BIND) {
                webView.loadUrl(url);
            } else if (requestCode == 3001) {
                if (data != null) {
                    LoginResult loginResult = new LoginResult(data.getExtras());
                    if (loginResult != null) {
                        url = OpenUrls.getGameRedirectUrl(
                            KwaiAPIFactory.getAppId(),
                            KwaiAPIFactory.getGameToken().getGameId(),
                            KwaiAPIFactory.getGameToken().getGameToken(),
                            OpenUrls.getUserCenterUrl());
                        webView.loadUrl(url);
                    }
                } else {
                    webView.loadUrl(url);
                }
            }
        }
    }

    class KwaiWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // The whole login redirect URL is returned as "result" with RESULT_OK. Returning true
            // keeps the WebView from loading it.
            if (requestCode == REQUEST_CODE_LOGIN && url.startsWith(OpenUrls.getLoginResultUrl(KwaiWebViewActivity.this))) {
                //登录的url
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent data = new Intent();
                        data.putExtra("result", url);
                        setResult(RESULT_OK, data);
                        closeAct(true);
                    }
                });
                return true;
            } else if (requestCode == REQUEST_CODE_WX_PAY) {
                // The pay scheme is handed to an external app, and the Referer host closes the
                // page. Every other URL reloads in place with the Referer header.
                if (url.startsWith("weixin://wap/pay?")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } else if (url.startsWith("https://mpay.payment.example")) {
                    closeAct(false);
                    return false;
                } else {
                    view.loadUrl(url, head);
                }
                return true;
            } else if (requestCode == REQUEST_CODE_USER_CENTER) {
                //用户中心
                if (url.startsWith(OpenUrls.getLoginUrl())) {
                    //去登录
                    Intent intent = new Intent(KwaiWebViewActivity.this, KwaiLoginActivity.class);
                    intent.putExtra("EXTRA_CODE_SWITCH_ACCOUNT", 3001);
                    startActivityForResult(intent, 3001);
                    return true;
                } else if (url.startsWith(OpenUrls.getBindUrl())) {
                    Intent intent = new Intent(KwaiWebViewActivity.this, KwaiBindActivity.class);
                    startActivityForResult(intent, KwaiBindActivity.REQUEST_CODE_BIND);
                    return true;
                }
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load, and nothing is shown to the user.
            handler.cancel();
        }

    }


    private void removeAllCookie() {
        // CookieSyncManager is created before CookieManager is used, which older platform versions
        // require.
        CookieSyncManager.createInstance(webView.getContext());
        CookieManager.getInstance().removeAllCookie();
    }

    private void closeAct(boolean success) {
        // On success the caller has already set RESULT_OK with data, so it is not overwritten
        // here.
        if (!success) {
            setResult(RESULT_CANCELED, null);
        }
        finish();
    }

}
