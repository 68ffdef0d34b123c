/*
 * Describes a web-page login or live request: getCommand picks the command from the live flag, and
 * fillBundle writes only the authorize URL, built from the app id, request type, state and scope,
 * together with a request code.
 */
package com.kwai.opensdk.login.kwailogin.h5login;

import android.os.Bundle;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.common.BaseRequest;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.common.OpenUrls;

public class H5LoginRequest extends BaseRequest {
    private String scope;
    private String state;
    private String requestType;
    private boolean live;

    public H5LoginRequest(String scope, String state, String requestType, boolean live) {
        this.scope = scope;
        this.state = state;
        this.requestType = requestType;
        this.live = live;
    }

    @Override
    public String getCommand() {
        // True gives "kwai.h5.live" and false gives "kwai.h5.login"; the live flag changes nothing
        // but the command.
        return  (live?"kwai.h5.live":"kwai.h5.login");
    }

    @Override
    public void fillBundle(Bundle bundle) {
        // super.writeToBundle is not called here; the page receives only the authorize URL and
        // request code 1000, matching the code startLogin uses.
        bundle.putString("extra_url", OpenUrls.getAuthorizeUrl(KwaiAPIFactory.getAppId(), requestType, state, scope, KwaiAPIFactory.getContext()));
        bundle.putInt("extra_request_code", KwaiWebViewActivity.REQUEST_CODE_LOGIN);
    }
}
