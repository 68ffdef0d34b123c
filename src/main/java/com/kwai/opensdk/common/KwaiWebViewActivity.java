/*
 * Shows a web page in a full-screen WebView chosen by intent extras, then reports a result back to
 * the activity that started it. Both onCreate and onNewIntent read the extras through
 * processIntent. If there is no URL the activity finishes as cancelled; otherwise initView binds
 * the views, clears cookies, configures the WebView and loads the URL by GET or POST. The nested
 * web client intercepts navigation according to the request code: a login redirect is returned as
 * the result, pay links go to an external app, and user-center links start other activities whose
 * results reload the page. When GlobalConfigHolder supplies a JS bridge proxy, it is told of
 * cookie sync, back presses, page loads, activity and permission results and destruction, and it
 * may claim any other navigation.
 */
package com.kwai.opensdk.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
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

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.bind.KwaiBindActivity;
import com.kwai.opensdk.common.globalconfig.GlobalConfigHolder;
import com.kwai.opensdk.allin.internal.manager.TitleBarListener;
import com.kwai.opensdk.common.util.Logger;
import com.kwai.opensdk.common.util.ResourceUtil;
import com.kwai.opensdk.login.KwaiLoginActivity;

import java.util.HashMap;
import java.util.Map;

public class KwaiWebViewActivity extends Activity {

    private static final String TAG = "KwaiWebViewActivity";

    /**
     * Intent extra keys read by processIntent. Only EXTRA_URL is required: a missing or empty URL
     * closes the activity before any view is bound.
     */
    public static final String EXTRA_URL = "extra_url";
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_REQUEST_CODE = "extra_request_code";
    public static final String EXTRA_NEED_SHOW_TITLE = "extra_need_show_title";
    public static final String EXTRA_LOAD_URL_METHOD = "extra_load_url_method";
    public static final String EXTRA_POST_PARAM = "extra_post_param";


    /**
     * Values for EXTRA_LOAD_URL_METHOD. 0, the default, uses loadUrl; 1 uses postUrl with
     * EXTRA_POST_PARAM as the body; any other value loads nothing.
     */
    public static final int METHOD_LOAD_URL = 0;
    public static final int METHOD_POST_URL = 1;


    /**
     * Values for EXTRA_REQUEST_CODE that select how the nested web client treats navigation. The
     * default of 0 matches none of them, so every URL goes to the proxy or to default handling.
     */
    public static final int REQUEST_CODE_LOGIN = 1000;
    public static final int REQUEST_CODE_WX_PAY = 1001;
    public static final int REQUEST_CODE_ALI_PAY = 1002;
    public static final int REQUEST_CODE_USER_CENTER = 1003;


    private WebView webView;
    private ImageView backIv;
    private TextView titleTv;
    private ImageView redDotIv;
    private RelativeLayout titleBar;
    private ProgressBar progressBar;
    private TextView rightTv;
    /**
     * Cleared whenever a navigation is intercepted, so the progress bar hides instead of tracking
     * a load that was taken over; set again when a URL falls through to default handling.
     */
    private boolean canShowProgress = true;
    private String url;
    private String title;
    private int requestCode;
    private boolean needShowTitle;
    private int method = METHOD_LOAD_URL;
    private String postExtraParam = "";

    /**
     * Extra request headers, set only for the pay request code. They are sent with the first load
     * and with every pay-flow page that the client reloads itself; null means a plain loadUrl.
     */
    private Map<String, String> head = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature must be requested before setContentView, because the platform
        // rejects window feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(ResourceUtil.getLayoutId(this, "activity_kwai_webview"));
        processIntent(getIntent());
        // Returning here guarantees that initView always runs with a non-empty url.
        if (TextUtils.isEmpty(this.url)) {
            closeAct(false);
            return;
        }
        initView();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance overwrites its fields with the new extras, then runs initView again,
        // which rebinds the views, clears cookies and loads the new URL into the same WebView.
        processIntent(intent);
        if (TextUtils.isEmpty(this.url)) {
            closeAct(false);
            return;
        }
        initView();

    }

    private void initView() {

        this.webView = (WebView) ResourceUtil.findViewByName(this, "webview");
        this.backIv = (ImageView) ResourceUtil.findViewByName(this, "back_iv");
        this.titleTv = (TextView) ResourceUtil.findViewByName(this, "title_tv");
        this.titleBar = (RelativeLayout) ResourceUtil.findViewByName(this, "title_bar");
        this.progressBar = (ProgressBar) ResourceUtil.findViewByName(this, "progressBar");
        this.rightTv = (TextView) ResourceUtil.findViewByName(this, "right_tv");
        this.redDotIv = (ImageView) ResourceUtil.findViewByName(this, "red_dot_iv");

        // Stays visible until onProgressChanged reports 100 or a navigation is intercepted.
        progressBar.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(this.title)) {
            titleTv.setText(this.title);
        }

        // needShowTitle defaults to true when the extra is absent.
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

        // Cookies are wiped before the proxy's syncCookie for this URL. Swapping the two would let
        // the wipe remove the cookies that were just synced.
        removeAllCookie();
        initWebView();
        if (requestCode == REQUEST_CODE_WX_PAY) {
            head = new HashMap<>(1);
            // The same header map is reused by the web client for every pay-flow page it reloads.
            head.put("Referer", "https://pay.example");
        }
        if (GlobalConfigHolder.getJsBridgeProxy() != null) {
            GlobalConfigHolder.getJsBridgeProxy().syncCookie(url);
        }
        if (method == METHOD_LOAD_URL) {
            if (head != null) {
                webView.loadUrl(url, head);
            } else {
                webView.loadUrl(url);
            }
        } else {
            if (method == METHOD_POST_URL) {
                try {
                    // The body is the post parameter encoded as UTF-8 bytes. Any exception here is
                    // only logged, and no page is loaded.
                    webView.postUrl(url, postExtraParam.getBytes("utf-8"));
                } catch (Exception e) {
                    Logger.e(TAG, e.toString());
                }
            }
        }
    }

    private void initWebView() {
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // No cache together with clearCache means every opening fetches pages from the network.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.clearCache(true);
        if (Build.VERSION.SDK_INT >= 21) {
            // On API 21 and above, http resources inside https pages are blocked.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.setWebViewClient(new KwaiWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                closeAct(false);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (!TextUtils.isEmpty(title)) {
                    titleTv.setText(title);
                }
            }

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                if (null == progressBar) {
                    return;
                }
                // At 100 the bar hides; it also hides while canShowProgress is false after an
                // interception.
                if (newProgress == 100 || !canShowProgress) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(newProgress);
                    progressBar.setVisibility(View.VISIBLE);
                }
                super.onProgressChanged(webView, newProgress);
            }
        });

        // Remote debugging of page content is turned on only in the test environment on API 19 and
        // above.
        if (GlobalConfigHolder.isTestEnv() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

    }

    private void processIntent(Intent intent) {
        // The intent must carry extras, because the bundle is read without a null check. Missing
        // keys give a null title, request code 0, a visible title bar, the GET method and a null
        // post parameter.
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
        // When a proxy exists it handles back presses entirely. Otherwise the WebView steps back
        // through its history before the activity closes.
        if (GlobalConfigHolder.getJsBridgeProxy() != null) {
            GlobalConfigHolder.getJsBridgeProxy().onBackPressed(webView, this);
        } else if (this.webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // The WebView is detached from its parent before destroy, as the platform requires,
            // and its history, cache and content are cleared first. The proxy hears onDestory only
            // if initView ran, since webView is null otherwise.
            try {
                if (webView.getParent() != null) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }
                webView.clearHistory();
                webView.clearCache(true);
                webView.loadUrl("about:blank");
                webView.freeMemory();
                webView.destroy();
            } catch (IllegalArgumentException ignored) {

            }
            webView = null;
            if (GlobalConfigHolder.getJsBridgeProxy() != null) {
                GlobalConfigHolder.getJsBridgeProxy().onDestory(url);
            }
        }
    }


    private boolean mIsAllowSSL;

    private void showSslCheckDialog(Context context, final SslErrorHandler sslErrorHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(ResourceUtil.getStringByName(context,
                "kwai_opensdk_ssl_error_tip_tile"));
        builder.setMessage(ResourceUtil.getStringByName(context,
                "kwai_opensdk_ssl_error_tip_content"));
        builder.setPositiveButton(ResourceUtil.getStringByName(context,
                "kwai_opensdk_ssl_error_positive_text"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mIsAllowSSL = true;
                        sslErrorHandler.proceed();
                    }
                });
        builder.setNegativeButton(ResourceUtil.getStringByName(context,
                "kwai_opensdk_ssl_error_negative_text"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mIsAllowSSL = false;
                        sslErrorHandler.cancel(); // Android默认的处理方式
                    }
                });
        builder.show();
    }

    /**
     * Creates the sync manager that older platform levels need alongside CookieManager, then
     * deletes every cookie.
     */
    private void removeAllCookie() {
        CookieSyncManager.createInstance(webView.getContext());
        CookieManager.getInstance().removeAllCookie();
    }


    /**
     * Only the cancelled result is set here. Success paths call setResult with RESULT_OK and their
     * data before passing true.
     */
    private void closeAct(boolean success) {
        if (!success) {
            setResult(Activity.RESULT_CANCELED, null);
        }
        finish();
    }

    /**
     * Handed to the proxy in jsParser and onPageLoaded so that page scripts can drive the title
     * bar's right button and red dot. Empty text hides the button and the dot and drops the click
     * handler.
     */
    private TitleBarListener listener = new TitleBarListener() {

        @Override
        public void setRightBtnText(String text, View.OnClickListener onClickListener) {
            if (TextUtils.isEmpty(text)) {
                rightTv.setVisibility(View.GONE);
                rightTv.setOnClickListener(null);
                redDotIv.setVisibility(View.GONE);
            } else {
                rightTv.setVisibility(View.VISIBLE);
                rightTv.setText(text);
                rightTv.setOnClickListener(onClickListener);
            }
        }

        @Override
        public void setRightRedDotVisible(boolean visible) {
            if (visible) {
                redDotIv.setVisibility(View.VISIBLE);
            } else {
                redDotIv.setVisibility(View.GONE);
            }
        }
    };

    class KwaiWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // For the login request code, any URL starting with the redirect URI ends the flow.
            // The whole URL is returned in the "result" extra with RESULT_OK, and the WebView does
            // not load it.
            if (requestCode == REQUEST_CODE_LOGIN && url.startsWith(AuthUrlBuilder.getRedirectUri(KwaiWebViewActivity.this))) {
                KwaiWebViewActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.putExtra("result", url);
                        setResult(Activity.RESULT_OK, intent);
                        closeAct(true);
                    }
                });
                canShowProgress = false;
                return true;
            } else if (requestCode == REQUEST_CODE_WX_PAY) {
                // Pay-scheme links are handed to an external app through ACTION_VIEW. If no app
                // can take them, the error is logged and the page stays as it is.
                if (url.startsWith("weixin://wap/pay?")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Logger.e("KwaiWebViewActivity", "wallet app not found");
                    }
                } else {
                    // Reaching a URL with this prefix ends the pay flow as cancelled. Every other
                    // URL is loaded here with the Referer header, so each page in the flow carries
                    // that header.
                    if (url.startsWith("https://pay.example")) {
                        closeAct(false);
                        return false;
                    }
                    view.loadUrl(url, head);
                }
                canShowProgress = false;
                return true;
            } else if (requestCode == REQUEST_CODE_USER_CENTER && url.startsWith(OpenUrls.getLoginUrl())) {
                //用户中心: 去登录
                Intent intent = new Intent(KwaiWebViewActivity.this, KwaiLoginActivity.class);
                // The switch-account request code is both sent as an extra and used as the request
                // code; onActivityResult reloads the page when this returns RESULT_OK.
                intent.putExtra(KwaiLoginActivity.EXTRA_CODE_SWITCH_ACCOUNT, KwaiLoginActivity.REQUEST_CODE_SWITCH_ACCOUNT);
                startActivityForResult(intent, KwaiLoginActivity.REQUEST_CODE_SWITCH_ACCOUNT);
                return true;
            } else if (requestCode == REQUEST_CODE_USER_CENTER && url.startsWith(OpenUrls.getBindUrl())) {
                // The bind flow returns through onActivityResult, which reloads the current url on
                // success.
                Intent intent = new Intent(KwaiWebViewActivity.this, KwaiBindActivity.class);
                startActivityForResult(intent, KwaiBindActivity.REQUEST_CODE_BIND);
                return true;
            } else {
                // Any other navigation is offered to the proxy, which can claim it with the page's
                // original url and the title-bar listener. An unclaimed URL goes to default
                // WebView handling.
                if (GlobalConfigHolder.getJsBridgeProxy() != null && GlobalConfigHolder.getJsBridgeProxy().jsParser(webView, listener,
                        KwaiWebViewActivity.this, KwaiWebViewActivity.this.url, url)) {
                    canShowProgress = false;
                    return true;
                } else {
                    canShowProgress = true;
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError error) {
            // Every SSL error cancels the load, as on the H5 login page.
            sslErrorHandler.cancel();
        }

        @Override
        public void onPageFinished(WebView webView, String title) {
            super.onPageFinished(webView, title);
            // The second parameter holds the loaded URL despite its name, so the title comes from
            // getTitle. An empty title leaves the previous text in place.
            String titleStr = webView.getTitle();
            if (!TextUtils.isEmpty(titleStr)) {
                titleTv.setText(titleStr);
            }
            if (GlobalConfigHolder.getJsBridgeProxy() != null) {
                GlobalConfigHolder.getJsBridgeProxy().onPageLoaded(webView, listener);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloading happens only for RESULT_OK, but the proxy below receives every result,
        // whatever its code.
        if (resultCode == RESULT_OK) {
            // Reloads after a successful bind or account switch so that the page reflects it.
            if (requestCode == KwaiBindActivity.REQUEST_CODE_BIND) {
                webView.loadUrl(url);
            } else if (requestCode == KwaiLoginActivity.REQUEST_CODE_SWITCH_ACCOUNT) {
                // After a switch, url is rebuilt from the current game token into a redirect to
                // the user center. The url field is overwritten, so later reloads and onDestory
                // use the new value. Without data or a token, the old URL is simply reloaded.
                if (data != null && KwaiAPIFactory.getGameToken() != null) {
                    url = OpenUrls.getGameRedirectUrl(
                        KwaiAPIFactory.getAppId(),
                        KwaiAPIFactory.getGameToken().getGameId(),
                        KwaiAPIFactory.getGameToken().getGameToken(),
                        OpenUrls.getUserCenterUrl());
                }
                webView.loadUrl(url);
            }
        }
        if (GlobalConfigHolder.getJsBridgeProxy() != null) {
            GlobalConfigHolder.getJsBridgeProxy()
                    .onActivityResult(webView, this, requestCode, resultCode, data);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are passed to the proxy, presumably for requests its bridge made.
        if (GlobalConfigHolder.getJsBridgeProxy() != null) {
            GlobalConfigHolder.getJsBridgeProxy().onRequestPermissionsResult(webView, this,
                    requestCode, permissions, grantResults);
        }
    }

}
