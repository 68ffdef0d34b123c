/*
 * Basic account actions plus a capability query keyed by the name constants declared here.
 */
package com.kwai.opensdk.allin.internal.plugins.interfaces;

public interface IUser {
    String LOGIN = "login";
    String LOGOFF = "logoff";
    String REALNAMEREGISTER = "realNameRegister";

    void login();
    void logoff();
    void realNameRegister();
    boolean isMethodSupport(String method);
}
