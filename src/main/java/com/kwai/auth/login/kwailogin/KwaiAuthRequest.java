/*
 * Extends the app login request with this SDK's app id, an auth mode and the class name of the
 * SDK's KwaiHandlerActivity. These keys are written after the parent's own fields, so they
 * overwrite any parent value under the same key. Only the scope, state and response type go to the
 * parent; its last argument is null.
 */
package com.kwai.auth.login.kwailogin;

import android.os.Bundle;

import com.kwai.opensdk.auth.KwaiHandlerActivity;
import com.kwai.opensdk.login.request.app.AppLoginRequest;

/**
 * The open SDK's app authorization request under this SDK's own app id. The app answers to this
 * SDK's KwaiHandlerActivity.
 */
public class KwaiAuthRequest extends AppLoginRequest {
    private final String appId;
    private final int authMode;

    public KwaiAuthRequest(String appId, String scope, String state, String responseType, int authMode) {
        super(scope, state, responseType, null);
        this.appId = appId;
        this.authMode = authMode;
    }

    @Override
    public void fillBundle(Bundle bundle) {
        super.fillBundle(bundle);
        bundle.putString("kwai_request_app_id", appId);
        bundle.putInt("kwai_request_auth_mode", authMode);
        bundle.putString("kwai_request_callback_activity", KwaiHandlerActivity.class.getName());
    }
}
