/*
 * Shows a screen for granting live permission, where the user signs in through the installed Kwai
 * app or an H5 page, then reports the outcome to each listener in KwaiAPIFactory's client live
 * listener list. The login buttons start a KwaiLoginRequest off the UI thread. A login result that
 * comes back through onActivityResult has its code exchanged for a LiveInfo by
 * AccountApi.authLive, using the game id and token from the launching intent. Results go into
 * onLiveResponse, which switches to the UI thread and either records success and finishes, or
 * shows an error dialog. The overridden finish() reports a user cancel whenever no successful
 * LiveInfo was recorded.
 */
package com.kwai.opensdk.live;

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
import com.kwai.opensdk.ILiveListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.KwaiConfig;
import com.kwai.opensdk.ResultCode;
import com.kwai.opensdk.common.CommonConstant;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.common.util.ResourceUtil;
import com.kwai.opensdk.login.KwaiLoginType;
import com.kwai.opensdk.login.kwailogin.KwaiLoginRequest;
import com.kwai.opensdk.login.kwailogin.h5login.H5LoginResult;
import com.kwai.opensdk.update.AccountApi;

import java.util.List;

public class KwaiLiveActivity extends Activity implements LiveResponseCallback {

    /**
     * Set only on a successful response; finish() treats null as a user cancel.
     */
    private LiveInfo mLiveInfo;
    /**
     * Created lazily by showDialog and nulled by hideDialog, so each show after a hide builds a
     * fresh dialog with the new message.
     */
    private ProgressDialog mProgressDialog;

    private ImageView mCloseBtn;
    private View mCenterPoint;
    private RelativeLayout mKwaiLoginTv;
    private RelativeLayout mPhoneKwaiTv;
    private TextView mUserProtoTv;

    private IKwaiAPI mKwaiApi;
    private static final String EXTRA_GAME_ID = "extra_game_id";
    private static final String EXTRA_GAME_TOKEN = "extra_game_token";
    /**
     * Game id and token are read from the launching or newest intent and passed to
     * AccountApi.authLive when the H5 login returns a code; either is null if its extra is absent.
     */
    private String gameId;
    private String gameToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(KwaiLiveActivity.this, "activity_kwai_live"));
        // Registers this activity with the factory as the live handler; onDestroy clears it again.
        KwaiAPIFactory.setLiveHandler(this);
        processIntent(getIntent());
        initView();
    }

    private void processIntent(final Intent intent) {
        gameId = intent.getStringExtra(EXTRA_GAME_ID);
        gameToken = intent.getStringExtra(EXTRA_GAME_TOKEN);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the stored game id and token are replaced; the layout is not rebuilt.
        processIntent(intent);
    }

    private void initView() {
        mCloseBtn = (ImageView) ResourceUtil.findViewByName(KwaiLiveActivity.this, "close_btn");
        mKwaiLoginTv = (RelativeLayout) ResourceUtil.findViewByName(KwaiLiveActivity.this, "kwai_login_tv");
        mPhoneKwaiTv = (RelativeLayout) ResourceUtil.findViewByName(KwaiLiveActivity.this, "phone_kwai_tv");
        mCenterPoint = ResourceUtil.findViewByName(KwaiLiveActivity.this, "center_point");
        mUserProtoTv = (TextView) ResourceUtil.findViewByName(KwaiLiveActivity.this, "user_proto_tv");

        // Counts the login choices: the H5 phone login is always offered, and the Kwai app login
        // only when the app is installed and supports the API.
        int loginOptionCount = 1;
        mKwaiApi = KwaiAPIFactory.createKwaiAPI();
        if (isInstallKwaiApp()) {
            loginOptionCount++;
        }
        if (loginOptionCount > 1) {
            // Kwai app available: place both login buttons on either side of the center point
            mKwaiLoginTv.setVisibility(View.GONE);
            // 27.5dp is converted to pixels for the current screen density and used as the gap
            // between each button and the center point.
            int margin = DataUtil.dip2px(KwaiLiveActivity.this, 27.5F);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mKwaiLoginTv
                    .getLayoutParams();
            layoutParams.addRule(RelativeLayout.LEFT_OF, mCenterPoint.getId());
            layoutParams.rightMargin = margin;
            mKwaiLoginTv.setLayoutParams(layoutParams);
            // The Kwai button is shown again only after its new rules are applied, so in this
            // branch it ends up visible.
            mKwaiLoginTv.setVisibility(View.VISIBLE);

            layoutParams = (RelativeLayout.LayoutParams) mPhoneKwaiTv.getLayoutParams();
            layoutParams.addRule(RelativeLayout.RIGHT_OF, mCenterPoint.getId());
            layoutParams.leftMargin = margin;
            mPhoneKwaiTv.setLayoutParams(layoutParams);
        } else {
            // With one option, the Kwai button stays hidden and the phone button is centered
            // horizontally on its own.
            mKwaiLoginTv.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPhoneKwaiTv
                    .getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mPhoneKwaiTv.setLayoutParams(layoutParams);
        }

        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the overridden finish(), so closing before success notifies
                // listeners of a user cancel.
                KwaiLiveActivity.this.finish();
            }
        });

        // Opens the service agreement in KwaiWebViewActivity with its title bar shown.
        mUserProtoTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(KwaiLiveActivity.this, KwaiWebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("extra_title", "用户服务协议");
                bundle.putString("extra_url", "http://game.example/game/gmpolicy");
                bundle.putBoolean("extra_need_show_title", true);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        mKwaiLoginTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // APP-type request for the live user-info scope, using the default app id and a
                // code response type.
                KwaiLoginRequest request = new KwaiLoginRequest(
                        KwaiConfig.scopeUserInfoLive,
                        KwaiConfig.defaultAppId, KwaiConfig.responseTypeCode,
                        KwaiLoginType.APP, true);
                executeRequest(request);
            }
        });

        mPhoneKwaiTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same request as the Kwai button but with the H5 type; onActivityResult is where
                // an H5 login result is parsed.
                KwaiLoginRequest request = new KwaiLoginRequest(
                        KwaiConfig.scopeUserInfoLive,
                        KwaiConfig.defaultAppId,
                        KwaiConfig.responseTypeCode, KwaiLoginType.H5, true);
                executeRequest(request);

            }
        });
    }

    private boolean isInstallKwaiApp() {
        // Both checks must pass; otherwise only the H5 login is offered.
        return mKwaiApi.isKwaiAppInstalled() && mKwaiApi.isKwaiAppSupportAPI();
    }

    private void executeRequest(final KwaiLoginRequest request) {
        // startLogin runs on AsyncTask's default serial executor rather than the UI thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                request.startLogin(KwaiLiveActivity.this);
            }
        });
    }

    @Override
    public void onLiveResponse(final LiveInfo result) {
        // Responses that arrive while the activity is finishing are dropped; the rest are handled
        // on the UI thread, since callers such as onActivityResult's background task call this
        // from other threads.
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (result != null) {
                        if (result.getResultCode() == CommonConstant.SUCCESS) {
                            // Recording the result before finish() stops finish from also
                            // reporting a user cancel.
                            mLiveInfo = result;
                            callGetLiveSuccess(result);
                            KwaiLiveActivity.this.finish();
                            return;
                        } else {
                            // Failure message precedence: the response's own error text, else the
                            // message AccountApi maps from the result code, else no dialog at all.
                            if (!TextUtils.isEmpty(result.getErrorMsg())) {
                                showMsg("直播授权失败", result.getErrorMsg());

                            } else if (!TextUtils
                                    .isEmpty(AccountApi.errorMessage(result.getResultCode()))) {
                                showMsg("直播授权失败", AccountApi.errorMessage(result.getResultCode()));
                            }
                        }
                    } else {
                        // A null result is reported as a network problem.
                        showMsg("直播授权失败", "请检查网络是否正常");
                    }

                    // Reached on every non-success path, dismissing any progress dialog left by
                    // onActivityResult.
                    hideDialog();
                }
            });
        }
    }

    private void showMsg(String title, String info) {
        // The dialog is not cancelable and a back-key event with repeat count 0 is consumed,
        // leaving the OK button as the way to dismiss it.
        final AlertDialog builder = new AlertDialog.Builder(KwaiLiveActivity.this)
                .setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK
                                && event.getRepeatCount() == 0) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }).show();

        // The custom layout is set on the window after show(), and the title, message and button
        // are then looked up by name inside that window.
        Window window = builder.getWindow();
        window.setContentView(ResourceUtil
                .getLayoutId(KwaiLiveActivity.this, "alert_dialog_kwai_pay"));
        TextView mDialogTitle = (TextView) ResourceUtil.findWindowViewByName(KwaiLiveActivity.this, window, "tv_dialog_title");
        mDialogTitle.setText(title);

        TextView mDialogMsg = (TextView) ResourceUtil.findWindowViewByName(KwaiLiveActivity.this, window, "tv_dialog_message");
        mDialogMsg.setText(info);

        Button btnOk = (Button) ResourceUtil.findWindowViewByName(KwaiLiveActivity.this, window, "tv_dialog_ok");
        btnOk.setText("确定");
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                builder.dismiss();
            }
        });
    }

    private void showDialog(String msg) {
        // An existing dialog is reused as is, keeping its original message.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this,
                    ProgressDialog.THEME_HOLO_LIGHT);
            mProgressDialog.setMessage(msg);
        }
        mProgressDialog.show();
    }

    private void hideDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            // Clearing the field lets the next showDialog create a dialog with a new message.
            mProgressDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only login results carrying data are handled; other request codes and a null intent are
        // ignored.
        if (requestCode == KwaiWebViewActivity.REQUEST_CODE_LOGIN && data != null) {
            showDialog("授予直播权限中");
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // Parsing and the network exchange run off the UI thread; the progress dialog
                    // stays up until onLiveResponse hides it or finishes the activity.
                    H5LoginResult kr = new H5LoginResult(data);
                    LiveInfo result = null;
                    // A non-empty code is exchanged for live permission; without one, a LiveInfo
                    // carrying only the login error message is built so the failure still reaches
                    // onLiveResponse.
                    if (!TextUtils.isEmpty(kr.getCode())) {
                        result = AccountApi
                                .authLive(KwaiLiveActivity.this, KwaiAPIFactory.getAppId(), gameId,
                                        gameToken, kr.getCode());
                    } else {
                        result = new LiveInfo();
                        result.setErrorMsg(kr.getErrorMsg());
                    }
                    onLiveResponse(result);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the factory's reference to this activity that onCreate set.
        KwaiAPIFactory.setLiveHandler(null);
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations closes the screen without a transition.
        overridePendingTransition(0, 0);
        // Any finish without a recorded success, including the close button and the back key, is
        // reported as a cancel.
        if (mLiveInfo == null) {
            callLiveCancelByUser();
        }
    }

    private void callLiveCancelByUser() {
        // A null or empty listener list means nothing is notified.
        final List<ILiveListener> liveListenerList = KwaiAPIFactory.getClientLiveListenerList();
        if (liveListenerList != null && liveListenerList.size() > 0) {
            // Each callback is posted to the main looper, so listeners run on the main thread, in
            // list order, after the current work returns.
            final Handler handler = new Handler(Looper.getMainLooper());
            for (final ILiveListener listener : liveListenerList) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(ResultCode.LIVE_FAIL_CANCEL_BY_USER,
                                "request live permission cancel by user");
                    }
                });
            }
        }
    }

    public void callGetLiveSuccess(final LiveInfo result) {
        // Mirrors callLiveCancelByUser but passes the successful LiveInfo to onSuccess.
        final List<ILiveListener> liveListenerList = KwaiAPIFactory.getClientLiveListenerList();
        if (liveListenerList != null && liveListenerList.size() > 0) {
            final Handler handler = new Handler(Looper.getMainLooper());
            for (final ILiveListener listener : liveListenerList) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(result);
                    }
                });
            }
        }
    }
}
