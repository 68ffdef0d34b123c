/*
 * Account-binding screen that offers two routes: binding through the installed Kwai app
 * (GameBindRequest) or through an H5 login. In onCreate it registers itself with KwaiAPIFactory as
 * the bind handler, and onDestroy clears that registration. On the H5 route the login result comes
 * back to onActivityResult, which calls AccountApi.bindAccount with the stored game token on a
 * background task. The app route reports a missing token straight to onBindResponse.
 * onBindResponse is where both routes end: on success it notifies the host app's handler activity
 * and finishes with RESULT_OK, otherwise it shows an error dialog.
 */
package com.kwai.opensdk.bind;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kwai.opensdk.IKwaiAPI;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.KwaiConfig;
import com.kwai.opensdk.bind.request.GameBindRequest;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.common.CommonConstant;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.common.util.ResourceUtil;
import com.kwai.opensdk.login.KwaiLoginType;
import com.kwai.opensdk.login.kwailogin.KwaiLoginRequest;
import com.kwai.opensdk.login.kwailogin.h5login.H5LoginResult;
import com.kwai.opensdk.update.AccountApi;

public class KwaiBindActivity extends Activity implements BindResponseListener {

    public static final int REQUEST_CODE_BIND = 2001;

    private ImageView mCloseBtn;
    private TextView mKwaiBindTv;
    private TextView mPhoneBindTv;
    private View mCenterPoint;

    private ProgressDialog mProgressDialog;
    private IKwaiAPI mKwaiApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(this, "activity_kwai_bind"));
        initView();
        // Registering after initView lets a response for a screen that was destroyed and recreated
        // be forwarded to this instance through KwaiAPIFactory.getBindHandler.
        KwaiAPIFactory.setBindHandler(this);
    }

    private void initView() {
        mCloseBtn = (ImageView) ResourceUtil.findViewByName(this, "close_btn");
        mKwaiBindTv = (TextView) ResourceUtil.findViewByName(this, "kwai_bind_tv");
        mPhoneBindTv = (TextView) ResourceUtil.findViewByName(this, "phone_bind_tv");
        mCenterPoint = ResourceUtil.findViewByName(this, "center_point");

        mKwaiApi = KwaiAPIFactory.createKwaiAPI();
        // Only the phone option is shown, centred, unless the Kwai app is both installed and
        // supports the API; otherwise the two options sit on either side of center_point.
        if (!isInstallKwaiApp()) {
            //只提供手机端绑定
            RelativeLayout.LayoutParams phoneLayoutParams = (RelativeLayout.LayoutParams) mPhoneBindTv.getLayoutParams();
            phoneLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL); //置于parent中间
            mPhoneBindTv.setLayoutParams(phoneLayoutParams);
            mKwaiBindTv.setVisibility(View.GONE);
        } else {
            //既绑定快手，又绑定手机
            RelativeLayout.LayoutParams kwaiLayoutParams = (RelativeLayout.LayoutParams) mKwaiBindTv.getLayoutParams();
            kwaiLayoutParams.addRule(RelativeLayout.LEFT_OF, mCenterPoint.getId()); //置于mCenterPoint左侧
            // 27.5 dp is converted to pixels for this device, giving the gap between each option
            // and the centre point.
            kwaiLayoutParams.rightMargin = DataUtil.dip2px(this, 27.5f);
            mKwaiBindTv.setLayoutParams(kwaiLayoutParams);

            RelativeLayout.LayoutParams phoneLayoutParams = (RelativeLayout.LayoutParams) mPhoneBindTv.getLayoutParams();
            phoneLayoutParams.addRule(RelativeLayout.RIGHT_OF, mCenterPoint.getId()); //置于mCenterPoint右侧
            phoneLayoutParams.leftMargin = DataUtil.dip2px(this, 27.5f);
            mPhoneBindTv.setLayoutParams(phoneLayoutParams);

        }

        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        mKwaiBindTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request checks for a game token and opens the Kwai app; a missing token
                // comes back through onBindResponse.
                GameBindRequest request = new GameBindRequest();
                request.start(KwaiBindActivity.this);
            }
        });

        mPhoneBindTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onActivityResult picks up this login's result when it arrives with
                // KwaiWebViewActivity.REQUEST_CODE_LOGIN.
                KwaiLoginRequest request = new KwaiLoginRequest(
                    KwaiConfig.scopeUserInfo,
                    KwaiConfig.defaultAppId,
                    KwaiConfig.responseTypeCode,
                    KwaiLoginType.H5);
                request.startLogin(KwaiBindActivity.this);

            }
        });
    }


    private boolean isInstallKwaiApp() {
        // 检查快手app是否已经安装 && 快手app是否支持openapi
        if (mKwaiApi.isKwaiAppInstalled() && mKwaiApi.isKwaiAppSupportAPI()) {
            return true;
        }
        return false;

    }

    @Override
    public void onBindResponse(final BindResponse bindResponse) {
        // Called from background threads (the AsyncTask in onActivityResult, GameBindRequest), so
        // all UI work is posted to the main thread. The call is ignored once the screen is
        // finishing, and goes to the new screen when this one was recreated meanwhile.
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The screen can be destroyed between posting this runnable and running it.
                    // The response is then passed to whichever handler is now registered, and it
                    // is dropped when none is, because onDestroy set the handler to null.
                    if (isDestroyed()) {
                        BindResponseListener shown = KwaiAPIFactory.getBindHandler();
                        if (shown != null) {
                            shown.onBindResponse(bindResponse);
                        }
                        return;
                    }
                    // A null response is reported as a network problem; any code other than
                    // SUCCESS is turned into text by AccountApi.errorMessage.
                    if (bindResponse != null) {
                        if (bindResponse.getErrorCode() == CommonConstant.SUCCESS) {
                            // This must run before finish(): it checks isFinishing(), and after
                            // finish() that check would skip the notification.
                            callBindResultIfGameTokenNotExpire(KwaiBindActivity.this, bindResponse);
                            Toast.makeText(KwaiBindActivity.this, "绑定成功", Toast.LENGTH_SHORT).show();
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            showMsg("绑定失败", AccountApi.errorMessage(bindResponse.getErrorCode()));
                        }
                    } else {
                        showMsg("绑定失败", "请检查网络是否正常");

                    }
                    // Runs on every branch, so the "绑定中" progress dialog shown by onActivityResult
                    // is dismissed on success and on failure alike.
                    hideDialog();
                }
            });
        }
    }

    /**
     * Nothing is sent when the activity is null or finishing. Here the call already runs on the UI
     * thread, so runOnUiThread executes the runnable immediately.
     */
    public void callBindResultIfGameTokenNotExpire(final Activity activity, final BindResponse bindResponse) {
        if (activity != null && !activity.isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bindResponse.setCommand("kwai.bind.success");
                    Intent intent = new Intent();
                    // The target class is named from the host package; for package
                    // "com.example.game" it is "com.example.game.kwai.KwaiHandlerActivity".
                    intent.setClassName(activity.getPackageName(), activity.getPackageName() + ".kwai.KwaiHandlerActivity");
                    bindResponse.writeToIntent(intent);
                    activity.startActivity(intent);
                }
            });
        }
    }

    /**
     * Shows an error dialog that cannot be cancelled, so only its OK button closes it. The custom
     * layout is set on the window after show(), and then its title, message and button are filled.
     */
    private void showMsg(String title, String msg) {

        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Only the first back-key event is consumed; repeat events from a held key
                        // return false.
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                })
                .show();
        final Window window = alertDialog.getWindow();
        window.setContentView(ResourceUtil.getLayoutId(this, "alert_dialog_kwai_pay"));
        TextView tv_title = (TextView) ResourceUtil.findWindowViewByName(this, window, "tv_dialog_title");
        tv_title.setText(title);

        TextView tv_message = (TextView) ResourceUtil.findWindowViewByName(this, window, "tv_dialog_message");
        tv_message.setText(msg);

        Button btn_ok = (Button) ResourceUtil.findWindowViewByName(this, window, "tv_dialog_ok");
        btn_ok.setText("确定");
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    private void showDialog(String msg) {
        // The dialog and its message are created only once. hideDialog nulls the field, so the
        // next call creates a fresh dialog with the new message.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
            mProgressDialog.setMessage(msg);
        }
        mProgressDialog.show();
    }

    private void hideDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 处理登录
        if (requestCode == KwaiWebViewActivity.REQUEST_CODE_LOGIN
                && data != null) {
            showDialog("绑定中");
            // The bind call runs off the main thread; onBindResponse moves the UI work back onto
            // it.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    String accessToken = new H5LoginResult(data).getCode();
                    final BindResponse bindResponse;
                    // With no game token, no network call is made and the failure is reported as
                    // CODE_BIND_CANCEL_NO_TOKEN.
                    if (KwaiAPIFactory.getGameToken() != null) {
                        bindResponse = AccountApi.bindAccount(KwaiBindActivity.this, KwaiAPIFactory.getAppId(), accessToken, KwaiAPIFactory.getGameToken().getGameId(), KwaiAPIFactory.getGameToken().getGameToken());
                    } else {
                        bindResponse = new BindResponse();
                        bindResponse.setErrorCode(CommonConstant.CODE_BIND_CANCEL_NO_TOKEN);

                    }
                    onBindResponse(bindResponse);
                }
            });

        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // From here on, a late response finds no handler unless a recreated screen has registered
        // itself again.
        KwaiAPIFactory.setBindHandler(null);
        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0, 0 turns off the exit animation on every path that closes the screen.
        overridePendingTransition(0, 0);
    }
}
