package com.kwai.opensdk.login.request.result;

import android.os.Bundle;
import android.text.TextUtils;

import com.kwai.opensdk.common.BaseResponse;
import com.kwai.opensdk.common.CommonConstant;

/**
 * The Kwai app's answer to an authorization request (login, live, watch-live or bind). Error code
 * 1 with a code means success; -1 means the user left without an answer.
 */
public class LoginResult extends BaseResponse {
    private String code;
    private String extra;
    private String openServiceToken;
    private String tokenExtra;

    public LoginResult(Bundle bundle) {
        parseFrom(bundle);
    }

    @Override
    public void parseFrom(Bundle bundle) {
        super.parseFrom(bundle);
        code = bundle.getString("kwai_response_code");
        extra = bundle.getString("kwai_state");
        openServiceToken = bundle.getString("kwai_response_open_service_token");
        tokenExtra = bundle.getString("kwai_response_token_extra");
    }

    public boolean isSuccess() {
        return getErrorCode() == CommonConstant.SUCCESS && !TextUtils.isEmpty(code);
    }

    public String getCode() {
        return code;
    }

    /**
     * The state sent with the request, handed back unchanged.
     */
    public String getExtra() {
        return extra;
    }

    public String getOpenServiceToken() {
        return openServiceToken;
    }

    public String getTokenExtra() {
        return tokenExtra;
    }
}
