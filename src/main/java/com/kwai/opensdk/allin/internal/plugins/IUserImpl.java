/*
 * Base user plugin with no-op actions, whose supported capabilities come from one static list of
 * method names.
 */
package com.kwai.opensdk.allin.internal.plugins;

import com.kwai.opensdk.allin.internal.plugins.interfaces.IUser;

public abstract class IUserImpl implements IUser {

    @Override
    public void login() {
    }

    @Override
    public void logoff() {
    }

    @Override
    public void realNameRegister() {
    }


    /**
     * Shared by all subclasses; while it is null every name is unsupported, and matching is exact
     * and case-sensitive.
     */
    public static String[] methods = null;

    @Override
    public boolean isMethodSupport(String method) {

        if (methods != null) {
            for (String checkingMethod : methods) {
                if (checkingMethod.equals(method)) {
                    return true;
                }
            }
        }
        return false;
    }
}
