/*
 * Wraps the game account HTTP endpoints: user-name lookup, token refresh, anonymous and code
 * login, live-streaming credentials, account binding and logout. Each public method follows the
 * same path: check the required strings, stop when NetworkUtil reports no active network type,
 * build a parameter map, send it with the headers from buildHeaders, and compare the JSON reply's
 * "result" field with CommonConstant.SUCCESS. Methods that return a response object report an
 * empty or unparseable reply as CODE_HTTP_NETWORK_TIMEOUT, and errorMessage turns any of these
 * codes into a user-facing message. A successful refresh, anonymous login or code login also
 * stores the new refresh token through LocalStore.
 */
package com.kwai.opensdk.update;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.bind.BindResponse;
import com.kwai.opensdk.common.CommonConstant;
import com.kwai.opensdk.common.OpenUrls;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.util.PackageUtil;
import com.kwai.opensdk.common.util.LocalStore;
import com.kwai.opensdk.common.util.DeviceIdUtil;
import com.kwai.opensdk.common.util.HttpUtil;
import com.kwai.opensdk.common.util.Logger;
import com.kwai.opensdk.common.util.NetworkUtil;
import com.kwai.opensdk.live.LiveInfo;
import com.kwai.opensdk.login.LoginResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AccountApi {

    /**
     * Returns the server's user_name for a game token, or "" for missing arguments, no network, an
     * empty reply or a parse failure, so callers cannot tell these cases apart from an account
     * whose name is empty.
     */
    public static String getUserName(Context context, String appId, String gameId, String gameToken) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(gameId) || TextUtils.isEmpty(gameToken)) {
            // A non-empty token is logged only as "***"; an empty or null one is printed as is,
            // which shows which argument failed.
            Logger.e("GameTokenManager", " appId is " + appId + " gameId " + gameId + " gameToken " + (TextUtils.isEmpty(gameToken) ? gameToken : "***"));
            return "";
        }

        // A null network type is treated as offline, and no request is made.
        if (NetworkUtil.getActiveNetworkType(context) == null) {
            return "";
        }

        String url = OpenUrls.getBaseUrl() + "/game/user_info";
        Map<String, String> params = new HashMap<>(3);
        params.put("app_id", appId);
        params.put("game_id", gameId);
        params.put("game_token", gameToken);

        // The three values go out as GET query parameters.
        String response = HttpUtil.httpGet(url, params, buildHeaders(context));
        JSONObject json;
        if (!TextUtils.isEmpty(response)) {
            try {
                json = new JSONObject(response);
                // The "" default means a reply without user_name returns "" instead of throwing.
                return json.optString("user_name", "");
            } catch (Throwable t) {
                Logger.e("GameTokenManager", " verificationGameToken " + t.toString());
            }
        }
        return "";
    }

    /**
     * Exchanges a refresh token for a new GameToken, returning null for missing arguments, no
     * network, a non-success result or a reply that cannot be parsed. For example, a success reply
     * with game_token "g", token_sign "s" and refresh_token "r" returns GameToken(gameId, "g",
     * "s") and stores "r".
     */
    public static GameToken refreshGameToken(Context context, String appId, String gameId, String refreshToken) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(gameId) || TextUtils.isEmpty(refreshToken)) {
            Logger.e("GameTokenManager", " appId is " + appId + " gameId " + gameId + " refreshToken " + (TextUtils.isEmpty(refreshToken) ? refreshToken : "***"));
            return null;
        }

        if (NetworkUtil.getActiveNetworkType(context) == null) {
            return null;
        }

        String url = OpenUrls.getBaseUrl() + "/game/refresh_token";
        Map<String, String> params = new HashMap<>(3);
        params.put("app_id", appId);
        params.put("game_id", gameId);
        params.put("refresh_token", refreshToken);

        String response = HttpUtil.httpPostForm(url, params, buildHeaders(context));
        JSONObject json;
        if (!TextUtils.isEmpty(response)) {
            try {
                json = new JSONObject(response);
                // A reply without a result field reads as 0 and is compared like any other code.
                int result = json.optInt("result", 0);
                if (result == CommonConstant.SUCCESS) {
                    String gameToken = json.optString("game_token");
                    String tokenSign = json.optString("token_sign");
                    // optString without a default passes "" to LocalStore when the reply has no
                    // refresh_token.
                    LocalStore.saveRefreshToken(context, json.optString("refresh_token"), "kwai");
                    // The game id comes from the caller's argument, not from the reply.
                    return new GameToken(gameId, gameToken, tokenSign);
                }
            } catch (Throwable t) {
                Logger.e("GameTokenManager", " verificationGameToken " + t.toString());
            }
        }
        return null;

    }

    /**
     * On success the refresh_token from the response is saved through LocalStore under the "kwai"
     * channel, together with returning the token.
     */
    public static LoginResponse loginAnonymous(Context context, String appId) {
        // One response object is created up front and returned on every path with an error code
        // set; a game token is attached only on success.
        LoginResponse loginResult = new LoginResponse();
        if (TextUtils.isEmpty(appId)) {
            loginResult.setErrorCode(CommonConstant.CODE_HTTP_ERROR_PARAMETER_ERROR);
            return loginResult;
        }

        if (NetworkUtil.getActiveNetworkType(context) == null) {
            loginResult.setErrorCode(CommonConstant.CODE_HTTP_ERROR_NO_NETWORK);
            return loginResult;
        }

        String url = OpenUrls.getBaseUrl() + "/game/anonymous";
        Map<String, String> params = new HashMap<>(1);
        params.put("app_id", appId);

        String response = HttpUtil.httpPostForm(url, params, buildHeaders(context));

        JSONObject json;
        if (!TextUtils.isEmpty(response)) {
            try {
                json = new JSONObject(response);
                int result = json.optInt("result", 0);
                // The server's own code is copied even when it is not SUCCESS, so callers receive
                // codes that errorMessage can map.
                loginResult.setErrorCode(result);
                if (result == CommonConstant.SUCCESS) {
                    // Unlike refreshGameToken, the game id is read from the reply, and token_sign
                    // falls back to "".
                    GameToken gameToken = new GameToken(json.optString("game_id"), json.optString("game_token"), json.optString("token_sign", ""));
                    LocalStore.saveRefreshToken(context, json.optString("refresh_token"), "kwai");
                    loginResult.setGameToken(gameToken);
                }
                return loginResult;
            } catch (Throwable t) {
                Logger.e("GameTokenManager", " verificationGameToken " + t.toString());
            }
        }
        // Both an empty reply and a parse failure end here and are reported as a timeout.
        loginResult.setErrorCode(CommonConstant.CODE_HTTP_NETWORK_TIMEOUT);
        return loginResult;
    }

    /**
     * The app id travels in the query string and the code in the form body. A new LoginResponse is
     * built on each early return, so no state is shared between calls.
     */
    public static LoginResponse loginByCode(Context context, String appId, String code) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(code)) {
            LoginResponse loginResult = new LoginResponse();
            loginResult.setErrorCode(CommonConstant.CODE_HTTP_ERROR_PARAMETER_ERROR);
            return loginResult;
        }

        if (NetworkUtil.getActiveNetworkType(context) == null) {
            LoginResponse loginResult = new LoginResponse();
            loginResult.setErrorCode(CommonConstant.CODE_HTTP_ERROR_NO_NETWORK);
            return loginResult;
        }

        String url = OpenUrls.getBaseUrl() + "/game/login?platform=ks&app_id=" + appId;
        Map<String, String> params = new HashMap<>(1);
        params.put("code", code);

        LoginResponse loginResult = new LoginResponse();
        String response = HttpUtil.httpPostForm(url, params, buildHeaders(context));
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject json = new JSONObject(response);
                int result = json.optInt("result", 0);
                // The result code is stored before the success check, so a failed login still
                // carries the server's code.
                loginResult.setErrorCode(result);
                if (result == CommonConstant.SUCCESS) {
                    GameToken gameToken = new GameToken(json.optString("game_id"), json.optString("game_token"), json.optString("token_sign", ""));
                    loginResult.setGameToken(gameToken);

                    String refreshToken = json.optString("refresh_token");
                    // The refresh token is stored only inside the success branch, after the game
                    // token is attached.
                    LocalStore.saveRefreshToken(context, refreshToken, "kwai");
                }
                // The result code is logged at error level for every parsed reply, success
                // included.
                Logger.e("login", "getLoginTokenError:" + result);
                return loginResult;
            } catch (Throwable t) {
                Logger.e("GameTokenManager", " verificationGameToken " + t.toString());
            }
        }
        loginResult.setErrorCode(CommonConstant.CODE_HTTP_NETWORK_TIMEOUT);
        return loginResult;
    }

    /**
     * Fetches live-streaming credentials for an existing game token with a GET request. On SUCCESS
     * it copies uid, service_token, ssecurity, user_head, user_gender and user_name into the
     * LiveInfo; otherwise only the result code is set, with the same local failure codes as the
     * login methods.
     */
    public static LiveInfo getLiveToken(Context context, String appId, String gameId, String gameToken) {
        LiveInfo liveInfo = new LiveInfo();
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(gameId) || TextUtils.isEmpty(gameToken)) {
            liveInfo.setResultCode(CommonConstant.CODE_HTTP_ERROR_PARAMETER_ERROR);
            return liveInfo;
        }

        if (NetworkUtil.getActiveNetworkType(context) == null) {
            liveInfo.setResultCode(CommonConstant.CODE_HTTP_ERROR_NO_NETWORK);
            return liveInfo;
        }

        String url = OpenUrls.getBaseUrl() + "/game/live/token";
        Map<String, String> params = new HashMap<>(3);
        params.put("app_id", appId);
        params.put("game_id", gameId);
        params.put("game_token", gameToken);

        String response = HttpUtil.httpGet(url, params, buildHeaders(context));
        JSONObject json;
        if (!TextUtils.isEmpty(response)) {
            try {
                json = new JSONObject(response);
                int result = json.optInt("result", 0);
                // Set before the field copy, so a non-success reply still returns the server's
                // code.
                liveInfo.setResultCode(result);
                if (result == CommonConstant.SUCCESS) {
                    liveInfo.setUserId(json.optString("uid"));
                    liveInfo.setServiceToken(json.optString("service_token"));
                    liveInfo.setSsecurity(json.optString("ssecurity"));
                    liveInfo.setUserIcon(json.optString("user_head"));
                    liveInfo.setUserGender(json.optString("user_gender"));
                    liveInfo.setUserName(json.optString("user_name"));
                }
                return liveInfo;
            } catch (Throwable t) {
                Logger.e("GameTokenManager", " verificationGameToken " + t.toString());
            }
        }
        liveInfo.setResultCode(CommonConstant.CODE_HTTP_NETWORK_TIMEOUT);
        return liveInfo;
    }

    /**
     * Only appId and code are checked here. gameId and gameToken go into the query string
     * URL-encoded.
     */
    public static LiveInfo authLive(Context context, String appId, String gameId, String gameToken, String code) {
        LiveInfo liveInfo = new LiveInfo();
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(code)) {
            liveInfo.setResultCode(CommonConstant.CODE_HTTP_ERROR_PARAMETER_ERROR);
            return liveInfo;
        }

        if (NetworkUtil.getActiveNetworkType(context) == null) {
            liveInfo.setResultCode(CommonConstant.CODE_HTTP_ERROR_NO_NETWORK);
            return liveInfo;
        }

        // Encoding the game values keeps characters such as & or = in a token from splitting the
        // query; appId is inserted as given.
        String url = OpenUrls.getBaseUrl() + "/game/live/auth?platform=ks&app_id=" + appId + "&game_id=" + Uri.encode(gameId) + "&game_token=" + Uri.encode(gameToken);
        Map<String, String> params = new HashMap<>(1);
        params.put("code", code);


        String response = HttpUtil.httpPostForm(url, params, buildHeaders(context));
        JSONObject json;
        if (!TextUtils.isEmpty(response)) {
            try {
                json = new JSONObject(response);
                int result = json.optInt("result", 0);
                liveInfo.setResultCode(result);
                // The same fields as getLiveToken are copied, so both paths yield the same
                // LiveInfo on success.
                if (result == CommonConstant.SUCCESS) {
                    liveInfo.setUserId(json.optString("uid"));
                    liveInfo.setServiceToken(json.optString("service_token"));
                    liveInfo.setSsecurity(json.optString("ssecurity"));
                    liveInfo.setUserIcon(json.optString("user_head"));
                    liveInfo.setUserGender(json.optString("user_gender"));
                    liveInfo.setUserName(json.optString("user_name"));
                }
                return liveInfo;
            } catch (Throwable t) {
                Logger.e("GameTokenManager", " verificationGameToken " + t.toString());
            }
        }
        liveInfo.setResultCode(CommonConstant.CODE_HTTP_NETWORK_TIMEOUT);
        return liveInfo;
    }

    /**
     * Binds the game account named by gameId and gameToken, which go URL-encoded in the query, to
     * the account behind code, which goes in the form body. All four values are required, and only
     * the result code is read from the reply; nothing is stored locally.
     */
    public static BindResponse bindAccount(Context context, String appId, String code, String gameId, String gameToken) {
        BindResponse bindResponse = new BindResponse();
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(code) || TextUtils.isEmpty(gameId) || TextUtils.isEmpty(gameToken)) {
            bindResponse.setErrorCode(CommonConstant.CODE_HTTP_ERROR_PARAMETER_ERROR);
            return bindResponse;
        }

        if (NetworkUtil.getActiveNetworkType(context) == null) {
            bindResponse.setErrorCode(CommonConstant.CODE_HTTP_ERROR_NO_NETWORK);
            return bindResponse;
        }

        String url = OpenUrls.getBaseUrl() + "/game/bind?platform=ks&app_id=" + appId + "&game_id=" + Uri.encode(gameId) + "&game_token=" + Uri.encode(gameToken);
        Map<String, String> params = new HashMap<>(1);
        params.put("code", code);

        String response = HttpUtil.httpPostForm(url, params, buildHeaders(context));
        JSONObject json;
        if (!TextUtils.isEmpty(response)) {
            try {
                json = new JSONObject(response);
                int result = json.optInt("result", 0);
                bindResponse.setErrorCode(result);
                // Any reply that parses returns here, whatever its result value.
                return bindResponse;
            } catch (Throwable t) {
                Logger.e("GameTokenManager", " verificationGameToken " + t.toString());
            }
        }
        bindResponse.setErrorCode(CommonConstant.CODE_HTTP_NETWORK_TIMEOUT);
        return bindResponse;
    }

    /**
     * Sends the logout request and only logs the reply, so callers receive no result. Missing
     * arguments, a null context or no network make it return without a request.
     */
    public static void logout(Context context, String appId, String gameId, String gameToken) {
        if (context == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(gameId) || TextUtils.isEmpty(gameToken)) {
            return;
        }

        if (NetworkUtil.getActiveNetworkType(context) == null) {
            return;
        }
        String url = OpenUrls.getBaseUrl() + "/game/logout";
        Map<String, String> params = new HashMap<>(3);
        params.put("app_id", appId);
        params.put("game_id", gameId);
        params.put("game_token", gameToken);

        String response = HttpUtil.httpPostForm(url, params, buildHeaders(context));
        Logger.i("logoff", response);
    }

    /**
     * Builds the device headers sent with every request in this class. The network type is read
     * again here, so it reflects the state at send time, and appending "" to the package name
     * turns a null into the text "null".
     */
    private static Map<String, String> buildHeaders(Context context) {
        Map<String, String> headers = new HashMap<>();
        headers.put("device-id", DeviceIdUtil.getDeviceId(context));
        headers.put("os", "android");
        headers.put("device-model", DeviceIdUtil.getDeviceModel());
        headers.put("network-TYPE", NetworkUtil.getActiveNetworkType(context));
        headers.put("sdk-version", KwaiAPIFactory.getVersion());
        headers.put("app-version", PackageUtil.getVersionName(context));
        headers.put("package", context.getPackageName() + "");
        return headers;
    }

    /**
     * Maps a result code to a Chinese user message. The local codes set by the methods above are
     * checked first, then fixed server codes, each paired with its own message text. -1 maps to an
     * empty message, and any other code gets a generic login-failed message with the number
     * appended, e.g. 42 gives "登录失败,errorCode:42".
     */
    public static String errorMessage(int result) {
        if (result == CommonConstant.CODE_HTTP_ERROR_NO_NETWORK) {
            return "请检查网络是否正常";
        } else if (result == CommonConstant.CODE_HTTP_ERROR_PARAMETER_ERROR) {
            return "请求参数有误，请稍后重试";
        } else if (result == CommonConstant.CODE_HTTP_NETWORK_TIMEOUT) {
            return "请求超时，请稍后重试";
        } else if (result == CommonConstant.CODE_HTTP_SERVER_ERROR) {
            return "服务器异常，请稍后重试";
        } else if (result == CommonConstant.CODE_BIND_CANCEL_NO_TOKEN) {
            return "用户未登录！";
        } else if (result == CommonConstant.CODE_BIND_CANCEL_TOKEN_EXPIRED) {
            return "登录信息已过期，请重新登录";
        } else if (result == 100200100) {
            return "参数错误!";
        } else if (result == 100200500) {
            return "服务器内部错误";
        } else if (result == 100201000) {
            return "服务器执行绑定失败";
        } else if (result == 100201001) {
            return "授权失败，登录信息失效";
        } else if (result == 100201101) {
            return "绑定失败，快手账号已绑定其他账号";
        } else if (result == 100201102) {
            return "绑定失败,该账号已绑定其他快手账号";
        } else if (result == 100202000) {
            return "登录身份异常";
        } else if (result == 100202001) {
            return "登录信息失效";
        } else if (result == -1) {
            return "";
        }

        return "登录失败,errorCode:" + result;
    }
}
