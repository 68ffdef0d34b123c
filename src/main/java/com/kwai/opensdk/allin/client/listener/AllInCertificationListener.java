/*
 * Callback for a certification result: success, or an error code with a message.
 */
package com.kwai.opensdk.allin.client.listener;

public interface AllInCertificationListener {

    void onSuccess();

    void onError(int code, String message);
}
