/*
 * Parses the login redirect URL carried in an Intent's "result" extra into a response, taking the
 * code, state and error message from its query parameters.
 */
package com.kwai.opensdk.login.h5;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.kwai.opensdk.common.BaseResponse;

public class H5LoginResult extends BaseResponse {

  private String code;
  private String state;

  public H5LoginResult(Intent intent) {
    super();
    // A null intent or an empty result leaves code null and sets no error message.
    if (intent != null) {
      String resultUrl = intent.getStringExtra("result");
      if (!TextUtils.isEmpty(resultUrl)) {
        Uri uri = Uri.parse(resultUrl);
        code = uri.getQueryParameter("code");
        state = uri.getQueryParameter("STATE");
        setErrorMsg(uri.getQueryParameter("error_msg"));
      }
    }
  }

  public String getCode() {
    return code;
  }
}
