package com.kwai.opensdk.login.request.app;

import android.os.Bundle;
import android.text.TextUtils;

import com.kwai.opensdk.common.BaseRequest;

/**
 * The authorization request the Kwai app receives with the kwai://authorization intent. The
 * command names what the answer is for, "kwai.login" unless one is given.
 */
public class AppLoginRequest extends BaseRequest {

    private String scope;
    private String state;
    private String responseType;
    private String command = "kwai.login";

    public AppLoginRequest(String scope, String state, String responseType, String command) {
        this.scope = scope;
        this.state = state;
        this.responseType = responseType;
        if (!TextUtils.isEmpty(command)) {
            this.command = command;
        }
    }

    @Override
    public String getCommand() {
        return command;
    }

    @Override
    public void fillBundle(Bundle bundle) {
        super.fillBundle(bundle);
        bundle.putString("kwai_request_scope", scope);
        bundle.putString("kwai_state", state);
        bundle.putString("kwai_request_type", responseType);
    }
}
