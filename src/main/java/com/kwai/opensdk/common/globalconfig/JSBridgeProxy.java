/*
 * Hooks a host supplies for WebView pages: jsParser takes a method name with a JSON parameter and
 * returns a boolean, and the others receive activity results, permission results, page load,
 * destroy, cookie sync and back press; GlobalConfigHolder hands out the instance or null.
 */
package com.kwai.opensdk.common.globalconfig;

import com.kwai.opensdk.allin.internal.manager.TitleBarListener;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

public interface JSBridgeProxy {

   boolean jsParser(WebView webView, TitleBarListener titleBarListener, Activity activity, String method, String jsonParam);

   void onActivityResult(WebView webView, Activity activity, int requestCode, int resultCode, Intent data);

   void onRequestPermissionsResult(WebView webView, Activity activity, int requestCode, String[] permissions, int[] grantResults);

   void onPageLoaded(WebView webView, TitleBarListener titleBarListener);

   void onDestory(String url);

   void syncCookie(String url);

   void onBackPressed(WebView webView, Activity mActivity);
}
