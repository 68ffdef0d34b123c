/*
 * Listener-based account actions, each advertised through IUser.isMethodSupport under these
 * constant names; UserPluginManager calls them only when the plugin also implements this
 * interface.
 */
package com.kwai.opensdk.allin.internal.plugins.interfaces;

import com.kwai.opensdk.allin.client.enums.UserLoginType;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;

public interface IUserV2 {
    String LOGIN2 = "login-v2";
    String REFRESH_TOKEN = "REFRESH_TOKEN";
    String AUTO_LOGIN = "AUTO_LOGIN";


    boolean login(AllInUserListener listener, UserLoginType loginType, boolean needRequestPermission);

    boolean refreshToken(AllInUserListener listener);

    boolean autoLogin(AllInUserListener listener);

    boolean isSupportLoginWithoutUi(UserLoginType loginType);

}
