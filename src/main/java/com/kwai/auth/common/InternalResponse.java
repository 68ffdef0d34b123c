/*
 * Reads the Kwai app's answer bundle exactly as LoginResult does, adding nothing of its own.
 */
package com.kwai.auth.common;

import android.os.Bundle;

import com.kwai.opensdk.login.request.result.LoginResult;

/**
 * The Kwai app's answer to an authorization request, read with the open SDK's bundle keys.
 */
public class InternalResponse extends LoginResult {
    public InternalResponse(Bundle bundle) {
        super(bundle);
    }
}
