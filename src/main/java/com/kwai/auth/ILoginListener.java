/*
 * Callbacks for one authorization: success with the parsed answer, failure with a text code and a
 * number, or cancel.
 */
package com.kwai.auth;

import com.kwai.auth.common.InternalResponse;

/**
 * Outcome of one authorization request to the Kwai app.
 */
public interface ILoginListener {
    void onSuccess(InternalResponse response);

    void onFailed(String failedCode, int errorCode, String errorMsg);

    void onCancel();
}
