/*
 * Adapts the open SDK's login API to the AllIn user plugin interface for the "ks" channel. The
 * methods array lists the AllIn user operations this plugin offers. Each operation gets the SDK
 * through api(), which also registers one shared login listener, and acts on the last activity
 * AllIn has seen. Outcomes arrive later through that listener, which turns a GameToken into the
 * JSON user info AllInServer checks, or maps the error code, and passes the refresh and auto-login
 * flags along. The AllInUserListener arguments are never used; results reach AllIn only through
 * AllInServer.
 */
package com.kwai.sdk;

import android.app.Activity;

import com.kwai.opensdk.IKwaiAPI;
import com.kwai.opensdk.ILoginListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.KwaiLoginListenerType;
import com.kwai.opensdk.ResultCode;
import com.kwai.opensdk.allin.client.Code;
import com.kwai.opensdk.allin.client.enums.UserLoginType;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.manager.ConfigManager;
import com.kwai.opensdk.allin.internal.plugins.IUserImpl;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IUser;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IUserV2;
import com.kwai.opensdk.allin.internal.server.AllInServer;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.login.KwaiLoginType;

import org.json.JSONObject;

/**
 * The "ks" channel user plugin: logs in, refreshes and logs off through the open SDK and hands
 * the outcome to AllInServer.
 */
public class KwaiUser extends IUserImpl implements IUserV2 {

    public KwaiUser() {
        methods = new String[]{IUser.LOGIN, IUser.LOGOFF, LOGIN2, REFRESH_TOKEN, AUTO_LOGIN};
    }

    private final ILoginListener loginListener = new ILoginListener() {
        @Override
        public void onSuccess(GameToken gameToken, KwaiLoginListenerType type) {
            // The type sets AllInServer's two flags: REFRESH sets the refresh flag, AUTO_LOGIN the
            // auto-login flag, and any other type, such as APP_OR_PHONE, sets neither.
            AllInServer.getInstance().checkUserInfo("ks", type == KwaiLoginListenerType.REFRESH,
                    type == KwaiLoginListenerType.AUTO_LOGIN, toUserInfo(gameToken));
        }

        @Override
        public void onFail(int errorCode, String errorMsg, KwaiLoginListenerType type) {
            AllInServer.getInstance().onLoginFail(type == KwaiLoginListenerType.REFRESH,
                    type == KwaiLoginListenerType.AUTO_LOGIN, toAllInCode(errorCode), errorMsg);
        }

        @Override
        public void onSwitchAccount(GameToken gameToken) {
            // An account switch is reported as a plain new login, with both flags false.
            AllInServer.getInstance().checkUserInfo("ks", false, false, toUserInfo(gameToken));
        }
    };

    /**
     * The open SDK as it is now started; the listener is registered once, as the SDK keeps each
     * listener only once.
     */
    private IKwaiAPI api() {
        IKwaiAPI api = KwaiAPIFactory.createKwaiAPI();
        // Registration comes before the caller's request starts, so the listener is already in
        // place when any outcome is delivered.
        api.registerLoginListener(loginListener);
        return api;
    }

    private Activity activity() {
        return ActivityLifeCycleManager.getInstance().getLastActivity();
    }

    @Override
    public void login() {
        // When ConfigManager disables phone login, login is forced to the Kwai app type; otherwise
        // the overload without a type is used.
        if (ConfigManager.isDisableMoblieLogin()) {
            api().login(activity(), KwaiLoginType.APP);
        } else {
            api().login(activity());
        }
    }

    @Override
    public boolean login(AllInUserListener listener, UserLoginType loginType, boolean needRequestPermission) {
        // loginType and needRequestPermission are not consulted; this behaves exactly like
        // login(), and true only means the request was started.
        login();
        return true;
    }

    @Override
    public boolean refreshToken(AllInUserListener listener) {
        // Returns true at once; the new token or the failure arrives later through loginListener.
        api().refreshToken(activity());
        return true;
    }

    @Override
    public boolean autoLogin(AllInUserListener listener) {
        api().autoLogin(activity());
        return true;
    }

    @Override
    public boolean isSupportLoginWithoutUi(UserLoginType loginType) {
        // Answers true for every login type.
        return true;
    }

    @Override
    public void logoff() {
        // Unlike login, logoff reports synchronously: true means a session was cleared and AllIn
        // hears of a logout; false means there was no login, reported as ERROR_CODE_NOT_LOGIN.
        if (api().logoff()) {
            AllInServer.getInstance().onLoginOut();
        } else {
            AllInServer.getInstance().onLoginOutFail(Code.ERROR_CODE_NOT_LOGIN, "not login");
        }
    }

    /**
     * The "ks" channel's user info is the login result AllInServer parses.
     */
    private static String toUserInfo(GameToken gameToken) {
        // Sets result to SERVER_SUCCESS so AllInServer can read the string as a server login
        // reply, then adds the token's fields and refresh flag. A JSONException is swallowed, so
        // the string may lack later keys but is never null.
        JSONObject obj = new JSONObject();
        try {
            obj.put("result", Code.SERVER_SUCCESS);
            obj.put("game_id", gameToken.getGameId());
            obj.put("game_token", gameToken.getGameToken());
            obj.put("token_sign", gameToken.getTokenSign());
            obj.put("open_id", gameToken.getOpenId());
            obj.put("loginType", gameToken.getLoginType());
            obj.put("loginByRefreshToken", gameToken.isLoginByRefreshToken());
        } catch (Exception ignored) {
        }
        return obj.toString();
    }

    /**
     * The open SDK's codes that AllIn names itself; any other code is passed through.
     */
    private static int toAllInCode(int errorCode) {
        // Both a refresh without a login and an auto-login with no account collapse into one AllIn
        // code, ERROR_CODE_NOT_LOGIN.
        switch (errorCode) {
            case ResultCode.LOGIN_FAIL_CANCEL_BY_USER:
                return Code.ERROR_CODE_OPERATION_CANCELED;
            case ResultCode.LOGIN_FAIL_CANCEL_APP_NO_INSTALL_OR_NOT_SUPPORT:
                return Code.ERROR_CODE_KWAI_APP_NOT_INSTALL;
            case ResultCode.LOGIN_FAIL_REFRESH_TOKEN_WITHOUT_LOGIN:
            case ResultCode.AUTO_LOGIN_FAIL_NO_ACCOUNT:
                return Code.ERROR_CODE_NOT_LOGIN;
            case ResultCode.AUTO_LOGIN_FAIL_SCOPE_CHANGE:
                return Code.ERROR_CODE_SCOPE_CHANGE_NEED_RELOGIN;
            default:
                return errorCode;
        }
    }
}
