/*
 * Describes a web-based authorization login: the constructor keeps scope, state, response type and
 * a command key, and fillBundle turns them into an authorize URL plus a request code in the
 * caller's bundle. getCommand reports the key, which is the caller's when it is non-empty.
 */
package com.kwai.opensdk.login.h5;

import android.os.Bundle;
import android.text.TextUtils;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.common.AuthUrlBuilder;
import com.kwai.opensdk.common.BaseRequest;
import com.kwai.opensdk.common.KwaiWebViewActivity;

public class H5LoginRequest extends BaseRequest {

  private String scope;
  private String state;
  private String responseType;
  /**
   * Default command key, kept when the given requestKey is null or empty.
   */
  private String requestKey = "kwai.h5.login";

  public H5LoginRequest(String scope, String state, String responseType, String requestKey) {
    super();
    this.scope = scope;
    this.state = state;
    this.responseType = responseType;
    if (!TextUtils.isEmpty(requestKey)) {
      this.requestKey = requestKey;
    }
  }

  @Override
  public String getCommand() {
    return requestKey;
  }

  @Override
  public void fillBundle(Bundle bundle) {
    // App id and context are read from KwaiAPIFactory when the bundle is filled, not when the
    // request is built. The builder takes responseType, state, scope, the reverse of the
    // constructor's order.
    String url = AuthUrlBuilder.buildAuthorizeUrl(KwaiAPIFactory.getAppId(),
                                                  responseType,
                                                  state,
                                                  scope,
                                                  KwaiAPIFactory.getContext());
    bundle.putString("extra_url", url);
    // H5LoginView captures the redirect only when this code is 1000.
    bundle.putInt("extra_request_code", KwaiWebViewActivity.REQUEST_CODE_LOGIN);
  }
}
