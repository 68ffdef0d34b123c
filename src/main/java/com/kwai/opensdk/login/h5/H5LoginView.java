/*
 * Shows a web login page as an overlay page. The constructor reads the URL and request code from
 * the intent, then either dispatches at once when no URL is given or loads the page in a WebView
 * with cookies and cache cleared. When a login request navigates to a URL starting with the
 * redirect URI, that load is stopped and the full URL is handed back as the "result" extra with
 * RESULT_OK. The close button and a closed web window dispatch without setting a result here.
 * Pausing tears down the WebView.
 */
package com.kwai.opensdk.login.h5;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import android.widget.ProgressBar;

import com.kwai.opensdk.common.AuthUrlBuilder;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.common.util.ResourceUtil;
import com.kwai.opensdk.overlay.OverlayPage;

public class H5LoginView extends OverlayPage {

  private final View rootView;
  private WebView webView;
  private ProgressBar progressBar;
  private ImageView closeButton;
  private String url;
  /**
   * Compared with the login request code to decide whether redirect URLs are intercepted; it is 0
   * when the extra is absent.
   */
  private int extraRequestCode;
  /**
   * Remembers that the user accepted an SSL warning, so later errors proceed without asking again.
   */
  private boolean sslAccepted;

  public H5LoginView(Activity activity, Intent intent) {
    super(activity, intent);

    // Must run before the url check below, since it sets url and extraRequestCode.
    handleIntent(intent);
    rootView = LayoutInflater.from(activity).inflate(
        ResourceUtil.getLayoutId(getActivity(), "activity_kwai_login_h5"), null);

    // With no URL there is nothing to load, so the result is dispatched straight away, the views
    // are never wired, and webView stays null.
    if (TextUtils.isEmpty(url)) {
      dispatchResult();
    } else {
      initViews();
    }
  }

  @Override
  public View createView() {
    return rootView;
  }

  @Override
  public void handleIntent(Intent intent) {
    Bundle bundle = intent.getExtras();
    url = bundle.getString("extra_url");
    extraRequestCode = bundle.getInt("extra_request_code", 0);
  }

  private void initViews() {
    webView = (WebView) rootView.findViewById(
        ResourceUtil.getIdentifierId(getActivity(), "webview"));
    progressBar = (ProgressBar) rootView.findViewById(
        ResourceUtil.getIdentifierId(getActivity(), "progressBar"));
    closeButton = (ImageView) rootView.findViewById(
        ResourceUtil.getIdentifierId(getActivity(), "close_btn"));
    View rootLayout = rootView.findViewById(
        ResourceUtil.getIdentifierId(getActivity(), "root_view"));

    // Shown before the load starts; onProgressChanged hides it once progress reaches 100.
    progressBar.setVisibility(View.VISIBLE);
    // Cookies are removed before loading, so the page does not see cookies left over from an
    // earlier session.
    clearCookies();
    setupWebView();
    webView.loadUrl(url);

    // An empty listener makes the root layout clickable, so taps on it are consumed instead of
    // reaching views behind the overlay.
    rootLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
      }
    });

    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dispatchResult();
      }
    });
  }

  private void setupWebView() {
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
    // No-cache mode together with clearing the cache makes each load fetch the page afresh.
    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    webView.clearCache(true);

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Both URLs are trimmed and lower-cased and only the prefix is compared, so a redirect URL
        // with any query string after the redirect URI still matches.
        if (extraRequestCode == KwaiWebViewActivity.REQUEST_CODE_LOGIN && url.trim().toLowerCase().startsWith(
            AuthUrlBuilder.getRedirectUri(getActivity()).trim().toLowerCase())) {
          // Returning true below keeps the WebView from loading the redirect itself; the URL
          // instead becomes the "result" extra that H5LoginResult parses.
          runOnUi(new Runnable() {
            @Override
            public void run() {
              Intent intent = new Intent();
              intent.putExtra("result", url);
              setResult(Activity.RESULT_OK, intent);
              dispatchResult();
            }
          });
          return true;
        } else {
          return super.shouldOverrideUrlLoading(view, url);
        }
      }

      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Every SSL error cancels the load without asking the user.
        handler.cancel();
      }
    });

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onCloseWindow(WebView view) {
        super.onCloseWindow(view);
        dispatchResult();
      }

      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        if (null == progressBar) {
          return;
        }
        // At 100 the bar is hidden; any lower value updates it and shows it again, so a new
        // navigation brings it back.
        if (newProgress == 100) {
          progressBar.setVisibility(View.GONE);
        } else {
          progressBar.setProgress(newProgress);
          progressBar.setVisibility(View.VISIBLE);
        }
        super.onProgressChanged(view, newProgress);
      }
    });
  }

  private void showSslErrorDialog(Context context, final SslErrorHandler handler) {
    // Accepting sets the flag, so later errors proceed at once; declining clears it, so the next
    // error asks again.
    if (sslAccepted) {
      handler.proceed();
    } else {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle(
          ResourceUtil.getStringByName(context, "kwai_opensdk_ssl_error_tip_tile"));
      builder.setMessage(
          ResourceUtil.getStringByName(context, "kwai_opensdk_ssl_error_tip_content"));
      builder.setPositiveButton(
          ResourceUtil.getStringByName(context, "kwai_opensdk_ssl_error_positive_text"),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              sslAccepted = true;
              handler.proceed();
            }
          });
      builder.setNegativeButton(
          ResourceUtil.getStringByName(context, "kwai_opensdk_ssl_error_negative_text"),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              sslAccepted = false;
              handler.cancel();
            }
          });
      builder.show();
    }
  }

  private void clearCookies() {
    // A CookieSyncManager instance is created before CookieManager is used, as older Android
    // versions require.
    CookieSyncManager.createInstance(webView.getContext());
    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.removeAllCookie();
  }

  @Override
  public void onPause() {
    super.onPause();
    // webView is null when no URL was given or when an earlier pause already destroyed it.
    if (webView != null) {
      try {
        // The view is detached from its parent, and its history, cache and page are dropped before
        // destroy() releases it.
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent != null) {
          parent.removeView(webView);
        }
        webView.clearHistory();
        webView.clearCache(true);
        webView.loadUrl("about:blank");
        webView.freeMemory();
        webView.destroy();
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
      webView = null;
    }
  }
}
