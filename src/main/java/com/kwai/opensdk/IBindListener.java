/*
 * Bind callback: onSuccess when binding succeeds, otherwise onFail with an error code and message.
 */
package com.kwai.opensdk;

public interface IBindListener {
    void onSuccess();
    void onFail(int errcode, String errMsg);
}
