/*
 * Overlay page where a user grants live permission, as broadcaster or as viewer depending on the
 * extra_is_anchor flag. The constructor reads the intent extras, inflates the layout by name and
 * wires the buttons. Either login button builds a LoginRequest that runs off the UI thread. An H5
 * login returning through onResult has its code exchanged for a LiveInfo, and onLiveResponse then
 * either notifies success and closes the page or shows an error dialog. Closing without a stored
 * success reports a cancel to the listener list that the anchor flag selects.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kwai.opensdk.IKwaiAPI;
import com.kwai.opensdk.ILiveListener;
import com.kwai.opensdk.IWatchLiveListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.LoginScopes;
import com.kwai.opensdk.ResultCode;
import com.kwai.opensdk.common.CommonConstant;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.common.util.Logger;
import com.kwai.opensdk.common.util.ResourceUtil;
import com.kwai.opensdk.login.KwaiLoginType;
import com.kwai.opensdk.login.LoginResponse;
import com.kwai.opensdk.login.h5.H5LoginResult;
import com.kwai.opensdk.login.request.LoginRequest;
import com.kwai.opensdk.overlay.OverlayPage;
import com.kwai.opensdk.token.GameTokenManager;

import java.util.List;

import org.json.JSONObject;

/**
 * @desc: 直播授权页
 */

public class LiveAuthView extends OverlayPage implements LiveResponseCallback {
    private TextView userProtoText;
    private TextView loginWayText;

    private RelativeLayout kwaiLoginView;
    private RelativeLayout phoneLoginView;
    private ImageView closeButton;
    private View centerPoint;

    private IKwaiAPI kwaiApi;
    private String gameId;
    private String gameToken;
    /**
     * true selects the broadcaster flow and false the viewer flow; it picks the texts, scopes,
     * state strings and which listener list is notified.
     */
    private boolean anchor = true;
    private final View rootView;
    /**
     * Set only on a successful response; dispatchResult treats null as a cancel by the user.
     */
    private LiveInfo liveInfo;
    /**
     * Created by showProgress and reset to null by dismissProgress, so the next showProgress
     * builds a new dialog.
     */
    private ProgressDialog progressDialog;

    public LiveAuthView(Activity activity, Intent intent) {
        super(activity, intent);
        // Registers this page to receive live results. onPause clears the registration and
        // onResume sets it again, so results arriving while the page is paused do not reach it.
        KwaiAPIFactory.setLiveHandler(this);
        // handleIntent must run before initViews, because initViews and its click handlers read
        // anchor, gameId and gameToken.
        handleIntent(intent);
        // Inflated with a null parent, so the root element's layout params are not applied at
        // inflation time.
        rootView = LayoutInflater.from(activity).inflate(ResourceUtil.getLayoutId(getActivity(), "activity_kwai_live"), null);
        initViews();
    }

    @Override
    public View createView() {
        return rootView;
    }

    @Override
    public void handleIntent(Intent intent) {
        gameId = intent.getStringExtra("extra_game_id");
        gameToken = intent.getStringExtra("extra_game_token");
        anchor = intent.getBooleanExtra("extra_is_anchor", true);
    }

    @Override
    public void handleLoginResult(LoginResponse response) {

    }

    private void initViews() {
        closeButton = (ImageView) rootView.findViewById(ResourceUtil.getIdentifierId(getActivity(), "close_btn"));
        kwaiLoginView = (RelativeLayout) rootView.findViewById(ResourceUtil.getIdentifierId(getActivity(), "kwai_login_tv"));
        phoneLoginView = (RelativeLayout) rootView.findViewById(ResourceUtil.getIdentifierId(getActivity(), "phone_kwai_tv"));
        centerPoint = rootView.findViewById(ResourceUtil.getIdentifierId(getActivity(), "center_point"));
        userProtoText = (TextView) rootView.findViewById(ResourceUtil.getIdentifierId(getActivity(), "user_proto_tv"));
        loginWayText = (TextView) rootView.findViewById(ResourceUtil.getIdentifierId(getActivity(), "login_way_tv"));
        // kwaiApi must be assigned before isKwaiAppAvailable runs below, since that method calls
        // it.
        kwaiApi = KwaiAPIFactory.createKwaiAPI();

        if (anchor) {
            loginWayText.setText(ResourceUtil.getStringByName(getActivity(), "kwai_opensdk_live_grant_type"));
        } else {
            loginWayText.setText(ResourceUtil.getStringByName(getActivity(), "kwai_opensdk_watch_live_grant_type"));
        }

        // count becomes 1 only when the app is installed and supports the API; 1 + count adds the
        // phone option, which is always offered.
        int count = 0;
        if (isKwaiAppAvailable()) {
            count++;
        }
        // 如果少于2个登录方式，布局需要调整显示
        if (1 + count > 1) {
            kwaiLoginView.setVisibility(View.GONE);
            // 27.5 dp is converted to pixels for the screen density, for example 55 px at a
            // density of 2.0.
            int margin = DataUtil.dip2px(getActivity(), 27.5f);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) kwaiLoginView.getLayoutParams();
            // With two options, the app button sits left of the centre marker and the phone button
            // right of it, each one margin away from the middle.
            layoutParams.addRule(RelativeLayout.LEFT_OF, centerPoint.getId());
            layoutParams.rightMargin = margin;
            kwaiLoginView.setLayoutParams(layoutParams);

            kwaiLoginView.setVisibility(View.VISIBLE);

            layoutParams = (RelativeLayout.LayoutParams) phoneLoginView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.RIGHT_OF, centerPoint.getId());
            layoutParams.leftMargin = margin;
            phoneLoginView.setLayoutParams(layoutParams);
        } else {
            // With only the phone option, the app button is hidden and the phone button is centred
            // horizontally.
            kwaiLoginView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) phoneLoginView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            phoneLoginView.setLayoutParams(layoutParams);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes through dispatchResult, which reports a cancel unless a success has
                // already stored liveInfo.
                dispatchResult();
            }
        });

        userProtoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), KwaiWebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("extra_title", ResourceUtil.getStringByName(getActivity(), "kwai_opensdk_user_proto"));
                bundle.putString("extra_url", "http://policy.example/game/gmpolicy");
                bundle.putBoolean("extra_need_show_title", true);
                intent.putExtras(bundle);
                getActivity().startActivity(intent);
            }
        });

        kwaiLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String scope;
                    // The game id and token travel as a JSON string in the second LoginRequest
                    // argument; the H5 path passes LoginScopes.placeholderId there instead.
                    JSONObject object = new JSONObject();
                    object.put("extra_game_id", gameId);
                    object.put("extra_game_token", gameToken);
                    scope = anchor ? LoginScopes.getLiveScope() : LoginScopes.getWatchLiveScope();
                    // The state string depends on both flow and login type: kwai.live or
                    // kwai.watchlive here, and the h5 forms in the phone handler.
                    String state = anchor ? "kwai.live" : "kwai.watchlive";
                    LoginRequest request = new LoginRequest(scope, object.toString(), LoginScopes.codeType, KwaiLoginType.APP, state);
                    startLogin(request);
                } catch (Exception e) {
                    // JSONObject.put can throw JSONException; any failure here is only logged, and
                    // no login starts.
                    Logger.e("kwaiLive", e.getMessage());
                }
            }
        });

        phoneLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String scope = anchor ? LoginScopes.getLiveScope() : LoginScopes.getWatchLiveScope();
                String state = anchor ? "kwai.h5.live" : "kwai.h5.watchlive";
                LoginRequest request = new LoginRequest(scope, LoginScopes.placeholderId, LoginScopes.codeType, KwaiLoginType.H5, state);
                startLogin(request);
            }
        });
    }

    private boolean isKwaiAppAvailable() {
        return kwaiApi.isKwaiAppInstalled() && kwaiApi.isKwaiAppSupportAPI();
    }

    private void startLogin(final LoginRequest request) {
        // requestLogin runs on the AsyncTask pool, which keeps the click handler on the UI thread
        // short.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                request.requestLogin(getActivity());
            }
        });
    }

    @Override
    public void onLiveResponse(final LiveInfo info) {
        // Nothing happens unless active is true; the dialog work and listener calls below run on
        // the UI thread through runOnUi.
        if (active) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    // A null info shows a check-network message. A failed info shows its own error
                    // message first, falls back to GameTokenManager's message for the result code,
                    // and shows nothing when both are empty.
                    if (info != null) {
                        if (info.getResultCode() == CommonConstant.SUCCESS) {
                            // liveInfo is stored before dispatchResult so that closing the page
                            // does not also report a cancel.
                            liveInfo = info;
                            notifySuccess(info);
                            dispatchResult();
                        } else {
                            if (!TextUtils.isEmpty(info.getErrorMsg())) {
                                String title = anchor ? "kwai_opensdk_live_grant_fail" : "kwai_opensdk_watch_live_grant_fail";
                                showErrorDialog(ResourceUtil.getStringByName(getActivity(), title), info.getErrorMsg());
                            } else if (!TextUtils.isEmpty(GameTokenManager.getErrorMessage(info.getResultCode(), info.getErrorMsg()))) {
                                String title = anchor ? "kwai_opensdk_live_grant_fail" : "kwai_opensdk_watch_live_grant_fail";
                                showErrorDialog(ResourceUtil.getStringByName(getActivity(), title), GameTokenManager.getErrorMessage(info.getResultCode(), info.getErrorMsg()));
                            }
                        }
                    } else {
                        String title = anchor ? "kwai_opensdk_live_grant_fail" : "kwai_opensdk_watch_live_grant_fail";
                        showErrorDialog(ResourceUtil.getStringByName(getActivity(), title), ResourceUtil.getStringByName(getActivity(), "kwai_opensdk_check_network"));
                    }
                }
            });
        }
    }

    private void showErrorDialog(String title, String error) {
        // setCancelable(false), together with a key listener that consumes the first Back press,
        // means only the confirm button closes the dialog; repeated Back events are not consumed.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }).show();
        Window window = dialog.getWindow();
        // The custom layout is set after show, once the dialog window exists; the title, message
        // and button are then found by name in that window.
        window.setContentView(ResourceUtil.getLayoutId(getActivity(), "alert_dialog_kwai_pay"));
        TextView dialogTitleView = (TextView) ResourceUtil.findWindowViewByName(getActivity(), window, "tv_dialog_title");
        dialogTitleView.setText(title);

        TextView dialogMessageView = (TextView) ResourceUtil.findWindowViewByName(getActivity(), window, "tv_dialog_message");
        dialogMessageView.setText(error);

        Button confirmButton = (Button) ResourceUtil.findWindowViewByName(getActivity(), window, "tv_dialog_ok");
        confirmButton.setText(ResourceUtil.getStringByName(getActivity(), "kwai_opensdk_sure"));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void showProgress(String message) {
        if (progressDialog == null) {
            // The message is set only when the dialog is created, so a call while a dialog still
            // exists shows it with the old message.
            progressDialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
            progressDialog.setMessage(message);
        }
        progressDialog.show();
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onResult(int requestCode, int resultCode, final Intent data) {
        super.onResult(requestCode, resultCode, data);
        // Only login results from KwaiWebViewActivity.REQUEST_CODE_LOGIN that carry data are
        // handled here; other results reach only the superclass.
        if (requestCode == KwaiWebViewActivity.REQUEST_CODE_LOGIN && data != null) {
            String title = anchor ? "kwai_opensdk_live_granting" : "kwai_opensdk_watch_live_granting";
            showProgress(ResourceUtil.getStringByName(getActivity(), title));
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // The token exchange runs off the UI thread, and onLiveResponse then switches
                    // back to the UI thread.
                    H5LoginResult result = new H5LoginResult(data);
                    LiveInfo info;
                    if (!TextUtils.isEmpty(result.getCode())) {
                        // The code from the H5 login is exchanged for a live token, and anchor
                        // decides whether broadcaster or viewer permission is requested.
                        info = GameTokenManager.getLiveTokenByKwai(getActivity(), KwaiAPIFactory.getAppId(), gameId, gameToken, result.getCode(), anchor);
                    } else {
                        // With no code only the error message is set, and onLiveResponse shows it as
                        // a failure.
                        info = new LiveInfo();
                        info.setErrorMsg(result.getErrorMsg());
                    }
                    onLiveResponse(info);
                }
            });
        }
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        KwaiAPIFactory.setLiveHandler(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        KwaiAPIFactory.setLiveHandler(null);
    }

    @Override
    public void dispatchResult() {
        // super.dispatchResult runs first, and a cancel is reported only when no success was
        // stored.
        super.dispatchResult();
        if (liveInfo == null) {
            notifyCancel();
        }
    }

    private void notifyCancel() {
        // The cancel code depends on the flow: LIVE_FAIL_CANCEL_BY_USER goes to the live
        // listeners, and WATCH_LIVE_FAIL_CANCEL_BY_USER goes to the watch listeners.
        if (anchor) {
            List<ILiveListener> listeners = KwaiAPIFactory.getClientLiveListenerList();
            if (listeners != null && listeners.size() > 0) {
                Handler handler = new Handler(Looper.getMainLooper());
                for (final ILiveListener listener : listeners) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFail(ResultCode.LIVE_FAIL_CANCEL_BY_USER, "request live permission cancel by user");
                        }
                    });
                }
            }
        } else {
            List<IWatchLiveListener> watchListeners = KwaiAPIFactory.getClientWatchListenerList();
            if (watchListeners != null && watchListeners.size() > 0) {
                Handler handler = new Handler(Looper.getMainLooper());
                for (final IWatchLiveListener watchListener : watchListeners) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            watchListener.onFail(ResultCode.WATCH_LIVE_FAIL_CANCEL_BY_USER, "request watch live permission cancel by user");
                        }
                    });
                }
            }
        }
    }

    public void notifySuccess(final LiveInfo info) {
        // Routed like notifyCancel: a main-looper Handler posts one onSuccess per listener in the
        // list chosen by anchor, and a null or empty list posts nothing.
        if (anchor) {
            List<ILiveListener> listeners = KwaiAPIFactory.getClientLiveListenerList();
            if (listeners != null && listeners.size() > 0) {
                Handler handler = new Handler(Looper.getMainLooper());
                for (final ILiveListener listener : listeners) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(info);
                        }
                    });
                }
            }
        } else {
            List<IWatchLiveListener> watchListeners = KwaiAPIFactory.getClientWatchListenerList();
            if (watchListeners != null && watchListeners.size() > 0) {
                Handler handler = new Handler(Looper.getMainLooper());
                for (final IWatchLiveListener watchListener : watchListeners) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            watchListener.onSuccess(info);
                        }
                    });
                }
            }
        }
    }
}
