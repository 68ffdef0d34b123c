/*
 * Login screen activity that either shows a chooser of up to three login buttons or, when started
 * with a login-type extra, runs one login path with its window hidden. Each path first tries, on a
 * background thread, to refresh a saved game token. If that works, it forwards a success response
 * to a handler activity and closes. Otherwise it hands off to a login request object that reports
 * back through handleLoginResult, or for the web path through onActivityResult. The activity
 * registers itself as the factory's login handler in onCreate and clears that registration in
 * finish. mRequestCode selects account-switch mode, which changes token reuse, sets a result for
 * the caller and suppresses the cancel notice; factory listeners get failures posted to the main
 * thread.
 */
package com.kwai.opensdk.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kwai.opensdk.IKwaiAPI;
import com.kwai.opensdk.ILoginListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.KwaiConfig;
import com.kwai.opensdk.KwaiLoginListenerType;
import com.kwai.opensdk.ResultCode;
import com.kwai.opensdk.common.CommonConstant;
import com.kwai.opensdk.update.AccountApi;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.util.LocalStore;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.common.util.Logger;
import com.kwai.opensdk.common.util.ResourceUtil;
import com.kwai.opensdk.login.kwailogin.InternalLoginRequest;
import com.kwai.opensdk.login.kwailogin.KwaiLoginRequest;
import com.kwai.opensdk.login.kwailogin.h5login.H5LoginResult;

import java.util.List;

public class KwaiLoginActivity extends Activity implements LoginResultCallback {
    /**
     * Compared with mRequestCode, which is read from EXTRA_CODE_SWITCH_ACCOUNT; when they are
     * equal the screen acts as an account switch and returns a result to its caller.
     */
    public static final int REQUEST_CODE_SWITCH_ACCOUNT = 3001;
    public static final String EXTRA_CODE_SWITCH_ACCOUNT = "EXTRA_CODE_SWITCH_ACCOUNT";
    public static final String IS_TOURIST_ALLOW = "IS_TOURIST_ALLOW";
    public static final String EXTRA_CODE_IS_LIVE_TOKEN = "EXTRA_CODE_LIVE";
    /**
     * Carries a KwaiLoginType ordinal; any value above -1 starts that login at once and skips the
     * button chooser.
     */
    public static final String EXTRA_CODE_LOGIN_V2_TYPE = "EXTRA_CODE_LOGIN_V2_TYPE";

    private IKwaiAPI mKwaiApi;
    private ProgressDialog mProgressDialog;
    private ImageView mCloseBtn;
    private RelativeLayout mTouristLoginTv;
    private RelativeLayout mKwaiLoginTv;
    private RelativeLayout mPhoneKwaiTv;
    private TextView mUserProtoTv;
    private View mCenterPoint;
    private int mRequestCode;
    private boolean mTouristAllow;
    /**
     * Set on a background thread once a visitor login, or a successful web login, happens in
     * switch mode; closing or pressing back then reports RESULT_OK instead of RESULT_CANCELED.
     */
    private boolean mHasSwitchAccount;
    /**
     * Set once an error has already gone to listeners, so finish does not also send a cancel
     * notice.
     */
    private boolean mIsErrorQuit = false;

    /**
     * Shared by the app and web buttons, so a click on either blocks both until it is reset 500 ms
     * later.
     */
    private boolean clicking = false;//防止快速点击

    /**
     * -1 means no login type was requested and the chooser buttons are shown.
     */
    private int mLoginType = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(this, "activity_kwai_login"));
        // Registered before processIntent, so a request started there can already report to this
        // activity.
        KwaiAPIFactory.setLoginHandler(this);
        processIntent(getIntent());
        initView();
    }

    private void processIntent(Intent intent) {
        mKwaiApi = KwaiAPIFactory.createKwaiAPI();
        mRequestCode = intent.getIntExtra(EXTRA_CODE_SWITCH_ACCOUNT, 0);
        // Falls back to the factory-wide setting when the intent does not carry the flag.
        mTouristAllow = intent.getBooleanExtra(IS_TOURIST_ALLOW, KwaiAPIFactory.isTouristAllow());
        mLoginType = intent.getIntExtra(EXTRA_CODE_LOGIN_V2_TYPE, -1);
        if (mLoginType > -1) {
            // Alpha 0 hides the layout while the chosen login runs. An ordinal that matches none
            // of the three branches leaves a transparent screen with no request started.
            getWindow().getDecorView().setAlpha(0);
            if (mLoginType == KwaiLoginType.APP.ordinal()) {
                executeRequest(new KwaiLoginRequest(KwaiConfig.scopeUserInfo, KwaiConfig.defaultAppId, KwaiConfig.responseTypeCode, KwaiLoginType.APP));
            } else if (mLoginType == KwaiLoginType.H5.ordinal()) {
                executeRequest(new KwaiLoginRequest(KwaiConfig.scopeUserInfo, KwaiConfig.defaultAppId, KwaiConfig.responseTypeCode, KwaiLoginType.H5));
            } else if (mLoginType == KwaiLoginType.VISITOR.ordinal()) {
                showDialog("登录中");
                executeTouristLoginRequest(new InternalLoginRequest());
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is processed in full, so a login type in it starts another request;
        // initView is not run again.
        processIntent(intent);
    }

    private void initView() {
        if (mLoginType > -1) {
            // No views are looked up on this path, so every button field stays null for a directly
            // requested login.
            return;
        }

        mCloseBtn = (ImageView) ResourceUtil.findViewByName(this, "close_btn");
        mTouristLoginTv = (RelativeLayout) ResourceUtil.findViewByName(this, "tourit_login_tv");
        mKwaiLoginTv = (RelativeLayout) ResourceUtil.findViewByName(this, "kwai_login_tv");
        mPhoneKwaiTv = (RelativeLayout) ResourceUtil.findViewByName(this, "phone_kwai_tv");
        mCenterPoint = ResourceUtil.findViewByName(this, "center_point");

        mUserProtoTv = (TextView) ResourceUtil.findViewByName(this, "user_proto_tv");

        boolean isInstallKwaiApp = isInstallKwaiApp();
        // The web button always counts. For example, with the app available and visitors allowed
        // the count is 3; with neither it is 1.
        int buttonCount = 1 + (isInstallKwaiApp ? 1 : 0) + (mTouristAllow ? 1 : 0);
        // With three buttons, the app button is centred and the visitor and web buttons sit to its
        // left and right, 25.5dp away.
        if(buttonCount > 2){
            int margin = DataUtil.dip2px(this,25.5f);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mKwaiLoginTv.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mKwaiLoginTv.setLayoutParams(layoutParams);

            layoutParams = (RelativeLayout.LayoutParams) mTouristLoginTv.getLayoutParams();
            layoutParams.addRule(RelativeLayout.LEFT_OF,mKwaiLoginTv.getId());
            layoutParams.rightMargin = margin;
            mTouristLoginTv.setLayoutParams(layoutParams);

            layoutParams = (RelativeLayout.LayoutParams) mPhoneKwaiTv.getLayoutParams();
            layoutParams.addRule(RelativeLayout.RIGHT_OF,mKwaiLoginTv.getId());
            layoutParams.leftMargin = margin;
            mPhoneKwaiTv.setLayoutParams(layoutParams);
        }else if(buttonCount > 1){
            mKwaiLoginTv.setVisibility(View.GONE);
            mTouristLoginTv.setVisibility(View.GONE);
            RelativeLayout visibleView = isInstallKwaiApp ? mKwaiLoginTv: mTouristLoginTv;
            int margin = DataUtil.dip2px(this,27.5f);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) visibleView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.LEFT_OF,mCenterPoint.getId());
            layoutParams.rightMargin = margin;
            visibleView.setLayoutParams(layoutParams);
            visibleView.setVisibility(View.VISIBLE);

            layoutParams = (RelativeLayout.LayoutParams) mPhoneKwaiTv.getLayoutParams();
            layoutParams.addRule(RelativeLayout.RIGHT_OF,mCenterPoint.getId());
            layoutParams.leftMargin = margin;
            mPhoneKwaiTv.setLayoutParams(layoutParams);
        }else{
            mKwaiLoginTv.setVisibility(View.GONE);
            mTouristLoginTv.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPhoneKwaiTv.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mPhoneKwaiTv.setLayoutParams(layoutParams);
        }

        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside switch mode no result is set, so the caller gets the default cancelled
                // result.
                if (mRequestCode == REQUEST_CODE_SWITCH_ACCOUNT) {
                    if (mHasSwitchAccount) {
                        setResult(Activity.RESULT_OK, null);
                    } else {
                        setResult(Activity.RESULT_CANCELED);
                    }
                }
                KwaiLoginActivity.this.finish();
            }
        });

        mUserProtoTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the in-SDK web view on the user agreement, with its title bar shown.
                Intent intent = new Intent(KwaiLoginActivity.this, KwaiWebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("extra_title", "用户服务协议");
                bundle.putString("extra_url", "http://policy.example/game/gmpolicy");
                bundle.putBoolean("extra_need_show_title", true);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        mTouristLoginTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button has no repeat-click guard; showDialog reuses an existing dialog, so
                // extra taps only show it again while each starts another request.
                showDialog("登录中");
                executeTouristLoginRequest(new InternalLoginRequest());
            }
        });

        mKwaiLoginTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns early while a previous click within 500 ms is still pending.
                if (isRepeatClick(v)) return;
                executeRequest(new KwaiLoginRequest(KwaiConfig.scopeUserInfo, KwaiConfig.defaultAppId, KwaiConfig.responseTypeCode, KwaiLoginType.APP));
            }
        });
        mPhoneKwaiTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRepeatClick(v)) return;
                executeRequest(new KwaiLoginRequest(KwaiConfig.scopeUserInfo, KwaiConfig.defaultAppId, KwaiConfig.responseTypeCode, KwaiLoginType.H5));
            }
        });
    }

    /**
     * 防止快读点击
     */
    private boolean isRepeatClick(View view) {
        if (clicking) {
            Logger.debug("testlogin", "repeat click");
            return true;
        }
        // The flag is cleared by a runnable posted to the clicked view, so the reset runs on the
        // main thread. For example, a tap at 0 ms is accepted, one at 300 ms is ignored, and one
        // at 600 ms is accepted.
        clicking = true;
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.debug("testlogin", "reset click");
                clicking = false;
            }
        }, 500);
        return false;
    }

    private boolean isInstallKwaiApp() {
        boolean result = true;
        // True only when both the factory's app validation and the API's support check pass.
        if (!KwaiAPIFactory.validateApp() || !mKwaiApi.isKwaiAppSupportAPI()) {
            result = false;
        }
        return result;
    }

    private void executeRequest(final KwaiLoginRequest request) {
        // The token refresh runs off the main thread; finishing and other UI work go back through
        // runOnUiThread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // In switch mode the saved token is ignored, so the user always goes through a
                // fresh login.
                if(mRequestCode != KwaiLoginActivity.REQUEST_CODE_SWITCH_ACCOUNT) {
                    GameToken gameToken = KwaiAPIFactory.getGameToken();
                    if (gameToken != null) {
                        // 获取到上次成功登录的 data.token表单，尝试调用登录接口换token;
                        GameToken loginResult = AccountApi.refreshGameToken(KwaiAPIFactory.getContext(), KwaiAPIFactory.getAppId(),
                                gameToken.getGameId(), LocalStore.getRefreshToken(KwaiAPIFactory.getContext(), "kwai"));
                        if (loginResult != null) {
                            // Only the sign and the token value are copied onto the saved object,
                            // keeping its game id. The updated object is then stored back through
                            // onGetGameToken.
                            gameToken.setTokenSign(loginResult.getTokenSign());
                            gameToken.setGameToken(loginResult.getGameToken());
                            KwaiAPIFactory.onGetGameToken(gameToken);
                            // The switch flag passed here is always false, because this branch
                            // runs only outside switch mode.
                            callLoginResultIfGameTokenNotExpire(KwaiLoginActivity.this, gameToken, mRequestCode == REQUEST_CODE_SWITCH_ACCOUNT);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A token is stored at this point, so finish sends no cancel
                                    // notice.
                                    finish();
                                }
                            });
                            return;
                        }
                    }
                }
                // Reached in switch mode, when no token is saved, or when the refresh returns
                // null. The request gets this activity as its LoginResultCallback.
                request.startLogin(KwaiLoginActivity.this);
            }
        });
    }

    @Override
    public void handleLoginResult(final LoginResponse loginResult) {
        // A result arriving after finish has begun is only logged, which drops duplicate
        // deliveries.
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loginResult != null) {
                        // On success, the token is forwarded as a local-token response. In switch
                        // mode the full response is also returned to the caller in the result
                        // intent.
                        if (loginResult.getErrorCode() == CommonConstant.SUCCESS) {
                            callLoginResultIfGameTokenNotExpire(KwaiLoginActivity.this, loginResult.getGameToken(), mRequestCode == REQUEST_CODE_SWITCH_ACCOUNT);
                            if (mRequestCode == REQUEST_CODE_SWITCH_ACCOUNT) {
                                Intent intent = new Intent();
                                loginResult.writeToIntent(intent);
                                setResult(Activity.RESULT_OK, intent);
                            }
                            KwaiLoginActivity.this.finish();
                        } else {
                            // A failure without a message gets one from AccountApi.errorMessage,
                            // chosen by error code. Either way listeners get the error,
                            // mIsErrorQuit stops the later cancel notice, and the screen closes.
                            if (!TextUtils.isEmpty(loginResult.getErrorMsg())) {
                                callError(loginResult.getErrorCode(), loginResult.getErrorMsg());
                                mIsErrorQuit = true;
                                KwaiLoginActivity.this.finish();
                            }else {
                                String msg = AccountApi.errorMessage(loginResult.getErrorCode());
                                mIsErrorQuit = true;
                                callError(loginResult.getErrorCode(), msg);
                                KwaiLoginActivity.this.finish();
                            }
                        }
                    } else {
                        // A null response keeps the screen open, and showMsg displays nothing
                        // unless debug mode is on.
                        showMsg("登录失败", "请检查网络是否正常");
                    }
                    // Runs after every outcome, dismissing any progress dialog left from a visitor
                    // or web login.
                    hideDialog();
                }
            });
        } else {
            Logger.error("testLogin:", "重复收到登录结果：" + (loginResult != null ? loginResult.isSuccess() : null));
            return;
        }
    }

    private void executeTouristLoginRequest(final InternalLoginRequest request) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Unlike executeRequest, switch mode here marks the switch as done and logs off
                // first. The saved-token check then runs in both modes.
                if(mRequestCode == REQUEST_CODE_SWITCH_ACCOUNT) {
                    mHasSwitchAccount = true;
                    mKwaiApi.logoff();
                }
                GameToken gameToken = KwaiAPIFactory.getGameToken();
                if  (gameToken != null) {
                    // 获取到上次成功登录的 data.token表单，尝试调用登录接口换token;
                    GameToken loginResult = AccountApi.refreshGameToken(KwaiAPIFactory.getContext(), KwaiAPIFactory.getAppId(),
                            gameToken.getGameId(), LocalStore.getRefreshToken(KwaiAPIFactory.getContext(), "kwai"));
                    if (loginResult != null) {
                        gameToken.setTokenSign(loginResult.getTokenSign());
                        gameToken.setGameToken(loginResult.getGameToken());
                        KwaiAPIFactory.onGetGameToken(gameToken);
                        // Unlike in executeRequest, the switch flag passed here can be true.
                        callLoginResultIfGameTokenNotExpire(KwaiLoginActivity.this, gameToken, mRequestCode == REQUEST_CODE_SWITCH_ACCOUNT);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                        return;
                    }
                }
                // Reached when no token is saved or the refresh returns null; the request receives
                // this activity as its callback.
                request.deliverLogin(KwaiLoginActivity.this);
            }
        });
    }

    /**
     * Builds a success response tagged with the local-token command and starts an activity named
     * from the package; for example, package com.game gives com.game.kwai.KwaiHandlerActivity. The
     * response travels as intent extras. Nothing happens if the given activity is already
     * finishing when this is called, but a posted run still goes ahead even if finish starts
     * before it runs.
     */
    public void callLoginResultIfGameTokenNotExpire(final Activity context, final GameToken gameToken, final boolean isSwitchAccount) {
        if (context != null && !context.isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoginResponse loginResult = new LoginResponse();
                    loginResult.setErrorCode(CommonConstant.SUCCESS);
                    loginResult.setGameToken(gameToken);
                    loginResult.setSwitchAccount(isSwitchAccount);
                    loginResult.setCommand("kwai.localtoken.login");
                    Intent intent = new Intent();
                    intent.setClassName(context.getPackageName(), context.getPackageName() + ".kwai.KwaiHandlerActivity");
                    loginResult.writeToIntent(intent);
                    context.startActivity(intent);
                    hideDialog();
                }
            });
        }
    }

    private void showMsg(String title, String msg) {
        // Outside debug mode no message is shown at all.
        if (!KwaiAPIFactory.iSDebug()) return;
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Consumes the back key's first event, so the dialog stays up until OK is
                        // tapped.
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                })
                .show();
        final Window window = alertDialog.getWindow();
        // The custom layout replaces the default dialog content, and the title, message and button
        // are then looked up in that window.
        window.setContentView(ResourceUtil.getLayoutId(this, "alert_dialog_kwai_pay"));

        TextView tv_dialog_title = (TextView) ResourceUtil.findWindowViewByName(this, window, "tv_dialog_title");
        tv_dialog_title.setText(title);
        TextView tv_dialog_message = (TextView) ResourceUtil.findWindowViewByName(this, window, "tv_dialog_message");
        tv_dialog_message.setText(msg);

        Button btnOk = (Button) ResourceUtil.findWindowViewByName(this, window, "tv_dialog_ok");
        btnOk.setText("确定");
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    private void showDialog(String msg) {
        // The message is set only when the dialog is created; a later call with other text shows
        // the old text until hideDialog clears the field.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
            mProgressDialog.setMessage(msg);
        }
        mProgressDialog.show();
    }

    private void hideDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            // Clearing the field lets the next showDialog build a fresh dialog with its own
            // message.
            mProgressDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The web login returns its outcome in the result intent; a null intent falls through to
        // the cancel branch instead.
        if (requestCode == KwaiWebViewActivity.REQUEST_CODE_LOGIN &&
                data != null) {
            showDialog("登录中");
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // Runs off the main thread. A returned code is exchanged through
                    // AccountApi.loginByCode; with no code, the response carries only the web
                    // page's error code.
                    H5LoginResult h5Result = new H5LoginResult(data);
                    LoginResponse loginResult = null;
                    if (!TextUtils.isEmpty(h5Result.getCode())) {
                        loginResult = AccountApi.loginByCode(KwaiLoginActivity.this, KwaiAPIFactory.getAppId(),
                                h5Result.getCode());
                        if (loginResult.isSuccess()) {
                            if (mRequestCode == REQUEST_CODE_SWITCH_ACCOUNT) {
                                mHasSwitchAccount = true;
                                GameToken oldGameToken = KwaiAPIFactory.getGameToken();
                                // When the switch lands on a different game id, the previous
                                // account's id and token are sent off through
                                // GameTokenUploadRequest.
                                if (!oldGameToken.getGameId().equals(loginResult.getGameToken().getGameId())) {
                                    new GameTokenUploadRequest(oldGameToken.getGameId(), oldGameToken.getGameToken(),
                                            KwaiAPIFactory.getAppId()).handleActivity(null);
                                }
                            }
                            // Stored before handleLoginResult reports the result.
                            KwaiAPIFactory.onGetGameToken(loginResult.getGameToken());
                        }
                    } else {
                        loginResult = new LoginResponse();
                        loginResult.setErrorCode(h5Result.getErrorCode());
                    }
                    handleLoginResult(loginResult);
                }
            });
        } else {
            //跳入登录页面后取消登录就直接退出
            if (resultCode == RESULT_CANCELED) {
                // Only a directly requested web login closes on cancel; in chooser mode the user
                // stays on the buttons.
                if (mLoginType == KwaiLoginType.H5.ordinal()) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super finishes the screen, which sends it.
        if (mRequestCode == REQUEST_CODE_SWITCH_ACCOUNT) {
            if (mHasSwitchAccount) {
                setResult(Activity.RESULT_OK, null);
            } else {
                setResult(Activity.RESULT_CANCELED);
            }
        }
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        KwaiAPIFactory.setLoginHandler(null);
        // Passing 0 for both animations closes the screen without a transition.
        overridePendingTransition(0, 0);
        // Listeners hear of a user cancel only outside switch mode, when no token is stored and no
        // error was already reported. For example, closing the chooser with nothing saved sends
        // LOGIN_FAIL_CANCEL_BY_USER.
        if (mRequestCode != REQUEST_CODE_SWITCH_ACCOUNT) {
            if (KwaiAPIFactory.getGameToken() == null && !mIsErrorQuit) {
                callLoginByUser();
            }
        }
    }

    private void callLoginByUser() {
        List<ILoginListener> listenerList = KwaiAPIFactory.getClientLoginListenerList();
        if (listenerList != null && listenerList.size() > 0) {
            // Each listener is called in its own posted message on the main looper, in list order;
            // a null or empty list sends nothing.
            Handler handler = new Handler(Looper.getMainLooper());
            for (final ILoginListener listener : listenerList) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(ResultCode.LOGIN_FAIL_CANCEL_BY_USER, "login cancel by user", KwaiLoginListenerType.APP_OR_PHONE);
                    }
                });
            }
        }
    }

    private void callError(final int errCode, final String errMsg) {
        List<ILoginListener> listenerList = KwaiAPIFactory.getClientLoginListenerList();
        if (listenerList != null && listenerList.size() > 0) {
            // Same delivery as callLoginByUser, but the caller's code and message are passed
            // through unchanged.
            Handler handler = new Handler(Looper.getMainLooper());
            for (final ILoginListener listener : listenerList) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(errCode, errMsg, KwaiLoginListenerType.APP_OR_PHONE);
                    }
                });
            }
        }
    }
}
