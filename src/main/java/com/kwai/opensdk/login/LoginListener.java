/*
 * Callback through which a login outcome is delivered as a LoginResponse.
 */
package com.kwai.opensdk.login;

public interface LoginListener {

    void onLoginResponse(LoginResponse result);

}
