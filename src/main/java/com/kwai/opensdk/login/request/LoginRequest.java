/*
 * Starts a login either through an external app handling an authorization URI or through an in-app
 * web page, depending on the login type. requestLogin hands its work to ThreadUtil.executeUI and
 * returns at once, so the outcome arrives later. Both paths fill a Bundle through startLogin,
 * which builds a type-specific request from scope, state, response type and request key. The web
 * path pushes an H5LoginView onto the current or a new PageContainer. Failures to start are
 * reported to each registered login listener.
 */
package com.kwai.opensdk.login.request;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.kwai.opensdk.ILoginListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.KwaiLoginListenerType;
import com.kwai.opensdk.ResultCode;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.common.util.Logger;
import com.kwai.opensdk.common.util.ResourceUtil;
import com.kwai.auth.utils.ThreadUtil;
import com.kwai.opensdk.login.KwaiLoginType;
import com.kwai.opensdk.login.request.app.AppLoginRequest;
import com.kwai.opensdk.login.h5.H5LoginRequest;
import com.kwai.opensdk.login.h5.H5LoginView;
import com.kwai.opensdk.overlay.OverlayPage;
import com.kwai.opensdk.overlay.PageContainer;

import java.util.List;

/**
 * define login request process
 */
public class LoginRequest {

  private String scope;
  private String state;
  private String responseType;
  /**
   * Null when the four-argument constructor is used.
   */
  private String requestKey;

  /**
   * define login method
   */
  private KwaiLoginType loginType = KwaiLoginType.H5;

  /**
   * Leaves requestKey null, and that null is passed on unchanged to the request built in
   * startLogin.
   */
  public LoginRequest(String scope, String state, String responseType, KwaiLoginType loginType) {
    this.scope = scope;
    this.state = state;
    this.responseType = responseType;
    this.loginType = loginType;
  }

  public LoginRequest(String scope, String state, String responseType, KwaiLoginType loginType,
      String requestKey) {
    this.scope = scope;
    this.state = state;
    this.responseType = responseType;
    this.loginType = loginType;
    this.requestKey = requestKey;
  }

  /**
   * prepare login, assembly the parameters of request
   */
  public void startLogin(Activity activity, Bundle bundle) {

    // Only APP and H5 write to the bundle, and any other type leaves it empty; the APP request
    // also records the calling package name.
    switch (loginType) {
      case APP:
        AppLoginRequest appLoginRequest = new AppLoginRequest(scope, state, responseType, requestKey);
        appLoginRequest.setCallingPackage(activity.getPackageName());
        appLoginRequest.fillBundle(bundle);
        break;
      case H5:
        H5LoginRequest h5LoginRequest = new H5LoginRequest(scope, state, responseType, requestKey);
        h5LoginRequest.fillBundle(bundle);
        break;
      default:
        break;
    }
  }

  /**
   * dispatch login request
   */
  public boolean requestLogin(final Activity activity) {

    // The body runs through ThreadUtil.executeUI, so the true returned below only means the work
    // was handed off, not that login started.
    ThreadUtil.executeUI(new Runnable() {
      @Override
      public void run() {
        // A missing or finishing activity is reported to listeners as a failure instead of
        // starting anything.
        if (activity == null || activity.isFinishing()) {
          notifyLoginFailed();
          return;
        }
        if (loginType.equals(KwaiLoginType.APP)) {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("kwai://authorization"));
          // Both values are fixed: the started activity answers with request code 0, and the
          // fade-in animation is always applied.
          boolean startInLandscape = true;
          int requestCode = 0;

          Bundle bundle = new Bundle();
          startLogin(activity, bundle);
          intent.putExtras(bundle);

          try {
            if (!activity.isFinishing()) {
              activity.startActivityForResult(intent, requestCode);
              if (startInLandscape) {
                activity.overridePendingTransition(ResourceUtil.getAnimId(activity, "kwai_fade_in"),
                    0);
              }
            } else {
              Logger.e("GameKwaiLoginRequest", "Please don't finish activity");
              notifyLoginFailed();
            }
          } catch (ActivityNotFoundException e) {
            Logger.e("GameKwaiLoginRequest", "Kwai activity not found");
            notifyLoginFailed();
          }
        } else if (loginType.equals(KwaiLoginType.H5)) {
          // H5LoginView decides whether to intercept redirects from the "extra_request_code"
          // bundle extra, not from this value, so that extra has to come from the bundle
          // startLogin fills.
          int requestCode = KwaiWebViewActivity.REQUEST_CODE_LOGIN;
          Intent intent = new Intent();
          Bundle bundle = new Bundle();
          startLogin(activity, bundle);
          intent.putExtras(bundle);

          // The constructor reads the bundle right away and dispatches immediately if it holds no
          // URL.
          OverlayPage page = new H5LoginView(activity, intent);
          page.setRequestCode(requestCode);

          // An existing container is reused; otherwise one is created for this activity.
          PageContainer container = PageContainer.getCurrent();
          if (container == null) {
            container = PageContainer.create(activity);
          }
          container.push(page);
        }
      }
    });
    return true;
  }

  private void notifyLoginFailed() {
    // Each listener gets LOGIN_FAIL_NO_ACTIVITY posted to the main looper; a null or empty list
    // means nothing is sent.
    List<ILoginListener> listeners = KwaiAPIFactory.getClientLoginListenerList();
    if (listeners != null && listeners.size() > 0) {
      Handler handler = new Handler(Looper.getMainLooper());
      for (final ILoginListener listener : listeners) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            listener.onFail(
                ResultCode.LOGIN_FAIL_NO_ACTIVITY,
                " login fail not activity to start kwai",
                KwaiLoginListenerType.APP_OR_PHONE);
          }
        });
      }
    }
  }
}
