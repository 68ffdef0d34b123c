package com.kwai.opensdk.common;

import android.os.Bundle;

import com.kwai.opensdk.KwaiAPIFactory;

public abstract class BaseRequest {
    private String callingPackage;

    public void setCallingPackage(String callingPackage) {
        this.callingPackage = callingPackage;
    }

    public abstract String getCommand();

    /**
     * 向bundle中添加参数
     */
    public void writeToBundle(Bundle bundle) {
        // Subclasses that add parameters should call this too so these keys are always present.
        bundle.putString("kwai_command", getCommand());
        bundle.putString("kwai_request_app_id", KwaiAPIFactory.getAppId());
        // Null unless setCallingPackage was called.
        bundle.putString("kwai_request_calling_package", callingPackage);
    }
}
