/*
 * Mutable settings holder passed to setupConfig, holding scopes, an app id, a
 * mobile-login-disabled flag and a UE4 engine flag. These default to null or false until set.
 */
package com.kwai.opensdk.allin.client;

import java.util.Collection;
import java.util.List;

public class Config {
    private List<String> mScope;
    private String mAppId;
    private boolean mDisableMoblieLogin;
    private boolean mIsUE4Engine;

    public void setScope(List<String> scopes) {
        this.mScope = scopes;
    }

    /**
     * Returns the stored list itself, typed as Collection; it is null until setScope is called.
     */
    public Collection<String> getScope() {
        return mScope;
    }

    public String getAppId() {
        return mAppId;
    }

    public void setAppId(String appId) {
        this.mAppId = appId;
    }

    public boolean isDisableMoblieLogin() {
        return mDisableMoblieLogin;
    }

    /**
     * Only sets the flag; calling setMobileLogin(true) is the way to clear it.
     */
    public void disableMoblieLogin() {
        this.mDisableMoblieLogin = true;
    }

    /**
     * Turns phone-number login on or off; false sets the same flag as disableMoblieLogin().
     */
    public void setMobileLogin(boolean isMobileLogin) {
        this.mDisableMoblieLogin = !isMobileLogin;
    }

    public boolean isUE4Engine() {
        return mIsUE4Engine;
    }

    public void setIsUE4Engine(boolean isUE4Engine) {
        this.mIsUE4Engine = isUE4Engine;
    }
}
