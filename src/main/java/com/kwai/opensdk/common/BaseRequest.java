/*
 * Base for requests sent as a Bundle: fillBundle writes the subclass's command, the app id from
 * KwaiAPIFactory and the calling package under fixed keys.
 */
package com.kwai.opensdk.common;

import android.os.Bundle;

import com.kwai.opensdk.KwaiAPIFactory;

/**
 * Title : base 请求
 */
public abstract class BaseRequest {

    private String callingPackage;

    public void setCallingPackage(String callingPackage) {
        this.callingPackage = callingPackage;
    }

    public abstract String getCommand();

    public void fillBundle(Bundle bundle) {
        bundle.putString("kwai_command", getCommand());
        bundle.putString("kwai_request_app_id", KwaiAPIFactory.getAppId());
        // Stays null unless setCallingPackage was called first.
        bundle.putString("kwai_request_calling_package", callingPackage);
    }
}
