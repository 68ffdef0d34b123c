/*
 * Turns login, logout, real-name, query and payment outcomes into UserPluginManager state,
 * SDKReport events and listener callbacks on the UI thread. For login, checkUserInfo either uses
 * "ks" user info directly or posts the user info fields as a JSON body to the login URL on a
 * background task. parseLoginResult then reads the reply, stores the AccountModel and login
 * status, reports, and hands off to onLoginSuccess or onLoginFail. Throughout, the isAutoLogin and
 * isRefreshToken flags choose both the report event and the listener, with isAutoLogin checked
 * first. All callers share the single instance from getInstance, which holds no other state.
 */
package com.kwai.opensdk.allin.internal.server;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.kwai.opensdk.allin.client.Code;
import com.kwai.opensdk.allin.client.enums.KwaiGameAccountType;
import com.kwai.opensdk.allin.client.enums.LoginStatusType;
import com.kwai.opensdk.allin.client.listener.AllInCertificationListener;
import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.client.listener.AllInPayListener;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.listener.AllinLogoutListener;
import com.kwai.opensdk.allin.client.listener.SdkInnerConnectListener;
import com.kwai.opensdk.allin.client.model.AccountModel;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.client.model.PayResultModel;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.auth.utils.ThreadUtil;
import com.kwai.opensdk.allin.internal.log.SDKReport;
import com.kwai.opensdk.allin.internal.manager.TaskDispatchManager;
import com.kwai.opensdk.allin.internal.plugins.AllInPay;
import com.kwai.opensdk.allin.internal.plugins.UserPluginManager;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.NetUtil;
import com.kwai.opensdk.allin.internal.utils.NetworkUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AllInServer {

    private AllInServer() {
    }

    /**
     * Created eagerly when the class loads; the private constructor makes this the only instance.
     */
    private final static AllInServer server = new AllInServer();

    public static AllInServer getInstance() {
        return server;
    }


    public static final String TAG = "SERVER";

    /**
     * The argument order differs from the five-argument overload: the flags come before userInfo
     * here. No inner listener is passed, so success always reaches the app listener.
     */
    public void checkUserInfo(String channel, boolean isRefreshToken, boolean isAutoLogin, String userInfo) {
       checkUserInfo(channel, userInfo, isRefreshToken, isAutoLogin, null);
    }

    /**
     * Returns at once for other channels; their outcome reaches listeners later, from a background
     * thread and then the UI thread.
     */
    public void checkUserInfo(final String channel, final String userInfo, final boolean isRefreshToken, final boolean isAutoLogin, final SdkInnerConnectListener sdkInnerConnectListener) {

        // the "ks" channel's user info is used as the login result itself
        if ("ks".equals(channel)) {
            parseLoginResult(userInfo, userInfo, isRefreshToken, isAutoLogin, sdkInnerConnectListener);
        } else {

            // A null network type is treated as offline: onLoginFail reports and posts the failure
            // without sending any request.
            if (null == NetworkUtil.getNetWorkType(GlobalData.getContext())) {
                onLoginFail(isRefreshToken, isAutoLogin, Code.ERROR_CODE_NETWORK_ERROR, "net error");
            } else {

                // postFormJSON blocks for up to its 5-minute timeouts, so the whole request and
                // parse run on AsyncTask's shared executor.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // buildUrl adds these as query parameters, using "&" if the login URL
                        // already has a "?".
                        Map<String, String> data = new HashMap<>();
                        data.put("platform", channel);
                        data.put("app_id", DataUtil.getAppId());
                        String serverUrl = NetUtil.buildUrl(Constant.getLoginUrl(), data);
                        Map<String, String> params = new HashMap<String, String>();
                        try {
                            // Each top-level key of userInfo becomes a body field, and getString
                            // turns numbers and booleans into text, so {"a":1} is sent as
                            // {"a":"1"}. If userInfo is not valid JSON the error is only logged
                            // and the request still goes out; an empty map makes buildJson return
                            // null, which is sent as an empty body.
                            JSONObject obj = new JSONObject(userInfo);
                            Iterator<String> it = obj.keys();
                            while (it.hasNext()) {
                                String key = it.next();
                                params.put(key, obj.getString(key));
                            }

                        } catch (Exception ex) {
                            Flog.e(AllInServer.TAG, ex.getMessage() + "");
                        }
                        // postFormJSON returns null on a non-200 status or an exception. That null
                        // is only logged here and then passed on, so parseLoginResult fails it
                        // with "result is null".
                        String result = NetUtil.postFormJSON(serverUrl, params, NetUtil.getDefaultHeaders());
                        if (TextUtils.isEmpty(result)) {
                            Flog.e(AllInServer.TAG, "登录失败:" + result);
                        }

                        parseLoginResult(result, userInfo, isRefreshToken, isAutoLogin, sdkInnerConnectListener);
                    }
                });
            }
        }
    }

    /**
     * For the "ks" channel, result and userInfo are the same string. userInfo is read only to pick
     * the report type.
     */
    private void parseLoginResult(String result, String userInfo, final boolean isRefreshToken, final boolean isAutoLogin, SdkInnerConnectListener sdkInnerConnectListener) {

        boolean isReLogin = false;
        try {
            // A missing key gives false; unparseable userInfo is logged and also leaves false.
            isReLogin = new JSONObject(userInfo).optBoolean("loginByRefreshToken");
        } catch (Exception e) {
            Flog.e(AllInServer.TAG, e.getMessage());
        }

        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject resultObject = new JSONObject(result);
                // "result" is required: if it is missing or not a number, the JSONException below
                // fails the login as "Server result JSON error". A missing or JSON-null
                // "error_msg" becomes "".
                final int resultCode = resultObject.getInt("result");
                final String msg = resultObject.isNull("error_msg") ? "" : resultObject.getString("error_msg");
                final AccountModel finalModel;
                if (resultCode == Code.SERVER_SUCCESS) {
                    String gameId = resultObject.getString("game_id");
                    String gameToken = resultObject.getString("game_token");
                    // The value is discarded, but getString still throws when "token_sign" is
                    // absent, so a reply without it fails the same way as one without game_id.
                    resultObject.getString("token_sign");

                    // Both are optional: a missing ts gives 0 and a missing open_id gives "".
                    long timestamp = resultObject.optLong("ts");
                    final String unionId = resultObject.optString("open_id");

                    AccountModel model = new AccountModel();

                    model.setGameId(gameId);
                    model.setGameToken(gameToken);

                    model.setUnionId(unionId);

                    // optInt gives 0 for a missing or non-numeric loginType, so that case counts
                    // as Mobile only if Mobile's ordinal is 0; any other value becomes App.
                    if (resultObject.optInt("loginType") == KwaiGameAccountType.Mobile.ordinal()) {
                        model.setAccountType(KwaiGameAccountType.Mobile);
                    } else {
                        model.setAccountType(KwaiGameAccountType.App);
                    }


                    finalModel = model;
                    // Stored on this worker thread before the UI callback is posted, so anything
                    // reading UserPluginManager sees the login before the app listener fires.
                    UserPluginManager.getInstance().setAccountModel(model);
                    UserPluginManager.getInstance().setLoginStatus(LoginStatusType.LOGIN_SUCCESSED);

                    Map<String, String> reportData = new HashMap<String, String>();
                    reportData.put("result", "1");
                    // "2" when userInfo carried loginByRefreshToken, otherwise "1".
                    reportData.put("type", isReLogin ? "2" : "1");
                    // When both flags are true, AUTO_LOGIN is reported and the refresh-token event
                    // is not.
                    if (isAutoLogin) {
                        SDKReport.report(SDKReport.ALLIN_SDK_AUTO_LOGIN, reportData);
                    } else if (isRefreshToken) {
                        SDKReport.report(SDKReport.ALLIN_SDK_REFRESH_TOKEN, reportData);
                    } else {
                        SDKReport.report(SDKReport.ALLIN_SDK_LOGIN, reportData);
                    }

                    TaskDispatchManager.dispatchStop();

                    if (sdkInnerConnectListener != null) {
                        // Called on the current thread, which is a worker thread for non-"ks"
                        // channels, with the ts value, or 0 if it was absent.
                        sdkInnerConnectListener.onLoginSuccess(DataUtil.getAppId(), gameId, gameToken, timestamp);
                    }
                    // Stops here when the inner listener declines: the account, status and success
                    // report stay in place, but the app listener is never called.
                    if (sdkInnerConnectListener != null && !sdkInnerConnectListener.canCallSuccessToCp()) {
                        return;
                    }

                } else {
                    finalModel = null;
                    Map<String, String> reportData = new HashMap<String, String>();
                    // The report always carries "-1003", whatever code the server sent. The
                    // server's code and message still reach onLoginFail, which sends its own
                    // second report with them.
                    reportData.put("result", "-1003");
                    reportData.put("type", isReLogin ? "2" : "1");

                    if (isAutoLogin) {
                        SDKReport.report(SDKReport.ALLIN_SDK_AUTO_LOGIN, reportData);
                    } else if (isRefreshToken) {
                        SDKReport.report(SDKReport.ALLIN_SDK_REFRESH_TOKEN, reportData);
                    } else {
                        SDKReport.report(SDKReport.ALLIN_SDK_LOGIN, reportData);
                    }

                    // The stored AccountModel is not cleared on a server-side failure, only the
                    // status.
                    UserPluginManager.getInstance().setLoginStatus(LoginStatusType.NONE_LOGIN);

                }

                Flog.d("登录", "登入结束，是否成功:" + (resultCode == Code.SERVER_SUCCESS));

                // finalModel is non-null only on the success branch, so it alone picks the
                // callback.
                ThreadUtil.executeUI(new Runnable() {
                    @Override
                    public void run() {
                        Flog.d("login", "call listener");
                        if (finalModel != null) {
                            onLoginSuccess(isRefreshToken, isAutoLogin, finalModel);
                        } else {
                            onLoginFail(isRefreshToken, isAutoLogin, resultCode, msg);
                        }
                    }
                });

            } catch (JSONException e) {
                // Covers non-JSON bodies and missing required fields. onLoginFail is called on
                // this thread and posts its own UI callback.
                Flog.logException(e);
                onLoginFail(isRefreshToken, isAutoLogin, Code.ERROR_CODE_NETWORK_ERROR, "Server result JSON error");
            }
        } else {
            // Also reached for the "ks" channel when its userInfo is empty.
            onLoginFail(isRefreshToken, isAutoLogin, Code.ERROR_CODE_NETWORK_ERROR, "result is null");
        }
    }

    /**
     * Calls the listener on the caller's thread without posting to the UI thread, and sends no
     * report; parseLoginResult reaches it from its UI runnable.
     */
    public void onLoginSuccess(final boolean isRefreshToken, final boolean isAutoLogin, final AccountModel finalModel) {
        UserPluginManager.getInstance().setLoginStatus(LoginStatusType.LOGIN_SUCCESSED);
        AllInUserListener userLoginSuccessListener;
        if (isAutoLogin) {
            userLoginSuccessListener = UserPluginManager.getInstance().getAutoLoginListener();
        } else if (isRefreshToken) {
            userLoginSuccessListener = UserPluginManager.getInstance().getRefreshTokenListener();
        } else {
            userLoginSuccessListener = UserPluginManager.getInstance().getLoginListener();
        }
        if (userLoginSuccessListener != null) {
            Flog.d("login", "call successlistener");
            userLoginSuccessListener.onSuccess(finalModel);
        }
    }

    public void onLoginFail(final boolean isRefreshToken, final boolean isAutoLogin, final int code, final String errorMsg) {
        // The status is reset right away on the calling thread. The listener is looked up only
        // when the UI runnable runs, so it is whichever one is registered at that moment.
        UserPluginManager.getInstance().setLoginStatus(LoginStatusType.NONE_LOGIN);
        Map<String, String> reportData = new HashMap<String, String>();
        // Three codes map to fixed report values 100, 102 and 103 with fixed messages. Any other
        // code is reported as its own number with the caller's message; the listener always gets
        // the original code and message.
        if (code == Code.ERROR_CODE_OPERATION_CANCELED) {
            reportData.put("result", "100");
            reportData.put("error_msg", "cancel by user");
        } else if (code == Code.ERROR_CODE_NOT_LOGIN) {
            reportData.put("result", "102");
            reportData.put("error_msg", "not login");
        } else if (code == Code.ERROR_CODE_SCOPE_CHANGE_NEED_RELOGIN) {
            reportData.put("result", "103");
            reportData.put("error_msg", "scope change,need relogin");
        } else {
            reportData.put("result", String.valueOf(code));
            reportData.put("error_msg", errorMsg);
        }
        if (isAutoLogin) {
            SDKReport.report(SDKReport.ALLIN_SDK_AUTO_LOGIN, reportData);
        } else if (isRefreshToken) {
            SDKReport.report(SDKReport.ALLIN_SDK_REFRESH_TOKEN, reportData);
        } else {
            SDKReport.report(SDKReport.ALLIN_SDK_LOGIN, reportData);
        }

        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                AllInUserListener userLoginFailListener;
                if (isAutoLogin) {
                    userLoginFailListener = UserPluginManager.getInstance().getAutoLoginListener();
                } else if (isRefreshToken) {
                    userLoginFailListener = UserPluginManager.getInstance().getRefreshTokenListener();
                } else {
                    userLoginFailListener = UserPluginManager.getInstance().getLoginListener();
                }
                if (userLoginFailListener != null) {
                    Flog.d("login", "call listener");
                    userLoginFailListener.onError(code, errorMsg);
                }
            }
        });
    }

    /**
     * The status is reset at once, but the account is cleared only on the UI thread after the
     * logout listener's onSuccess, so that listener can still read it.
     */
    public void onLoginOut() {
        UserPluginManager.getInstance().setLoginStatus(LoginStatusType.NONE_LOGIN);
        Map<String, String> reportData = new HashMap<String, String>();
        reportData.put("result", "1");
        SDKReport.report(SDKReport.ALLIN_SDK_LOGOUT, reportData);

        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                AllinLogoutListener listener = UserPluginManager.getInstance().getLogoutListener();
                if (listener != null) {
                    listener.onSuccess();
                }
                UserPluginManager.getInstance().clearAccountModel();
            }
        });
    }

    /**
     * Unlike a successful logout, this leaves the login status and account unchanged.
     */
    public void onLoginOutFail(final int code, final String errorMsg) {
        Map<String, String> reportData = new HashMap<String, String>();
        reportData.put("result", code + "");
        reportData.put("error_msg", errorMsg);
        SDKReport.report(SDKReport.ALLIN_SDK_LOGOUT, reportData);

        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                AllinLogoutListener listener = UserPluginManager.getInstance().getLogoutListener();
                if (listener != null) {
                    listener.onError(code, errorMsg);
                }
            }
        });
    }

    /**
     * Sends no report. With no certification listener registered, the result is dropped.
     */
    public void onRealNameResult(final int code, final String msg) {

        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                AllInCertificationListener listener = UserPluginManager.getInstance().getCertificationListener();
                if (listener != null) {
                    if (code == Code.SUCCESS) {
                        listener.onSuccess();
                    } else {
                        listener.onError(code, msg);
                    }
                }
            }
        });
    }

    /**
     * Code 0 delivers resultJson as the query result. Any other code passes resultJson as the
     * error message.
     */
    public void onQueryResult(final int code, final String resultJson) {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                // Only the plain login listener is used, never the auto-login or refresh-token
                // one.
                AllInUserListener listener = UserPluginManager.getInstance().getLoginListener();
                if (listener == null) {
                    return;
                }
                if (code == Code.SUCCESS) {
                    listener.onQueryResult(resultJson);
                } else {
                    listener.onError(code, resultJson);
                }
            }
        });
    }

    /**
     * The init listener is used only when no user listener is set.
     */
    public void onResult(final int code, final String msg) {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                AllInUserListener listener = UserPluginManager.getInstance().getLoginListener();
                if (listener != null) {
                    // Only onError is called here, whatever the code.
                    listener.onError(code, msg);
                } else {
                    AllInInitListener allInListener = GlobalData.getAllInSdkListener();
                    if (allInListener != null) {
                        allInListener.onError(code, msg);
                    }
                }
            }
        });
    }

    /**
     * The listener is notified before the report is sent. 3003 is reported as a user cancel
     * (result 100).
     */
    public void onPayFail(final int code, final String msg) {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                AllInPayListener listener = AllInPay.getInstance().getListener();
                if (listener != null) {
                    listener.onError(code, msg);
                }
            }
        });

        if (code == 3003) {
            Map<String, String> params = new HashMap<>();
            params.put("result", "100");
            params.put("error_msg", "cancel by user");
            SDKReport.report(SDKReport.ALLIN_SDK_PAY, params);
        } else {
            // Other codes are reported unchanged with the caller's message.
            Map<String, String> params = new HashMap<>();
            params.put("result", "" + code);
            params.put("error_msg", msg);
            SDKReport.report(SDKReport.ALLIN_SDK_PAY, params);
        }

    }

    /**
     * Reports result 2 with the order id. The pay listener gets the given code with the fixed
     * message "error".
     */
    public void checkOrderInfo(final int code, final PayModel info) {

        // If building the extension throws, the report still goes out with result 2 and no
        // extension.
        Map<String, String> params = new HashMap<>();
        params.put("result", String.valueOf(2));
        try {
            JSONObject extension = new JSONObject();
            extension.put("order_id", info.getOrderId());
            params.put("extension", extension.toString());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        SDKReport.report(SDKReport.ALLIN_SDK_PAY, params);

        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                AllInPayListener listener = AllInPay.getInstance().getListener();
                if (listener != null) {
                    listener.onError(code, "error");
                }
            }
        });
    }

    /**
     * A null model is replaced by a new one. The extension argument always overwrites the model's
     * extension.
     */
    public void checkPayInfo(final String responseString, final String extension, PayResultModel resultModel) {
        if (resultModel == null) {
            resultModel = new PayResultModel();
        }
        // The model's extension is replaced before toJSON, so the report carries the new value.
        resultModel.setExtension(extension);

        Map<String, String> params = new HashMap<>();
        params.put("result", "1");
        params.put("extension", resultModel.toJSON());
        SDKReport.report(SDKReport.ALLIN_SDK_PAY, params);

        final PayResultModel finalResultModel = resultModel;
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                AllInPayListener listener = AllInPay.getInstance().getListener();
                if (listener != null) {
                    // The listener gets the same model instance that was reported.
                    listener.finish(finalResultModel);
                }
            }
        });
    }
}
