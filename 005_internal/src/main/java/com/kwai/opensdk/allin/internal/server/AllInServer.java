package com.kwai.opensdk.allin.internal.server;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.client.listener.AllInPayListener;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.listener.SdkUserListener;
import com.kwai.opensdk.allin.client.model.AccountModel;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.client.model.PayResultModel;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.log.SDKReport;
import com.kwai.opensdk.allin.internal.plugins.AllInPay;
import com.kwai.opensdk.allin.internal.plugins.AllInUser;
import com.kwai.opensdk.allin.internal.push.PushImpl;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.NetUtil;
import com.kwai.opensdk.allin.internal.utils.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton. It reports login, logout, query and pay outcomes and delivers them to
 * listeners on the UI thread.
 */
public class AllInServer {

    public static final String TAG = "SERVER";
    private static final AllInServer server = new AllInServer();

    private AllInServer() {
    }

    public static AllInServer getInstance() {
        return server;
    }

    public void checkUserInfo(final String channel, final String userInfo, final boolean isSwitchAccount) {
        checkUserInfo(channel, userInfo, isSwitchAccount, null);
    }

    /**
     * Checks login credentials on a background thread. The optional listener gets only the success
     * callback. The user listener gets success, switch-account or error.
     */
    public void checkUserInfo(final String channel, final String userInfo,
                              final boolean isSwitchAccount, final SdkUserListener listener) {
        // With no network type, this fails at once with 1000 and starts no background work.
        if (NetworkUtil.getNetWorkType(GlobalData.getContext()) == null) {
            onLoginFail(1000, "net error");
            return;
        }

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                String result;
                // For "ks", userInfo is already the server response and no request is made. Other
                // channels post userInfo to the login URL.
                if ("ks".equals(channel)) {
                    result = userInfo;
                } else {
                    Map<String, String> params = new HashMap<>();
                    params.put("platform", channel);
                    params.put("app_id", (String) GlobalData.getProperties().get("kwai_app_id"));
                    result = NetUtil.postData(Constant.getLoginUrl(), params, userInfo, null);
                }
                // A null or empty response fails with 2010.
                if (TextUtils.isEmpty(result)) {
                    onLoginFail(2010, "result is null userInfo:" + userInfo);
                } else {
                    try {
                        JSONObject object = new JSONObject(result);
                        // Only result 1 means success. A missing "result" throws and ends in the
                        // 2008 branch.
                        int resultCode = object.getInt("result");
                        // An absent or JSON-null error_msg becomes "".
                        String error_msg = object.isNull("error_msg") ? "" : object.getString("error_msg");
                        AccountModel loginAccountModel = null;

                        // game_id, game_token and token_sign are all required. If one is missing,
                        // the code throws before the user is stored and 2008 is reported.
                        if (resultCode == 1) {
                            String sdkGameId = object.getString("game_id");
                            String sdkGameToken = object.getString("game_token");
                            String sdkTokenSign = object.getString("token_sign");
                            loginAccountModel = new AccountModel();
                            loginAccountModel.setSdkUserId(sdkGameId);
                            loginAccountModel.setSdkToken(sdkGameToken);
                            loginAccountModel.setSdkTokenSign(sdkTokenSign);
                            // The raw userInfo is kept as the extension only in debug builds.
                            if (Constant.DEBUG) {
                                loginAccountModel.setExtension(userInfo);
                            }
                            AllInUser.getInstance().setUserInfo(loginAccountModel);
                            Map<String, String> params = new HashMap<>();
                            params.put("result", "1");
                            SDKReport.report("allin_sdk_login", params);

                            // This runs on the background thread, before the UI-thread callbacks
                            // below.
                            if (listener != null) {
                                listener.onLoginSuccess(sdkGameId);
                            }
                        } else {
                            Map<String, String> params = new HashMap<>();
                            params.put("result", "2010");
                            SDKReport.report("allin_sdk_login", params);
                        }
                        // The token is reported after every parsed response, whether it succeeded
                        // or failed.
                        PushImpl.reportToken();

                        final int finalResultCode = resultCode;
                        final String finalMsg = error_msg;
                        Flog.d("登录", "登入结束，是否成功:" + (finalResultCode == 1) + " 是否是切换帐号：" + isSwitchAccount);
                        final AccountModel finalModel = loginAccountModel;
                        ThreadUtil.executeUI(new Runnable() {
                            @Override
                            public void run() {
                                AllInUserListener listener = AllInUser.getInstance().getListener();
                                if (listener != null) {
                                    Flog.d("login", "call listener");
                                    // finalModel is non-null only when result was 1. On failure
                                    // the listener gets the server's own result code.
                                    if (finalModel != null) {
                                        if (isSwitchAccount) {
                                            listener.onSwitchAccount(finalModel);
                                        } else {
                                            listener.onSuccess(finalModel);
                                        }
                                    } else {
                                        listener.onError(finalResultCode, finalMsg);
                                    }
                                }
                            }
                        });
                    } catch (JSONException e) {
                        Flog.d(TAG, "json error:" + result);
                        Flog.logException(e);
                        e.printStackTrace();
                        onLoginFail(2008, "Server result JSON error");
                    }
                }
            }
        });
    }

    /**
     * Reports a successful logout, then notifies the user listener on the UI thread.
     */
    public void onLoginOut() {
        Map<String, String> params = new HashMap<>();
        params.put("result", "1");
        SDKReport.report("allin_sdk_logout", params);

        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                AllInUserListener listener = AllInUser.getInstance().getListener();
                if (listener != null) {
                    listener.onLogout();
                }
            }
        });
    }

    /**
     * Reports the failed logout with its code, then passes the same code and msg to onError.
     */
    public void onLoginOutFail(final int code, final String msg) {
        Map<String, String> params = new HashMap<>();
        params.put("result", "" + code);
        params.put("error_msg", msg);
        SDKReport.report("allin_sdk_logout", params);

        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                AllInUserListener listener = AllInUser.getInstance().getListener();
                if (listener != null) {
                    listener.onError(code, msg);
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
                AllInUserListener listener = AllInUser.getInstance().getListener();
                if (listener == null) {
                    return;
                }
                if (code == 0) {
                    listener.onQueryResult(resultJson);
                } else {
                    listener.onError(code, resultJson);
                }
            }
        });
    }

    public void onLoginFail(final int code, final String msg) {
        // 2007 and 2009 are reported as a user cancel (result 100). The listener still gets the
        // original code and msg.
        if (code == 2007 || code == 2009) {
            Map<String, String> params = new HashMap<>();
            params.put("result", "100");
            params.put("error_msg", "cancel by user");
            SDKReport.report("allin_sdk_login", params);
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("result", "" + code);
            params.put("error_msg", msg);
            SDKReport.report("allin_sdk_login", params);
        }


        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                AllInUserListener listener = AllInUser.getInstance().getListener();
                if (listener != null) {
                    listener.onError(code, msg);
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
                AllInUserListener listener = AllInUser.getInstance().getListener();
                if (listener != null) {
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
            SDKReport.report("allin_sdk_pay", params);
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("result", "" + code);
            params.put("error_msg", msg);
            SDKReport.report("allin_sdk_pay", params);
        }

    }

    /**
     * Reports result 2 with the order id. The pay listener gets the given code with the fixed
     * message "error".
     */
    public void checkOrderInfo(final int code, final PayModel info) {

        Map<String, String> params = new HashMap<>();
        params.put("result", String.valueOf(2));
        try {
            JSONObject extension = new JSONObject();
            extension.put("order_id", info.getOrderId());
            params.put("extension", extension.toString());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        SDKReport.report("allin_sdk_pay", params);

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
    public void checkPayInfo(final String responseString, final String extension, PayResultModel mResultModel) {
        if (mResultModel == null) {
            mResultModel = new PayResultModel();
        }
        mResultModel.setExtension(extension);

        Map<String, String> params = new HashMap<>();
        params.put("result", "1");
        params.put("extension", mResultModel.toJSON());
        SDKReport.report("allin_sdk_pay", params);

        final PayResultModel finalResultModel = mResultModel;
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                AllInPayListener listener = AllInPay.getInstance().getListener();
                if (listener != null) {
                    listener.finish(finalResultModel);
                }
            }
        });
    }

}
