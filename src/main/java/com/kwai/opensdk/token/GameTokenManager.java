/*
 * Static helpers that call the login host's game endpoints and turn the JSON replies into SDK
 * result objects. Each request method checks its inputs and for an active network, builds a URL on
 * CommonConstant.getLoginHost(), adds the shared headers from buildHeaders, sends, and reads the
 * integer "result" field against CommonConstant.SUCCESS. A successful login or refresh first syncs
 * ServerTimeManager with the reply's ts, then stores the returned refresh token through LocalStore
 * under LOGIN_TYPE. The live-token methods fill a LiveInfo the same way. getErrorMessage maps the
 * codes set here, plus fixed server codes, to user text. No state is kept between calls.
 */
package com.kwai.opensdk.token;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.common.CommonConstant;
import com.kwai.opensdk.common.ServerTimeManager;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.globalconfig.GlobalConfigHolder;
import com.kwai.opensdk.common.util.DeviceIdUtil;
import com.kwai.opensdk.common.util.HttpUtil;
import com.kwai.opensdk.common.util.Logger;
import com.kwai.opensdk.common.util.NetworkUtil;
import com.kwai.opensdk.common.util.PackageUtil;
import com.kwai.opensdk.common.util.LocalStore;
import com.kwai.opensdk.common.util.ResourceUtil;
import com.kwai.opensdk.live.LiveInfo;
import com.kwai.opensdk.login.KwaiLoginType;
import com.kwai.opensdk.login.LoginResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 作用于服务端交互，对token和解析的管理
 */
public class GameTokenManager {
    /**
     * Log tag shared by every error message in this class.
     */
    private static final String TAG = "GameTokenManager";
    /**
     * Key under which loginByKwai stores the refresh token through LocalStore.saveRefreshToken.
     */
    public static final String LOGIN_TYPE = "kwai";

    /**
     * 刷新token
     *
     * @param appId        appId
     * @param refreshToken 上次登录获取的refreshToken
     * @return 登录返回参数
     */
    public static LoginResponse refreshToken(Context context, String appId,
                                             GameToken gameToken, String refreshToken) {

        // Invalid input returns null rather than an error response. A server failure returns a
        // LoginResponse, so callers must handle both shapes.
        if (gameToken == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(gameToken.getGameId())
                || TextUtils.isEmpty(refreshToken)) {
            // Bad inputs are logged only in the test environment. The refresh token is printed
            // only when it is empty; any real value shows as ***.
            if (GlobalConfigHolder.isTestEnv()) {
                Logger.e(TAG, " appId is " + appId + " gameId " +
                        (gameToken == null ? null : gameToken.getGameId()) + " refreshToken "
                        + (TextUtils.isEmpty(refreshToken) ? refreshToken : "***"));
            }

            return null;
        }

        //检查网络
        String networkType = NetworkUtil.getActiveNetworkType(context);
        // With no active network nothing is sent, and null is returned as for bad input.
        if (networkType == null) {
            Logger.e(TAG, " refreshToken error  , network is error");
            return null;
        }

        // Refresh posts a form body with all three fields. loginByKwai instead puts the app id in
        // the query and posts JSON.
        String serverUrl = CommonConstant.getLoginHost() + "/game/refresh_token";

        Map<String, String> params = new HashMap<>(3);
        params.put("app_id", appId);
        params.put("game_id", gameToken.getGameId());
        params.put("refresh_token", refreshToken);

        String responseData;
        // 表单的方式请求数据
        Map<String, String> headers = buildHeaders(context);
        // A null or empty body skips parsing, because TextUtils.isEmpty treats both as empty, and
        // ends at the null return below.
        responseData = HttpUtil.httpPostForm(serverUrl, params, headers);

        if (!TextUtils.isEmpty(responseData)) {
            try {
                JSONObject jsonObject = new JSONObject(responseData);
                // A missing result field reads as 0 and is then compared with SUCCESS like any
                // other code.
                int code = jsonObject.optInt("result", 0);
                LoginResponse loginResponse;
                if (code == CommonConstant.SUCCESS) {
                    // 成功
                    String openGameToken = jsonObject.optString("game_token");
                    String openTokenSign = jsonObject.optString("token_sign");
                    long ts = jsonObject.optLong("ts");
                    // optString returns an empty string for a missing key. The open id therefore
                    // falls back to the old token's whenever the reply omits it or sends it empty.
                    String openId = TextUtils.isEmpty(jsonObject.optString("open_id")) ? gameToken.getOpenId() : jsonObject.optString("open_id");

                    // The server clock is set from ts before the token is built; a missing ts
                    // passes 0.
                    ServerTimeManager.getInstance().initServerTime(context, ts);
                    // Only the token string, its signature and possibly the open id change. Game
                    // id, tourist and stand-alone flags, and login type are copied from the old
                    // token.
                    GameToken newGameToken = new GameToken(gameToken.getGameId(), openGameToken,
                            openTokenSign, gameToken.isTourist(), gameToken.isStandAlone(), gameToken.getLoginType(), openId);
                    // The server rotates the refresh token; an empty one leaves the stored one.
                    LocalStore.saveRefreshToken(context, jsonObject.optString("refresh_token"), LOGIN_TYPE);
                    // A success response carries the SUCCESS code and the new token but no error
                    // message.
                    loginResponse = new LoginResponse();
                    loginResponse.setErrorCode(CommonConstant.SUCCESS);
                    loginResponse.setGameToken(newGameToken);
                    return loginResponse;
                } else {
                    // A failure response carries only the server code, with no token and no
                    // message.
                    loginResponse = new LoginResponse();
                    loginResponse.setErrorCode(jsonObject.optInt("result"));
                    Logger.e(TAG, " refreshToken error code: " + jsonObject.optInt("result"));
                    return loginResponse;
                }

            } catch (Throwable e) {
                // Any parse or runtime error is only logged. It then falls through to the null
                // return, so callers see the same result as for an empty reply.
                Logger.e(TAG, " refreshToken " + e.toString());
            }
        }
        // Reached on an empty reply or a caught error; the log says network error in both cases.
        Logger.e(TAG, " refreshToken error  , network is error");
        return null;
    }

    /**
     * 获取kwai code登录
     *
     * @param appId        appId
     * @param code         ，kwai 返回 auth code
     * @return 登录返回参数
     */
    public static LoginResponse loginByKwai(Context context, String appId, String code,
                                            boolean forceToLogin, boolean isTourist, KwaiLoginType loginType) {
        // The response object is created up front, so every exit, including bad input, returns a
        // non-null LoginResponse with an error code, unlike refreshToken.
        LoginResponse loginResponse = new LoginResponse();
        // Only appId and code are checked here; loginType is not.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(code)) {
            loginResponse.setErrorCode(CommonConstant.CODE_HTTP_ERROR_PARAMETER_ERROR);
            return loginResponse;
        }

        //检查网络
        String networkType = NetworkUtil.getActiveNetworkType(context);
        if (networkType == null) {
            Logger.e(TAG, " loginByKwai error  , network is error");
            loginResponse.setErrorCode(CommonConstant.CODE_HTTP_ERROR_NO_NETWORK);
            return loginResponse;
        }

        // Platform and the unencoded app id go in the query string. The auth code is the only body
        // parameter, sent with httpPostJson.
        String serverUrl = CommonConstant.getLoginHost() + "/game/login?platform=ks&app_id=" + appId;

        Map<String, String> params = new HashMap<>(1);
        params.put("code", code);


        String responseData;

        Map<String, String> headers = buildHeaders(context);
        responseData = HttpUtil.httpPostJson(serverUrl, params, headers);


        if (!TextUtils.isEmpty(responseData)) {
            try {
                JSONObject jsonObject = new JSONObject(responseData);
                int resultCode = jsonObject.optInt("result", 0);
                String errorMsg = jsonObject.optString("error_msg");
                // Code and message are set before the success check, so a failed login still
                // reports them. On success errorMsg holds whatever error_msg held, an empty string
                // when absent.
                loginResponse.setErrorCode(resultCode);
                loginResponse.setErrorMsg(errorMsg);

                if (resultCode == CommonConstant.SUCCESS) {
                    long ts = jsonObject.optLong("ts");

                    // The shared server clock is updated from the reply's ts before the token is
                    // created, as in refreshToken.
                    ServerTimeManager.getInstance().initServerTime(context, ts);

                    // isTourist and the ordinal of loginType are stored as given; forceToLogin is no
                    // token flag, so the token is not stand-alone. A null loginType throws here, and
                    // the catch below turns the result into -10002.
                    GameToken gameToken = new GameToken(jsonObject.optString("game_id"),
                            jsonObject.optString("game_token"), jsonObject.optString("token_sign", ""), isTourist, false,
                            loginType.ordinal(), jsonObject.optString("open_id"));

                    // The token is attached only on success; a failed login leaves the response
                    // without one.
                    loginResponse.setGameToken(gameToken);
                    //保存refreshToken
                    LocalStore.saveRefreshToken(context, jsonObject.optString("refresh_token"), LOGIN_TYPE);
                } else {
                    Logger.e(TAG, " loginByKwai error code: " + resultCode + " msg:" + errorMsg);
                }
                // Any reply that parses returns here, whether it succeeded or not.
                return loginResponse;
            } catch (Throwable e) {
                Logger.e(TAG, " loginByKwai " + e.toString());
            }
        }
        Logger.e(TAG, " loginByKwai error  , network is timeout");
        // An empty reply and a caught error both end as CODE_HTTP_NETWORK_TIMEOUT. This overwrites
        // any code that was set above before the error.
        loginResponse.setErrorCode(CommonConstant.CODE_HTTP_NETWORK_TIMEOUT);
        return loginResponse;
    }


    /**
     * 获取直播 auth 信息
     *
     * @param appId        appId
     * @param gameId       游戏id
     * @param gameToken    game_token
     * @param isAnchor     主播 or 观众
     * @return 直播信息
     */
    public static LiveInfo getLiveToken(Context context, String appId,
                                        String gameId, String gameToken, boolean isAnchor) {
        // Every exit returns this LiveInfo, with a result code always set.
        LiveInfo liveInfo = new LiveInfo();
        // All of appId, gameId and gameToken are required; a missing one returns the parameter
        // error without a request.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(gameId)
                || TextUtils.isEmpty(gameToken)) {
            liveInfo.setResultCode(CommonConstant.CODE_HTTP_ERROR_PARAMETER_ERROR);
            return liveInfo;
        }

        String networkType = NetworkUtil.getActiveNetworkType(context);
        if (networkType == null) {
            liveInfo.setResultCode(CommonConstant.CODE_HTTP_ERROR_NO_NETWORK);
            Logger.e(TAG, " getLiveToken error  , network is error");
            return liveInfo;
        }

        String serverUrl;
        // isAnchor picks the streaming endpoint, otherwise the watching one; both take the same
        // three parameters.
        if (isAnchor) {
            serverUrl = CommonConstant.getLoginHost() + "/game/live/token";
        } else {
            serverUrl = CommonConstant.getLoginHost() + "/game/watch-live/token";
        }

        Map<String, String> params = new HashMap<>(3);
        params.put("app_id", appId);
        params.put("game_id", gameId);
        params.put("game_token", gameToken);

        String responseData;
        Map<String, String> headers = buildHeaders(context);
        // Unlike the other requests, this one uses httpGet with the parameter map.
        responseData = HttpUtil.httpGet(serverUrl, params, headers);

        if (!TextUtils.isEmpty(responseData)) {
            try {
                JSONObject jsonObject = new JSONObject(responseData);
                int code = jsonObject.optInt("result", 0);
                String errorMsg = jsonObject.optString("error_msg");
                // Code and message are stored before the success check, so a failure still carries
                // the server's reason to getErrorMessage.
                liveInfo.setResultCode(code);
                liveInfo.setErrorMsg(errorMsg);
                // User fields are filled only on success; each missing key becomes an empty string
                // through optString.
                if (code == CommonConstant.SUCCESS) {
                    //成功
                    liveInfo.setUserId(jsonObject.optString("uid"));
                    liveInfo.setServiceToken(jsonObject.optString("service_token"));
                    liveInfo.setSsecurity(jsonObject.optString("ssecurity"));
                    liveInfo.setUserIcon(jsonObject.optString("user_head"));
                    liveInfo.setUserGender(jsonObject.optString("user_gender"));
                    liveInfo.setUserName(jsonObject.optString("user_name"));
                } else {
                    Logger.e(TAG, " getLiveToken error  , code:" + code + " msg:" + errorMsg);
                }
                return liveInfo;
            } catch (Throwable e) {
                Logger.e(TAG, " getLiveToken error " + e.toString());
            }
        }
        Logger.e(TAG, " getLiveToken error  , server timout");
        // An empty reply or a caught parse error is reported as a timeout, replacing any code set
        // before the error.
        liveInfo.setResultCode(CommonConstant.CODE_HTTP_NETWORK_TIMEOUT);
        return liveInfo;
    }

    /**
     * 获取直播 auth 信息
     *
     * @param appId        appId
     * @param code         ，kwai 返回 auth code
     * @param isAnchor     主播 or 观众
     * @return 直播信息
     */
    public static LiveInfo getLiveTokenByKwai(Context context, String appId, String gameId, String gameToken,
                                              String code, boolean isAnchor) {
        // Every exit returns this LiveInfo, with a result code always set.
        LiveInfo liveInfo = new LiveInfo();
        // Only appId and code are required. gameId and gameToken go into the query encoded; a
        // null one becomes the text null.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(code)) {
            liveInfo.setResultCode(CommonConstant.CODE_HTTP_ERROR_PARAMETER_ERROR);
            return liveInfo;
        }

        String networkType = NetworkUtil.getActiveNetworkType(context);
        // No network returns CODE_HTTP_ERROR_NO_NETWORK before any URL is built.
        if (networkType == null) {
            Logger.e(TAG, " getLiveTokenByKwai error  , network is error");
            liveInfo.setResultCode(CommonConstant.CODE_HTTP_ERROR_NO_NETWORK);
            return liveInfo;
        }

        String serverUrl;
        if (isAnchor) {
            // The game id and token are URL-encoded into the query; only the auth code is sent in
            // the JSON body.
            serverUrl = CommonConstant.getLoginHost() + "/game/live/auth?platform=ks&app_id=" + appId + "&game_id=" + Uri.encode(gameId) + "&game_token=" + Uri.encode(gameToken);
        } else {
            // The viewer URL has the same query shape as the anchor one, with only the path
            // differing.
            serverUrl = CommonConstant.getLoginHost() + "/game/watch-live/auth?platform=ks&app_id=" + appId + "&game_id=" + Uri.encode(gameId) + "&game_token=" + Uri.encode(gameToken);
        }

        Map<String, String> params = new HashMap<>(1);
        params.put("code", code);


        String responseData;

        Map<String, String> headers = buildHeaders(context);
        // Headers are built after the network check, and the body holds only the auth code.
        responseData = HttpUtil.httpPostJson(serverUrl, params, headers);


        if (!TextUtils.isEmpty(responseData)) {
            try {
                JSONObject jsonObject = new JSONObject(responseData);
                int resultCode = jsonObject.optInt("result", 0);
                String errorMsg = jsonObject.optString("error_msg");
                // As in getLiveToken, code and message are stored before the success check.
                liveInfo.setResultCode(resultCode);
                liveInfo.setErrorMsg(errorMsg);

                // The same reply keys fill the same LiveInfo fields as in getLiveToken.
                if (resultCode == CommonConstant.SUCCESS) {
                    //成功
                    liveInfo.setUserId(jsonObject.optString("uid"));
                    liveInfo.setServiceToken(jsonObject.optString("service_token"));
                    liveInfo.setSsecurity(jsonObject.optString("ssecurity"));
                    liveInfo.setUserIcon(jsonObject.optString("user_head"));
                    liveInfo.setUserGender(jsonObject.optString("user_gender"));
                    liveInfo.setUserName(jsonObject.optString("user_name"));

                } else {
                    Logger.e(TAG, " getLiveTokenByKwai error  , code:" + resultCode + " msg:" + errorMsg);
                }
                return liveInfo;
            } catch (Throwable e) {
                Logger.e(TAG, " getLiveTokenByKwai " + e.toString());
            }
        }
        Logger.e(TAG, " getLiveTokenByKwai error  , server timeout");
        // Both an empty reply and a caught error end with the timeout code.
        liveInfo.setResultCode(CommonConstant.CODE_HTTP_NETWORK_TIMEOUT);
        return liveInfo;
    }

    /**
     * @param appId        appId
     * @param gameId       游戏id
     * @param gameToken    game_token
     */
    public static void logout(Context context, String appId, String gameId, String gameToken) {
        // Unlike the other requests, a null context is also rejected. Every invalid input, like a
        // missing network, returns silently because there is no result to report.
        if (context == null || TextUtils.isEmpty(appId) ||
                TextUtils.isEmpty(gameId) || TextUtils.isEmpty(gameToken)) {
            return;
        }

        String networkType = NetworkUtil.getActiveNetworkType(context);
        if (networkType == null) {
            return;
        }

        // Logout posts a form with the same three fields that getLiveToken sends.
        String serverUrl = CommonConstant.getLoginHost() + "/game/logout";

        Map<String, String> params = new HashMap<>(3);
        params.put("app_id", appId);
        params.put("game_id", gameId);
        params.put("game_token", gameToken);


        // 表单的方式请求数据
        Map<String, String> headers = buildHeaders(context);
        // The reply is discarded, so the caller never learns whether the server accepted the
        // logout.
        HttpUtil.httpPostForm(serverUrl, params, headers);
    }

    /**
     * Builds a new header map on each call, reading device, package and SDK values fresh each
     * time. network-type is queried again here, after the caller's own network check.
     */
    private static Map<String, String> buildHeaders(Context context) {
        Map<String, String> headers = new HashMap<>();
        headers.put("device-id", GlobalConfigHolder.getDeviceId(context));
        headers.put("os-version", Build.VERSION.RELEASE);
        headers.put("device-model", DeviceIdUtil.getDeviceModel());
        headers.put("network-type", NetworkUtil.getActiveNetworkType(context));
        headers.put("sdk-version", KwaiAPIFactory.getVersion());
        headers.put("app-version", PackageUtil.getVersionName(context));
        // Joining with an empty string turns a null package name into the text null. It also turns
        // the version code into text.
        headers.put("package", "" + context.getPackageName());
        headers.put("app-version-code", "" + PackageUtil.getVersionCode(context));
        // These four headers are fixed strings sent with every request from this class.
        headers.put("os", "android");
        headers.put("user-agent", "game-cloud-sdk");
        headers.put("channel", "ks");
        headers.put("cp", "msdk");

        return headers;
    }

    /**
     * 错误信息描述
     *
     * @param errMsgFromServer 如果 errMsgFromServer 有值，就用服务端返回的错误描述
     */
    public static String getErrorMessage(int errorCode, String errMsgFromServer) {
        // A non-empty server message always wins, whatever the code.
        if (!TextUtils.isEmpty(errMsgFromServer)) {
            return errMsgFromServer;
        }
        // Codes are tested in this order: first the local codes that this class and the bind flow
        // use, then fixed server codes. Each maps to a named string resource read through the
        // context held by KwaiAPIFactory.
        if (errorCode == CommonConstant.CODE_HTTP_ERROR_NO_NETWORK) {
            return ResourceUtil.getStringByName(KwaiAPIFactory.getContext(), "kwai_opensdk_check_network");
        } else if (errorCode == CommonConstant.CODE_HTTP_ERROR_PARAMETER_ERROR) {
            return ResourceUtil.getStringByName(KwaiAPIFactory.getContext(), "kwai_opensdk_http_error_param");
        } else if (errorCode == CommonConstant.CODE_HTTP_NETWORK_TIMEOUT) {
            return ResourceUtil.getStringByName(KwaiAPIFactory.getContext(), "kwai_opensdk_http_timeout");
        } else if (errorCode == CommonConstant.CODE_HTTP_SERVER_ERROR) {
            return ResourceUtil.getStringByName(KwaiAPIFactory.getContext(), "kwai_opensdk_server_error");
        } else if (errorCode == CommonConstant.CODE_BIND_CANCEL_NO_TOKEN) {
            return ResourceUtil.getStringByName(KwaiAPIFactory.getContext(), "kwai_opensdk_no_token");
        } else if (errorCode == CommonConstant.CODE_BIND_CANCEL_TOKEN_EXPIRED) {
            return ResourceUtil.getStringByName(KwaiAPIFactory.getContext(), "kwai_opensdk_token_expired");
        } else if (errorCode == 100200100) {
            return ResourceUtil.getStringByName(KwaiAPIFactory.getContext(), "kwai_opensdk_server_error_param");
        } else if (errorCode == 100200500) {
            return ResourceUtil.getStringByName(KwaiAPIFactory.getContext(), "kwai_opensdk_server_inner_error");
        } else if (errorCode == 100201000) {
            return ResourceUtil.getStringByName(KwaiAPIFactory.getContext(), "kwai_opensdk_server_bind_error");
        } else if (errorCode == 100201001) {
            return ResourceUtil.getStringByName(KwaiAPIFactory.getContext(), "kwai_opensdk_server_login_expired");
        } else if (errorCode == 100201101) {
            return ResourceUtil.getStringByName(KwaiAPIFactory.getContext(), "kwai_opensdk_bind_fail_has_bind_ther_account");
        } else if (errorCode == 100201102) {
            return ResourceUtil.getStringByName(KwaiAPIFactory.getContext(), "kwai_opensdk_bind_fail_this_account_has_bind");
        } else if (errorCode == 100202000) {
            return ResourceUtil.getStringByName(KwaiAPIFactory.getContext(), "kwai_opensdk_login_user_error");
        } else if (errorCode == 100202001) {
            return ResourceUtil.getStringByName(KwaiAPIFactory.getContext(), "kwai_opensdk_login_user_expired");
        } else if (errorCode == -1) {
            // -1 yields an empty string, not the generic message.
            return "";
        } else {
            // Any other code is formatted into the generic resource as text. For example, 42, if
            // it matches none of the codes above, is passed as the string 42.
            return String.format(ResourceUtil.getStringByName(KwaiAPIFactory.getContext(), "kwai_opensdk_login_error"), errorCode + "");
        }
    }
}
