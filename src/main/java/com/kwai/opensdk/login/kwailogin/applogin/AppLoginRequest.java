/*
 * Holds the parameters of an app login request and writes them into a Bundle after the base
 * request fields. The live flag switches the command between kwai.live and kwai.login.
 */
package com.kwai.opensdk.login.kwailogin.applogin;

import android.os.Bundle;

import com.kwai.opensdk.common.BaseRequest;

/**
 *  登录请求实体
 * @see AppLoginRequest#fillBundle(Bundle)
 *
 */
public final class AppLoginRequest extends BaseRequest {

    private String scope;
    private String state;
    private String requestType;
    private boolean live;

    public AppLoginRequest(String scope, String state, String requestType, boolean live) {
        this.scope = scope;
        this.state = state;
        this.requestType = requestType;
        this.live = live;
    }

    @Override
    public String getCommand() {
        return (live?"kwai.live":"kwai.login");
    }

    @Override
    public void fillBundle(Bundle bundle) {
        super.fillBundle(bundle);
        bundle.putString("kwai_request_scope", scope);
        bundle.putString("kwai_state", state);
        bundle.putString("kwai_request_type", requestType);
    }

}
