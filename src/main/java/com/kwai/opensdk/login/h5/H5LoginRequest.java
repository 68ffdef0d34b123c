package com.kwai.opensdk.login.h5;

import android.os.Bundle;
import android.text.TextUtils;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.common.AuthUrlBuilder;
import com.kwai.opensdk.common.BaseRequest;

public class H5LoginRequest extends BaseRequest {

  private String appId;
  private String scope;
  private String state;
  /**
   * Default command key, kept when the given requestKey is null or empty.
   */
  private String requestKey = "kwai.h5.login";

  public H5LoginRequest(String appId, String scope, String state, String requestKey) {
    super();
    this.appId = appId;
    this.scope = scope;
    this.state = state;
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
    // The SDK-wide id from KwaiAPIFactory goes first, and this request's appId goes fourth.
    String url = AuthUrlBuilder.buildAuthorizeUrl(KwaiAPIFactory.getAppId(),
                                                  state,
                                                  scope,
                                                  appId,
                                                  KwaiAPIFactory.getContext());
    bundle.putString("extra_url", url);
    // H5LoginView captures the redirect only when this code is 1000.
    bundle.putInt("extra_request_code", 1000);
  }
}
