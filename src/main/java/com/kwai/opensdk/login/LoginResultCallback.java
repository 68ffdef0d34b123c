package com.kwai.opensdk.login;

/**
 * Receiver for a finished login's LoginResponse; KwaiLoginView implements it.
 */
public interface LoginResultCallback {
    void handleLoginResult(LoginResponse loginResponse);
}
