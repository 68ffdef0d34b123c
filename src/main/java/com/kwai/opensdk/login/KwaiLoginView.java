/*
 * Overlay login page that either starts an APP or H5 login at once, when its intent carries that
 * type, or shows buttons so the user can pick one. It registers itself with KwaiAPIFactory as the
 * login handler so that handleLoginResult receives the outcome. H5 results arriving through
 * onResult are exchanged for a game token on a background thread before they reach the same
 * method. Success is forwarded to the host's KwaiHandlerActivity through loginWithLocalToken,
 * while failures and cancellations go to every registered ILoginListener. dispatchResult
 * unregisters the handler and uses the accountVerified, loginSucceeded and loginFailed flags to
 * decide whether to report a user cancel.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kwai.opensdk.IKwaiAPI;
import com.kwai.opensdk.ILoginListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.KwaiLoginListenerType;
import com.kwai.opensdk.LoginScopes;
import com.kwai.opensdk.ResultCode;
import com.kwai.opensdk.common.CommonConstant;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.common.util.Logger;
import com.kwai.opensdk.common.util.ResourceUtil;
import com.kwai.opensdk.login.request.LoginRequest;
import com.kwai.opensdk.login.h5.H5LoginResult;
import com.kwai.opensdk.overlay.OverlayPage;
import com.kwai.opensdk.token.GameTokenManager;

import java.util.List;

public class KwaiLoginView extends OverlayPage implements LoginResultCallback {

    private RelativeLayout kwaiLoginLayout;
    private RelativeLayout phoneLoginLayout;
    private View centerPoint;
    private TextView userProtoText;
    private ImageView closeButton;
    /**
     * Inflated once in the constructor and returned by every createView call.
     */
    private final View rootView;
    private IKwaiAPI kwaiApi;
    private ProgressDialog progressDialog;
    /**
     * Set only when an H5 login succeeds under the switch-account request code. It lets the close
     * button return RESULT_OK and stops dispatchResult from reporting a cancel.
     */
    private boolean accountVerified;
    /**
     * Set once a success has been forwarded; together with loginFailed it keeps dispatchResult
     * from also sending a cancel.
     */
    private boolean loginSucceeded;
    private boolean loginFailed = false;
    /**
     * Guard used by debounceClick; it is reset 500 ms after each accepted click.
     */
    private boolean clickLocked = false;
    /**
     * Ordinal of a KwaiLoginType taken from the intent, or -1 when the extra is absent.
     */
    private int loginTypeValue = -1;

    public KwaiLoginView(Activity activity, Intent intent) {
        super(activity, intent);
        // Must be inflated before handleIntent runs, because handleIntent calls createView to make
        // the view transparent.
        rootView = LayoutInflater.from(activity).inflate(ResourceUtil.getLayoutId(getActivity(), "activity_kwai_login"), null);
        handleIntent(intent);
        // Registers this view as the receiver of login results; dispatchResult clears the
        // registration again.
        KwaiAPIFactory.setLoginHandler(this);
        initViews();
    }

    @Override
    public View createView() {
        return rootView;
    }

    @Override
    public void handleIntent(Intent intent) {
        kwaiApi = KwaiAPIFactory.createKwaiAPI();
        // Defaults to 0 when the extra is absent, and is later compared with
        // REQUEST_CODE_SWITCH_ACCOUNT.
        requestCode = intent.getIntExtra("EXTRA_CODE", 0);
        loginTypeValue = intent.getIntExtra(KwaiLoginActivity.EXTRA_CODE_LOGIN_V2_TYPE, -1);
        // With a preset type the page stays invisible (alpha 0) and the login request fires at
        // once. Example: an extra of 0 (APP) sends an APP request, and an extra of 1 (H5) sends an
        // H5 request.
        if (hasValidLoginType()) {
            View view = createView();
            view.setAlpha(0.0f);
            if (loginTypeValue == KwaiLoginType.APP.ordinal()) {
                LoginRequest request = new LoginRequest(LoginScopes.getUserInfoScope(), LoginScopes.placeholderId, LoginScopes.codeType, KwaiLoginType.APP);
                request.requestLogin(getActivity());
            } else if (loginTypeValue == KwaiLoginType.H5.ordinal()) {
                LoginRequest request = new LoginRequest(LoginScopes.getUserInfoScope(), LoginScopes.placeholderId, LoginScopes.codeType, KwaiLoginType.H5);
                request.requestLogin(getActivity());
            }
        }
    }


    /**
     * True only for the APP or H5 ordinals; VISITOR (2) and the -1 default return false.
     */
    public boolean hasValidLoginType() {
        if (loginTypeValue == KwaiLoginType.APP.ordinal() || loginTypeValue == KwaiLoginType.H5.ordinal()) {
            return true;
        }
        return false;
    }

    public boolean isAppLogin() {
        return loginTypeValue == KwaiLoginType.APP.ordinal();
    }

    private void initViews() {
        // With a preset type nothing below is wired, so the close button, the protocol link and
        // the login buttons work only in the pick-a-method mode.
        if (hasValidLoginType()) {
            return;
        }
        closeButton = rootView.findViewById(ResourceUtil.getIdentifierId(getActivity(), "close_btn"));

        kwaiLoginLayout = rootView.findViewById(ResourceUtil.getIdentifierId(getActivity(), "kwai_login_tv"));
        phoneLoginLayout = rootView.findViewById(ResourceUtil.getIdentifierId(getActivity(), "phone_kwai_tv"));
        centerPoint = rootView.findViewById(ResourceUtil.getIdentifierId(getActivity(), "center_point"));
        userProtoText = rootView.findViewById(ResourceUtil.getIdentifierId(getActivity(), "user_proto_tv"));
        // The layout is shared with KwaiLoginActivity; the overlay offers no tourist login.
        rootView.findViewById(ResourceUtil.getIdentifierId(getActivity(), "tourit_login_tv")).setVisibility(View.GONE);

        int phoneLoginTypeVisibleState = View.VISIBLE;
        // Phone login is always visible, so num is 2 when the app check passes and 1 otherwise.
        int appLoginTypeVisibleState = isKwaiAppSupported() ? View.VISIBLE : View.GONE;

        int num = 0;
        num += (phoneLoginTypeVisibleState == View.VISIBLE) ? 1 : 0;
        num += (appLoginTypeVisibleState == View.VISIBLE) ? 1 : 0;

        // With two options, the buttons sit left and right of the center point with 27.5 dp
        // margins. With one option, the app button is hidden and the phone button is centered.
        if (num > 1) {
            appLayoutParamsAdjust(kwaiLoginLayout, centerPoint, 27.5f);
            kwaiLoginLayout.setVisibility(appLoginTypeVisibleState);
            phoneLayoutParamsAdjust(phoneLoginLayout, centerPoint, 27.5f);
        } else {
            kwaiLoginLayout.setVisibility(View.GONE);
            RelativeLayout.LayoutParams phoneLayoutParams = (RelativeLayout.LayoutParams) phoneLoginLayout.getLayoutParams();
            phoneLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            phoneLoginLayout.setLayoutParams(phoneLayoutParams);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Under the switch-account request code, closing reports RESULT_OK if an account
                // was already verified and RESULT_CANCELED if not. Other request codes keep
                // whatever result was set earlier.
                if (requestCode == KwaiLoginActivity.REQUEST_CODE_SWITCH_ACCOUNT) {
                    if (accountVerified) {
                        setResult(Activity.RESULT_OK, null);
                    } else {
                        setResultCode(Activity.RESULT_CANCELED);
                    }
                }
                dispatchResult();
            }
        });

        userProtoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), KwaiWebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("extra_title",
                        ResourceUtil.getStringByName(getActivity(), "kwai_opensdk_user_proto"));
                bundle.putString("extra_url", "http://policy.example/game/gmpolicy");
                bundle.putBoolean("extra_need_show_title", true);
                intent.putExtras(bundle);
                getActivity().startActivity(intent);
            }
        });

        kwaiLoginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drops taps made within 500 ms of the previous accepted tap; the lock is shared
                // by both login buttons.
                if (debounceClick(view)) return;
                LoginRequest request = new LoginRequest(LoginScopes.getUserInfoScope(), LoginScopes.placeholderId, LoginScopes.codeType, KwaiLoginType.APP);
                request.requestLogin(getActivity());
            }
        });

        phoneLoginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (debounceClick(view)) return;
                LoginRequest request = new LoginRequest(LoginScopes.getUserInfoScope(), LoginScopes.placeholderId, LoginScopes.codeType, KwaiLoginType.H5);
                request.requestLogin(getActivity());
            }
        });
    }

    /**
     * Places the app button to the left of the anchor view, with a right margin converted from dp
     * to pixels.
     */
    private void appLayoutParamsAdjust(RelativeLayout layout, View view, float margin) {
        int marginValue = DataUtil.dip2px(getActivity(), margin);
        RelativeLayout.LayoutParams funcParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        funcParams.addRule(RelativeLayout.LEFT_OF, view.getId());
        funcParams.rightMargin = marginValue;
        layout.setLayoutParams(funcParams);
    }

    /**
     * Mirror of appLayoutParamsAdjust: places the phone button to the right of the anchor, with a
     * left margin.
     */
    private void phoneLayoutParamsAdjust(RelativeLayout layout, View view, float margin) {
        int marginValue = DataUtil.dip2px(getActivity(), margin);
        RelativeLayout.LayoutParams funcParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        funcParams.addRule(RelativeLayout.RIGHT_OF, view.getId());
        funcParams.leftMargin = marginValue;
        layout.setLayoutParams(funcParams);
    }

    /**
     * Returns true, meaning drop the click, while the lock is held. Otherwise it takes the lock,
     * schedules the unlock on the view after 500 ms and returns false.
     */
    private boolean debounceClick(View view) {
        if (clickLocked) {
            Logger.debug("KwaiLoginView", "repeat click");
            return true;
        }
        clickLocked = true;
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.debug("KwaiLoginView", "reset click");
                clickLocked = false;
            }
        }, 500);
        return false;
    }

    /**
     * Both the app validation from KwaiAPIFactory and kwaiApi's API support check must pass.
     */
    private boolean isKwaiAppSupported() {
        return KwaiAPIFactory.validateApp() && kwaiApi.isKwaiAppSupportAPI();
    }

    @Override
    public void handleLoginResult(final LoginResponse response) {
        // May be called from a background thread (onResult calls it from one), so the work is
        // posted to the UI. A result that arrives while the page is no longer active is only
        // logged.
        if (active) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (response != null) {
                        // The token is first forwarded to the handler activity, flagged as
                        // switch-account when the request code says so. A second UI post then sets
                        // the switch-account result, marks success and dispatches.
                        if (response.getErrorCode() == CommonConstant.SUCCESS) {
                            // 对用户信息在本地做缓存
                            loginWithLocalToken(getActivity(), response.getGameToken(), requestCode == KwaiLoginActivity.REQUEST_CODE_SWITCH_ACCOUNT);
                            runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    if (requestCode == KwaiLoginActivity.REQUEST_CODE_SWITCH_ACCOUNT) {
                                        Intent intent = new Intent();
                                        response.writeToIntent(intent);
                                        setResult(Activity.RESULT_OK, intent);
                                    }
                                    loginSucceeded = true;
                                    dispatchResult();
                                }
                            });
                            return;
                        } else {
                            // A server-supplied message is used as it is; otherwise
                            // GameTokenManager derives one from the code. In both branches
                            // loginFailed is set before dispatchResult, so no cancel is sent as
                            // well.
                            if (!TextUtils.isEmpty(response.getErrorMsg())) {
                                notifyLoginFail(response.getErrorCode(), response.getErrorMsg());
                                loginFailed = true;
                                dispatchResult();
                            } else {
                                String errorMessage = GameTokenManager.getErrorMessage(response.getErrorCode(),
                                        response.getErrorMsg());
                                loginFailed = true;
                                notifyLoginFail(response.getErrorCode(), errorMessage);
                                dispatchResult();
                            }
                        }
                    } else {
                        // A null response means no answer arrived. Only debug mode shows a dialog,
                        // and the page is not dispatched.
                        showDebugDialog(ResourceUtil.getStringByName(getActivity(), "kwai_opensdk_login_fail"),
                                ResourceUtil.getStringByName(getActivity(), "kwai_opensdk_check_network"));
                    }
                    // Reached on the failure and null paths; the success path returns earlier and
                    // dismisses the progress dialog through loginWithLocalToken.
                    dismissProgress();
                }
            });
        } else {
            Logger.error("KwaiLoginView", "重复收到登录结果：" + response.isSuccess());
        }
    }

    /**
     * Does nothing when the activity is null or finishing. Otherwise it builds a SUCCESS response
     * with the command "kwai.localtoken.login" and the switchAccount flag, and starts
     * KwaiHandlerActivity in the caller's package.
     */
    public void loginWithLocalToken(final Activity activity, final GameToken gameToken, final boolean switchAccount) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        runOnUi(new Runnable() {
            @Override
            public void run() {
                LoginResponse response = new LoginResponse();
                response.setErrorCode(CommonConstant.SUCCESS);
                response.setGameToken(gameToken);
                response.setSwitchAccount(switchAccount);
                response.setCommand("kwai.localtoken.login");
                Intent intent = new Intent();
                intent.setClassName(activity.getPackageName(), activity.getPackageName() + ".kwai.KwaiHandlerActivity");
                response.writeToIntent(intent);
                activity.startActivity(intent);
                dismissProgress();
            }
        });
    }

    private void showDebugDialog(String title, String message) {
        // Shows nothing unless KwaiAPIFactory reports debug mode. The dialog is not cancelable and
        // consumes back-key events with a repeat count of 0, so the OK button is the way to close
        // it.
        if (!KwaiAPIFactory.iSDebug()) return;
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
                            return true;
                        }
                        return false;
                    }
                }).show();
        // The builder's default content is replaced by a custom layout, and the title, message and
        // OK button are then looked up by resource name.
        Window window = dialog.getWindow();
        window.setContentView(ResourceUtil.getLayoutId(getActivity(), "alert_dialog_kwai_pay"));
        TextView titleTextView = (TextView) ResourceUtil.findWindowViewByName(getActivity(), window, "tv_dialog_title");
        titleTextView.setText(title);
        TextView messageTextView = (TextView) ResourceUtil.findWindowViewByName(getActivity(), window, "tv_dialog_message");
        messageTextView.setText(message);
        Button okButton = (Button) ResourceUtil.findWindowViewByName(getActivity(), window, "tv_dialog_ok");
        okButton.setText(ResourceUtil.getStringByName(getActivity(), "kwai_opensdk_sure"));
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * The message is applied only when the dialog is created; a repeat call while one exists shows
     * it with its old text.
     */
    private void showProgress(String msg) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
            progressDialog.setMessage(msg);
        }
        progressDialog.show();
    }

    /**
     * Nulling the field makes the next showProgress build a fresh dialog with its own message.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onResult(int requestCode, int resultCode, final Intent data) {
        // H5 result path: a progress dialog is shown, and then the code from the result data is
        // exchanged for a game token off the UI thread.
        if ((requestCode == KwaiWebViewActivity.REQUEST_CODE_LOGIN) && (data != null)) {
            showProgress(ResourceUtil.getStringByName(getActivity(), "kwai_opensdk_logining"));
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    final LoginResponse response;
                    final H5LoginResult h5Result = new H5LoginResult(data);
                    // With an empty code no exchange happens. A fresh response carrying only the
                    // H5 error message is passed on, with no error code set here.
                    if (!TextUtils.isEmpty(h5Result.getCode())) {
                        response = GameTokenManager.loginByKwai(getActivity(), KwaiAPIFactory.getAppId(), h5Result
                                .getCode(), false, false, KwaiLoginType.H5);

                        if (response.isSuccess()) {
                            // When switching accounts the account counts as verified. If the
                            // current token belongs to a different game id, that old token is
                            // logged out in the background through GameTokenUploadRequest.
                            if (KwaiLoginView.this.requestCode == KwaiLoginActivity.REQUEST_CODE_SWITCH_ACCOUNT) {
                                KwaiLoginView.this.accountVerified = true;
                                if (KwaiAPIFactory.getGameToken() != null
                                        && !KwaiAPIFactory.getGameToken().getGameId().equals(response.getGameToken().getGameId())) {
                                    new GameTokenUploadRequest(KwaiAPIFactory.getGameToken().getGameId(), KwaiAPIFactory.getGameToken().getGameToken(),KwaiAPIFactory.getAppId()).handleActivity(null);
                                }
                            }
                            // The factory learns of the new token before handleLoginResult
                            // forwards it.
                            KwaiAPIFactory.onGetGameToken(response.getGameToken());
                        }
                    } else {
                        response = new LoginResponse();
                        response.setErrorMsg(h5Result.getErrorMsg());
                    }

                    handleLoginResult(response);
                }
            });
        } else if ((resultCode == Activity.RESULT_CANCELED) && (loginTypeValue == KwaiLoginType.H5.ordinal())) {
            setResultCode(Activity.RESULT_CANCELED);
            dispatchResult();
        }
    }

    @Override
    public void dispatchResult() {
        super.dispatchResult();
        // Clears the registration so that results arriving later are not routed to this view.
        KwaiAPIFactory.setLoginHandler(null);
        // A cancel is reported only when neither success nor failure was recorded, and for
        // switch-account only when no account was verified either. Example: under switch-account
        // an H5 success sets accountVerified, so closing afterwards sends no cancel.
        if ((requestCode != KwaiLoginActivity.REQUEST_CODE_SWITCH_ACCOUNT) && !loginFailed && !loginSucceeded) {
            notifyLoginCancel();
        } else if ((requestCode == KwaiLoginActivity.REQUEST_CODE_SWITCH_ACCOUNT) && !accountVerified && !loginFailed && !loginSucceeded) {
            notifyLoginCancel();
        }
    }

    /**
     * Posts onFail with LOGIN_FAIL_CANCEL_BY_USER to each registered listener on the main looper.
     */
    private void notifyLoginCancel() {
        final List<ILoginListener> listenerList = KwaiAPIFactory.getClientLoginListenerList();
        if (listenerList != null && listenerList.size() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            for (final ILoginListener listener : listenerList) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(ResultCode.LOGIN_FAIL_CANCEL_BY_USER,
                                "login cancel by user", KwaiLoginListenerType.APP_OR_PHONE);
                    }
                });
            }
        }
    }

    /**
     * Posts onFail with the given code and message to each registered listener on the main looper;
     * a null or empty list sends nothing.
     */
    private void notifyLoginFail(final int errorCode, final String errorMessage) {
        final List<ILoginListener> listenerList = KwaiAPIFactory.getClientLoginListenerList();
        if (listenerList != null && listenerList.size() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            for (final ILoginListener listener : listenerList) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(errorCode, errorMessage, KwaiLoginListenerType.APP_OR_PHONE);
                    }
                });
            }
        }
    }
}
