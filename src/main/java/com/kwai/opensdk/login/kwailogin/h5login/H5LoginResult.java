/*
 * Reads the login outcome from an intent's result string extra. The string is parsed as a URI, and
 * its code, STATE and error_msg query parameters are taken.
 */
package com.kwai.opensdk.login.kwailogin.h5login;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.kwai.opensdk.common.BaseResponse;

public class H5LoginResult extends BaseResponse {
    private String code;
    private String state;

    public H5LoginResult(Intent intent) {
        super();
        // A null intent or an empty result leaves code and state null and leaves the error message
        // unset.
        if (intent != null) {
            String result = intent.getStringExtra("result");
            if(!TextUtils.isEmpty(result)) {
                Uri uri = Uri.parse(result);
                code = uri.getQueryParameter("code");
                state = uri.getQueryParameter("STATE");
                setErrorMsg(uri.getQueryParameter("error_msg"));
            }
        }
    }

    public String getCode() {
        return this.code;
    }

}
