/*
 * Callback that receives the outcome of a bind attempt.
 */
package com.kwai.opensdk.bind;

public interface BindResponseListener {
    void onBindResponse(BindResponse bindResponse);
}
