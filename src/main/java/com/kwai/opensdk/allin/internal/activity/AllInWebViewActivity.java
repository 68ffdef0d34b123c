/*
 * Shows a full-screen in-app web page. Its URL, title, title-bar visibility, load method (GET via
 * loadUrl, or POST with a UTF-8 body) and cookie clearing come from intent extras. onCreate and
 * onNewIntent both read the extras through processIntent and then run initView, which binds views,
 * optionally clears cookies, configures the WebView, syncs cookies through
 * WebViewJsBridgeProxyManager and starts the load. Navigation, page-finished, back,
 * activity-result and permission callbacks all go to that same manager, which can drive the title
 * bar's right button and red dot through titleBarListener. onDestroy tears down the WebView and
 * notifies the manager.
 */
package com.kwai.opensdk.allin.internal.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kwai.opensdk.allin.internal.manager.TitleBarListener;
import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;
import com.kwai.opensdk.allin.internal.utils.AndroidBug5497Workaround;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.ResUtil;

import java.util.Map;

/**
 * Sdk 内置webView
 */
public class AllInWebViewActivity extends Activity {

    private static final String TAG = "AllInWebViewActivity";

    /**
     * Intent extra keys read by processIntent; EXTRA_LOAD_URL_METHOD takes METHOD_LOAD_URL or
     * METHOD_POST_URL, and EXTRA_NEED_SHOW_TITLE and EXTRA_CLEAN_COOKIE default to true when
     * absent.
     */
    public final static String EXTRA_URL = "extra_url";
    public final static String EXTRA_TITLE = "extra_title";
    public final static String EXTRA_NEED_SHOW_TITLE = "extra_need_show_title";
    public final static String EXTRA_LOAD_URL_METHOD = "extra_load_url_method";
    public final static String EXTRA_POST_PARAM = "extra_post_param";
    public final static String EXTRA_CLEAN_COOKIE = "extra_cookie";


    /**
     * Values for EXTRA_LOAD_URL_METHOD; for any other value initView configures the WebView but
     * starts no load.
     */
    public final static int METHOD_LOAD_URL = 0;
    public final static int METHOD_POST_URL = 1;

    private WebView webView;
    private ImageView backIv;
    private TextView titleTv;
    private TextView rightTv;
    private ImageView redDotIv;
    private RelativeLayout titleBar;
    private ProgressBar progressBar;
    /**
     * Cleared when the manager consumes a navigation in shouldOverrideUrlLoading, so later
     * progress callbacks hide the bar instead of updating it; set again on the next navigation the
     * WebView handles itself.
     */
    private boolean canShowProgress = true;

    /**
     * url, title, needShowTitle, method, postExtraParam and needCleanCookie are replaced from the
     * extras on every processIntent call, so their initial values never reach initView.
     */
    private String url;
    private String title;
    private boolean needShowTitle;
    private int method = METHOD_LOAD_URL;
    private String postExtraParam = "";
    private Map<String, String> head = null;
    private boolean needCleanCookie = true;
    private boolean mIsAllowSSL;

    /**
     * One manager per activity instance; it receives the page URL at cookie sync and at destroy,
     * and the current WebView for every delegated callback.
     */
    private WebViewJsBridgeProxyManager manager = new WebViewJsBridgeProxyManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, because Android throws when a
        // window feature is requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(ResUtil.getLayout(this, "allin_activity_kwai_webview"));

        processIntent(getIntent());
        // Without a URL the activity closes at once and initView never runs, so webView stays null
        // and onDestroy skips both the WebView teardown and the manager's onDestory call.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }

        initView();
        // Only onCreate applies this; a later onNewIntent reruns initView without it.
        AndroidBug5497Workaround.assistActivity(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent replaces every extra-backed field; an empty URL then finishes the activity
        // even if a page was already shown, otherwise initView reruns in full and loads the new
        // URL into the same WebView.
        processIntent(intent);

        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }

        initView();
    }

    private void initView() {

        webView = (WebView) findViewById(ResUtil.getId(this, "webview"));
        backIv = (ImageView) findViewById(ResUtil.getId(this, "back_iv"));
        titleTv = (TextView) findViewById(ResUtil.getId(this, "title_tv"));
        titleBar = (RelativeLayout) findViewById(ResUtil.getId(this, "title_bar"));
        progressBar = (ProgressBar) findViewById(ResUtil.getId(this, "progressBar"));
        rightTv = (TextView) findViewById(ResUtil.getId(this, "right_tv"));
        redDotIv = (ImageView) findViewById(ResUtil.getId(this, "red_dot_iv"));

        // The bar starts visible for each load; onProgressChanged hides it at 100 or whenever
        // canShowProgress is false.
        progressBar.setVisibility(View.VISIBLE);
        // An empty or null title extra keeps the layout's text until the page reports its own
        // title via onReceivedTitle or onPageFinished.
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
                // Sends the back arrow through the same manager logic as the hardware back key.
                AllInWebViewActivity.this.onBackPressed();
            }
        });

        // Cookies must be cleared before syncCookie writes the domain cookies below, or the sync
        // would be wiped; this also needs webView bound, because its context is used.
        removeAllCookie();

        // Settings and clients are installed before any load so the first page already runs with
        // JavaScript on, no cache and the manager-backed WebViewClient.
        initWebView();

        // 自动把domain 写入cookie到 web 里面
        manager.syncCookie(url, true);

        if (method == METHOD_LOAD_URL) {
            if (head != null) {
                webView.loadUrl(url, head);
            } else {
                webView.loadUrl(url);
            }
        } else if (method == METHOD_POST_URL) {
            // Any exception here is only logged and no load starts; that includes a null
            // postExtraParam, which getString returns when EXTRA_POST_PARAM is absent.
            try {
                webView.postUrl(url, postExtraParam.getBytes("utf-8"));
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }

    }

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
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
        // LOAD_NO_CACHE together with clearCache(true) makes each opening fetch from the network
        // instead of reusing stored responses.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.clearCache(true);

        // 允许混合内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        //开启远程调试，用于查看手机webview页面，仅测试环境使用
        if (Constant.isUserTest && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // AllInWebViewClient lets the manager intercept URLs and hear when a page finishes; the
        // chrome client below handles window closing, titles and progress.
        webView.setWebViewClient(new AllInWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onCloseWindow(WebView window) {
                // A page calling window.close() finishes the whole activity.
                super.onCloseWindow(window);
                AllInWebViewActivity.this.finish();
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Any title the page reports replaces the title bar text, including the title
                // extra set in initView.
                titleTv.setText(title);

            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (null == progressBar) {
                    return;
                }

                // Example: progress 45 with canShowProgress true sets the bar to 45 and shows it;
                // progress 100, or any value after the manager consumed a URL, hides it.
                if (newProgress == 100 || !canShowProgress) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(newProgress);
                    progressBar.setVisibility(View.VISIBLE);
                }
                super.onProgressChanged(view, newProgress);
            }

        });
    }

    private void processIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        // Missing string extras come back null; the isEmpty checks in onCreate, onNewIntent and
        // initView treat a null URL or title as empty.
        url = bundle.getString(EXTRA_URL);
        title = bundle.getString(EXTRA_TITLE);
        needShowTitle = bundle.getBoolean(EXTRA_NEED_SHOW_TITLE, true);
        method = bundle.getInt(EXTRA_LOAD_URL_METHOD, METHOD_LOAD_URL);
        postExtraParam = bundle.getString(EXTRA_POST_PARAM);
        needCleanCookie = bundle.getBoolean(EXTRA_CLEAN_COOKIE, true);

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back closes the activity only if the manager
        // finishes it.
        manager.onBackPressed(webView, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (webView != null) {
            try {
                // The WebView is detached from its parent, emptied by clearing history and cache
                // and loading about:blank, and only then destroyed. An IllegalArgumentException in
                // these steps is ignored, so the field is still nulled and the manager still
                // notified.
                if (webView.getParent() != null) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }
                webView.clearHistory();
                webView.clearCache(true);
                webView.loadUrl("about:blank");
                webView.freeMemory();
                webView.destroy();
            } catch (IllegalArgumentException e) {
            }

            webView = null;

            // The manager is told which URL was shown; this runs only when initView bound a
            // WebView, that is, when the activity got past the empty-URL check.
            manager.onDestory(url);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarded after super; webView is null here if the activity never got past the empty-URL
        // check or was already destroyed.
        manager.onActivityResult(webView, this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        manager.onRequestPermissionsResult(webView, this, requestCode, permissions, grantResults);
    }

    /**
     * 移除上次使用webView遗留下来的cookie
     */
    private void removeAllCookie() {
        // Runs only when the extra allows it; EXTRA_CLEAN_COOKIE false keeps cookies from earlier
        // sessions. createInstance is the setup older platform versions need before CookieManager
        // is used.
        if (needCleanCookie) {
            CookieSyncManager.createInstance(webView.getContext());
            CookieManager.getInstance().removeAllCookie();
        }
    }

    /**
     * Handed to the manager on navigation and on page finish so page-side logic can set the
     * right-hand button and its red dot.
     */
    private TitleBarListener titleBarListener = new TitleBarListener() {

        @Override
        public void setRightBtnText(String text, View.OnClickListener clickListener) {

            // Empty or null text hides the button, drops its click listener and also hides the red
            // dot, so clearing the button never leaves a dot on screen.
            if (TextUtils.isEmpty(text)) {
                rightTv.setVisibility(View.GONE);
                rightTv.setOnClickListener(null);
                redDotIv.setVisibility(View.GONE);
            } else {
                rightTv.setVisibility(View.VISIBLE);
                rightTv.setText(text);
                rightTv.setOnClickListener(clickListener);
            }
        }

        @Override
        public void setRightRedDotVisible(boolean visible) {
            // Independent of the button text: a dot set visible while the button is hidden stays
            // visible.
            if (visible) {
                redDotIv.setVisibility(View.VISIBLE);
            } else {
                redDotIv.setVisibility(View.GONE);
            }
        }
    };


    class AllInWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The manager sees both the original page URL and the URL being navigated to;
            // returning true stops the WebView from loading it and hides progress for what
            // follows.
            if (manager.jsParser(webView, titleBarListener, AllInWebViewActivity.this, AllInWebViewActivity.this.url, url)) {
                canShowProgress = false;
                return true;
            }
            canShowProgress = true;
            // Any URL the manager does not consume falls back to the WebView's default handling.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every SSL error cancels the load, as on the H5 login page.
            handler.cancel();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Only a non-empty title overrides the bar, unlike onReceivedTitle, which writes
            // whatever it gets.
            String title = view.getTitle();
            if (!TextUtils.isEmpty(title)) {
                titleTv.setText(title);
            }

            // 通知页面加载完成
            manager.onPageLoaded(webView, titleBarListener);

        }
    }


    /**
     * 警告用户或者允许用户继续浏览当前网页。
     */
    private void showSslCheckDialog(Context context, final SslErrorHandler handler) {
        if (mIsAllowSSL) {
            handler.proceed();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(ResUtil.getString(context, "kwai_opensdk_ssl_error_tip_tile"));
        builder.setMessage(ResUtil.getString(context, "kwai_opensdk_ssl_error_tip_content"));
        builder.setPositiveButton(ResUtil.getString(context, "kwai_opensdk_ssl_error_positive_text"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mIsAllowSSL = true;
                handler.proceed();
            }
        });
        builder.setNegativeButton(ResUtil.getString(context, "kwai_opensdk_ssl_error_negative_text"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mIsAllowSSL = false;
                handler.cancel();
            }
        });
        builder.show();
    }

}
