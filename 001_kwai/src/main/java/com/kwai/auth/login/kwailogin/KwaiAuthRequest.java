package com.kwai.auth.login.kwailogin;

import android.os.Bundle;

import com.kwai.opensdk.auth.KwaiHandlerActivity;
import com.kwai.opensdk.common.BaseRequest;

/**
 * An authorization request for the Kwai app, in the open SDK's bundle keys. The app answers to
 * this SDK's KwaiHandlerActivity.
 */
public class KwaiAuthRequest extends BaseRequest {
    private final String appId;
    private final String scope;
    private final String state;
    private final String responseType;
    private final int authMode;

    public KwaiAuthRequest(String appId, String scope, String state, String responseType, int authMode) {
        this.appId = appId;
        this.scope = scope;
        this.state = state;
        this.responseType = responseType;
        this.authMode = authMode;
    }

    @Override
    public String getCommand() {
        return "kwai.login";
    }

    @Override
    public void fillBundle(Bundle bundle) {
        super.fillBundle(bundle);
        bundle.putString("kwai_request_app_id", appId);
        bundle.putString("kwai_request_scope", scope);
        bundle.putString("kwai_state", state);
        bundle.putString("kwai_request_type", responseType);
        bundle.putInt("kwai_request_auth_mode", authMode);
        bundle.putString("kwai_request_callback_activity", KwaiHandlerActivity.class.getName());
    }
}
