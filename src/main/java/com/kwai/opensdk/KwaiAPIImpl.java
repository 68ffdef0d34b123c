/*
 * Implements IKwaiAPI on top of KwaiAPIFactory's static state: it sends login, live, bind and pay
 * requests and turns each answer intent into listener and handler calls. sendRequest checks the
 * Kwai app when a request needs it, then lets the request start its own screen. The answer returns
 * as an intent whose kwai_command extra picks a branch in handleResponse. Branches that call the
 * network run on AsyncTask's pool and report through the weak handlers in KwaiAPIFactory. Client
 * listener calls are posted to the main thread. handleResponse finishes the given activity on
 * every path.
 */
package com.kwai.opensdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.kwai.opensdk.bind.BindResponse;
import com.kwai.opensdk.bind.BindResponseListener;
import com.kwai.opensdk.bind.KwaiBindActivity;
import com.kwai.opensdk.common.ActionHandler;
import com.kwai.opensdk.common.BaseResponse;
import com.kwai.opensdk.common.CommonConstant;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.common.util.Logger;
import com.kwai.auth.utils.ThreadUtil;
import com.kwai.opensdk.floatball.FloatingBallWindow;
import com.kwai.opensdk.floatball.WelcomeToast;
import com.kwai.opensdk.live.GameLiveRequest;
import com.kwai.opensdk.live.KwaiLiveActivity;
import com.kwai.opensdk.live.LiveAuthView;
import com.kwai.opensdk.live.LiveInfo;
import com.kwai.opensdk.live2.GameWatchLiveRequest;
import com.kwai.opensdk.login.AutoLoginRequest;
import com.kwai.opensdk.login.GameLoginRequest;
import com.kwai.opensdk.login.GameTokenUploadRequest;
import com.kwai.opensdk.login.KwaiLoginType;
import com.kwai.opensdk.login.LoginResponse;
import com.kwai.opensdk.login.RefreshTokenRequest;
import com.kwai.opensdk.login.request.result.LoginResult;
import com.kwai.opensdk.overlay.PageContainer;
import com.kwai.opensdk.pay.IPayListener;
import com.kwai.opensdk.pay.PayParams;
import com.kwai.opensdk.pay.PayRequest;
import com.kwai.opensdk.pay.activity.GatewayH5PayActivity;
import com.kwai.opensdk.pay.activity.GatewayPayActivity;
import com.kwai.opensdk.token.GameTokenManager;
import com.kwai.opensdk.update.AccountApi;

import org.json.JSONObject;

final class KwaiAPIImpl implements IKwaiAPI {

    /**
     * The application context from the factory, used for its package name and for the token calls.
     */
    private Context context;

    KwaiAPIImpl(Context context) {
        this.context = context;
    }

    @Override
    public boolean isKwaiAppInstalled() {
        return KwaiAPIFactory.isKwaiInstalled();
    }

    /**
     * Level 2 or above counts as support. For example, a level of 1 gives false.
     */
    @Override
    public boolean isKwaiAppSupportAPI() {
        return getKwaiAppSupportAPILevel() > 1;
    }
    
    @Override
    public int getKwaiAppSupportAPILevel() {
        return KwaiAPIFactory.getKwaiAppSupportAPILevel();
    }

    @Override
    public String getSdkVersion() {
        return KwaiAPIFactory.getVersion();
    }

    @Override
    public boolean sendRequest(Activity activity, ActionHandler req) {
        if (req == null) {
            Logger.e("KwaiAPIV2", "Please give me your request");
            return false;
        }

        if (req.isAvailable()) {
            if (!KwaiAPIFactory.validateApp()) {
                Logger.e("KwaiAPIV2", "Please install latest kwai app");
                req.execute();
                return false;
            }

            if (!isKwaiAppSupportAPI()) {
                Logger.e("KwaiAPIV2", "Please install latest kwai app that support kwai api");
                req.execute();
                return false;
            }
        }

        // Requests whose isAvailable() is false skip both app checks and come straight here.
        // handleActivity's answer becomes the result.
        req.setName(activity.getPackageName());
        return req.handleActivity(activity);
    }

    @Override
    public boolean handleResponse(final Intent data, final Activity activity) {
        // The answer to an app login. It is accepted only from this package or from the outside
        // package that passes validateApp.
        if ("kwai.login".equals(data.getStringExtra("kwai_command"))) {

            if (!checkCallingPackage(activity)) {
                return false;
            }
            final LoginResult loginResult = new LoginResult(data.getExtras());
            Logger.v("KwaiAPIV2",loginResult.isSuccess()+"");

            // The token exchange calls the network, so it runs off the main thread. It uses the
            // stored context, because the activity is finished right after this is queued.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    LoginResponse loginResponse;
                    if (loginResult.isSuccess()) {
                        // 保存数据
                        KwaiAPIFactory.saveLoginResult(loginResult);
                        // 正式获取 GameToken
                        loginResponse = GameTokenManager.loginByKwai(context,KwaiAPIFactory.getAppId(),loginResult.getCode(), false,false, KwaiLoginType.APP);
                        // If a different game was stored before, its token is uploaded before the
                        // new one replaces it. For example, with game A stored and B returned, A's
                        // token is uploaded, then B is stored. With the same game, or none, B is
                        // only stored.
                        if(loginResponse.isSuccess()){
                            if (KwaiAPIFactory.getGameToken()!=null
                                    &&!KwaiAPIFactory.getGameToken().getGameId().equals(loginResponse.getGameToken().getGameId())
                                    ){
                                GameTokenUploadRequest gameTokenUploadRequest=new GameTokenUploadRequest(KwaiAPIFactory.getGameToken().getGameId(),
                                        KwaiAPIFactory.getGameToken().getGameToken(), KwaiAPIFactory.getAppId());
                                gameTokenUploadRequest.handleActivity(null);

                            }
                            KwaiAPIFactory.onGetGameToken(loginResponse.getGameToken());
                        }
                    } else {
                        loginResponse = new LoginResponse();
                        // An error code of -1 means the user left, and becomes
                        // LOGIN_FAIL_CANCEL_BY_USER; any other code is passed on as it is.
                        if (loginResult.getErrorCode() != -1) {
                            loginResponse.setErrorCode(loginResult.getErrorCode());
                        } else {
                            loginResponse.setErrorCode(ResultCode.LOGIN_FAIL_CANCEL_BY_USER);
                        }
                        loginResponse.setErrorMsg(loginResult.getErrorMsg());
                    }
                    // This result goes only to the weakly held login handler; client login
                    // listeners are not told in this branch. If the handler is gone, the result is
                    // only logged.
                    if (KwaiAPIFactory.getLoginHandler() != null) {
                        KwaiAPIFactory.getLoginHandler().handleLoginResult(loginResponse);
                    } else {
                        Logger.e("KwaiAPIV2", "getLoginHandler == null ");
                    }
                }
            });
            activity.finish();
            return true;

        } else if ("kwai.localtoken.login".equals(data.getStringExtra("kwai_command"))) {
            LoginResponse loginResponse = new LoginResponse(data.getExtras());
            notifyLoginListeners(loginResponse, KwaiLoginListenerType.APP_OR_PHONE);

            if (loginResponse.isSuccess()) {
                KwaiAPIFactory.onLoginSuccess();
                Logger.d("KwaiAPIV2","Login success ");
            }
            // Runs whether or not the login succeeded. It shows the welcome toast only when a game
            // token is stored, fetching the user name off the main thread and posting the toast
            // back to it.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    if (KwaiAPIFactory.getGameToken() != null) {
                        final String welcomeText = AccountApi.getUserName(KwaiAPIFactory.getContext(), KwaiAPIFactory.getAppId(),
                                KwaiAPIFactory.getGameToken().getGameId(), KwaiAPIFactory.getGameToken().getGameToken());
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                WelcomeToast.show(welcomeText, activity);
                            }
                        });
                    } else {
                        Logger.e("Login", "localtoken:gameToken== null");
                    }
                }
            });
            activity.finish();
            return true;
        } else if ("kwai.localtoken.refresh".equals(data.getStringExtra("kwai_command"))) {
            LoginResponse loginResponse = new LoginResponse(data.getExtras());
            notifyLoginListeners(loginResponse, KwaiLoginListenerType.REFRESH);
            if (loginResponse.isSuccess()) {
                KwaiAPIFactory.onLoginSuccess();
                Logger.d("KwaiAPIV2"," refresh Login success ");
            }
            activity.finish();
            return true;
        } else if ("kwai.localtoken.autologin".equals(data.getStringExtra("kwai_command"))) {
            LoginResponse loginResponse = new LoginResponse(data.getExtras());
            notifyLoginListeners(loginResponse, KwaiLoginListenerType.AUTO_LOGIN);
            if (loginResponse.isSuccess()) {
                KwaiAPIFactory.onLoginSuccess();
                Logger.d("KwaiAPIV2"," refresh auto login success ");
            }

            activity.finish();
            return true;
        } else if ("kwai.live".equals(data.getStringExtra("kwai_command"))
                || "kwai.watchlive".equals(data.getStringExtra("kwai_command"))) {

            if (!checkCallingPackage(activity)) {
                return false;
            }
            final LoginResult liveResult = new LoginResult(data.getExtras());
            // One branch serves both commands. isLive records which one came, and the token call
            // receives it.
            final boolean isLive = "kwai.live".equals(data.getStringExtra("kwai_command"));
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    LiveInfo liveInfo = new LiveInfo();
                    if (liveResult.isSuccess()) {
                        try {
                            // The game id and game token come back as JSON in the extra field. On
                            // any parse or token error, the blank LiveInfo built above is
                            // delivered, and only the log line shows the failure.
                            JSONObject obj = new JSONObject(liveResult.getExtra());
                            liveInfo = GameTokenManager.getLiveTokenByKwai(context,KwaiAPIFactory.getAppId(),
                                    obj.optString("extra_game_id"),
                                    obj.optString("extra_game_token"),
                                    liveResult.getCode(),
                                    isLive);
                        } catch (Exception e) {
                            Logger.e("KwaiAPIV2", e.getMessage());
                        }
                    } else {
                        // On failure, only the code and the message are copied into LiveInfo.
                        liveInfo.setResultCode(liveResult.getErrorCode());
                        liveInfo.setErrorMsg(liveResult.getErrorMsg());
                    }

                    // Delivered only to the weakly held live handler, never straight to the client
                    // live listeners.
                    if (KwaiAPIFactory.getLiveHandler() != null) {
                        KwaiAPIFactory.getLiveHandler().onLiveResponse(liveInfo);
                    } else {
                        Logger.e("KwaiAPIV2", "live getLoginHandler == null ");
                    }
                }
            });
            activity.finish();
            return true;
        } else if ("kwai.internal.game.bind".equals(data.getStringExtra("kwai_command"))) {
            // 账号绑定授权返回
            if (!checkCallingPackage(activity)) {
                return false;
            }
            final LoginResult bindResult = new LoginResult(data.getExtras());
            // On success, the open token is saved at once, before the background bind call runs.
            if (bindResult.isSuccess()) {
                KwaiAPIFactory.saveLoginResult(bindResult);
            }
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    BindResponse response;
                    if (bindResult.isSuccess()) {
                        // Binding needs the current game id and token. Without a stored game
                        // token, the response carries CODE_BIND_CANCEL_NO_TOKEN and no call is
                        // made.
                        if (KwaiAPIFactory.getGameToken() != null) {
                            response = AccountApi.bindAccount(context, KwaiAPIFactory.getAppId(), bindResult.getCode(),
                                    KwaiAPIFactory.getGameToken().getGameId(),
                                    KwaiAPIFactory.getGameToken().getGameToken());
                        } else {
                            response = new BindResponse();
                            response.setErrorCode(CommonConstant.CODE_BIND_CANCEL_NO_TOKEN);
                        }
                    } else {
                        response = new BindResponse();
                        response.setErrorCode(bindResult.getErrorCode());
                        response.setErrorMsg(bindResult.getErrorMsg());
                    }
                    // If no bind handler is held, the response is dropped without a log.
                    BindResponseListener handler = KwaiAPIFactory.getBindHandler();
                    if (handler != null) {
                        handler.onBindResponse(response);
                    }
                }
            });
            activity.finish();
            return true;
        } else if ("kwai.bind.success".equals(data.getStringExtra("kwai_command"))) {
            // The SDK's own KwaiBindActivity sends this, so it has no calling package to check.
            BindResponse bindResponse = new BindResponse();
            bindResponse.parseFrom(data.getExtras());
            // This answer goes to the client bind listeners, not to the bind handler used by the
            // branch above.
            notifyBindListeners(bindResponse);
            activity.finish();
            return true;
        }
        // An unknown or missing command still finishes the activity, and returns false.
        activity.finish();
        return false;
    }

    @Override
    public void login(final Activity activity) {
        // No login type is set here; the two-argument login sets one before sending.
        ActionHandler gameLoginRequest = new GameLoginRequest();
        this.sendRequest(activity, gameLoginRequest);
    }

    @Override
    public void login(Activity activity, KwaiLoginType loginType) {
        GameLoginRequest gameLoginRequest = new GameLoginRequest();
        gameLoginRequest.setLoginType(loginType);
        this.sendRequest(activity, gameLoginRequest);
    }
    @Override
    public void refreshToken(Activity activity) {
        ActionHandler gameLoginRequest = new RefreshTokenRequest();
        this.sendRequest(activity, gameLoginRequest);
    }
    @Override
    public void autoLogin(Activity activity) {
        ActionHandler gameLoginRequest = new AutoLoginRequest();
        this.sendRequest(activity, gameLoginRequest);
    }

    @Override
    public void requestLive(Activity activity, String openId, String openToken) {
        ActionHandler liveRequest = new GameLiveRequest(openId, openToken);
        this.sendRequest(activity, liveRequest);
    }
    @Override
    public void requestWatchLive(Activity activity, String openId, String openToken) {
        ActionHandler liveRequest = new GameWatchLiveRequest(openId, openToken);
        this.sendRequest(activity, liveRequest);
    }

    /**
     * Builds the screen on the UI thread and skips it if the activity is null or finishing. openId
     * and openToken travel as the game id and game token extras. The view is pushed onto the
     * current page container, or onto a new one over this activity.
     */
    @Override
    public void changeLiveUser(final Activity activity, final String openId, final String openToken) {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                try {
                    if (activity == null || activity.isFinishing()) {
                        Logger.e("KwaiAPIV2","chaneLiveUser error ,Please don't finish activity");
                        return ;
                    }
                    intent.putExtra("extra_game_id", openId);
                    intent.putExtra("extra_game_token", openToken);
                    LiveAuthView liveAuthView = new LiveAuthView(activity,intent);
                    PageContainer container = PageContainer.getCurrent();
                    container = container != null ? container : PageContainer.create(activity);
                    container.push(liveAuthView);
                } catch (ActivityNotFoundException e) {
                    Logger.e("KwaiAPIV2"," changeLiveUser Kwai activity not found");
                }
            }
        });
    }

    @Override
    public boolean logoff() {
        // Empty strings stay in place when no game token is stored. The values are read before
        // clearLoginState, because that method nulls the stored token.
        String gameId = "";
        String gameToken = "";
        String appId = "";
        if (KwaiAPIFactory.getGameToken() != null) {
            gameId = KwaiAPIFactory.getGameToken().getGameId();
            gameToken = KwaiAPIFactory.getGameToken().getGameToken();
            appId = KwaiAPIFactory.getAppId();
        }
        // The upload and the float ball release happen only when a login was actually cleared, so
        // a second logoff returns false and does nothing.
        if (KwaiAPIFactory.clearLoginState()) {
            GameTokenUploadRequest gameTokenUploadRequest = new GameTokenUploadRequest(gameId, gameToken, appId);
            gameTokenUploadRequest.handleActivity(null);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    FloatingBallWindow.releaseAll();
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public boolean showFloatView(Activity activity) {

        // Returns false unless a game token is stored and a login succeeded in this process. It
        // also returns false on the SDK's own pay, bind, web and live screens, and once the shared
        // ball state is dropped.
        if(KwaiAPIFactory.getGameToken() == null)
            return false;
        if(!KwaiAPIFactory.isLogin())
            return false;
        if(activity instanceof GatewayPayActivity
                || activity instanceof GatewayH5PayActivity
                || activity instanceof KwaiBindActivity
                || activity instanceof KwaiWebViewActivity
                || activity instanceof KwaiLiveActivity){
            return false;
        }
        if(FloatingBallWindow.sharedState != null && FloatingBallWindow.sharedState.isDropped()){
            return false;
        }
        if(!(activity == null || activity.isFinishing())) {
            FloatingBallWindow.getInstance(activity).show();
        }

        return true;
    }

    @Override
    public boolean hideFloatView(Activity activity) {
        if(KwaiAPIFactory.getGameToken() == null)
            return false;
        if(!(activity == null || activity.isFinishing())) {
            FloatingBallWindow.removeWindow(activity);
        }

        return true;
    }

    @Override
    public void pay(Activity activity, PayParams payParams) {
        PayRequest payRequest = new PayRequest(payParams);
        // Passes whether a game token is stored, so PayRequest knows if there is a logged-in game
        // account.
        payRequest.start(KwaiAPIFactory.getGameToken() != null, activity);
    }

    @Override
    public void bind(Activity loginActivity) {
        // Only opens the bind screen. Its outcome returns through the kwai.bind.success branch to
        // the bind listeners.
        loginActivity.startActivity(new Intent(loginActivity, KwaiBindActivity.class));
    }

    @Override
    public boolean isSupportAPI(KwaiLoginType loginType) {
        // APP needs the Kwai app installed and at a level above 1; every other type counts as
        // supported. For example, H5 gives true even with no app installed.
        IKwaiAPI api = KwaiAPIFactory.createKwaiAPI();
        boolean isSupport = false;
        if (loginType == KwaiLoginType.APP) {
            isSupport = api.isKwaiAppInstalled()
                    && api.isKwaiAppSupportAPI();
        } else {
            isSupport = true;
        }
        return isSupport;
    }

    @Override
    public void registerLoginListener(ILoginListener listener) {
        if (listener != null) {
            KwaiAPIFactory.addLoginListener(listener);
        }
    }

    @Override
    public void unRegisterLoginListener(ILoginListener listener) {
        if (listener != null) {
            KwaiAPIFactory.removeLoginListener(listener);
        }
    }

    @Override
    public void registerLiveListener(ILiveListener liveListener) {
        if (liveListener != null) {
            KwaiAPIFactory.addLiveListener(liveListener);
        }
    }

    @Override
    public void unRegisterLiveListener(ILiveListener liveListener) {
        if (liveListener != null) {
            KwaiAPIFactory.removeLiveListener(liveListener);
        }
    }

    @Override
    public void registerPayListener(IPayListener listener) {
        if (listener != null) {
            KwaiAPIFactory.addPayListener(listener);
        }
    }

    @Override
    public void unRegisterPayListener(IPayListener listener) {
        if (listener != null) {
            KwaiAPIFactory.removePayListener(listener);
        }
    }

    @Override
    public void registerBindListener(IBindListener listener) {
        if (listener != null) {
            KwaiAPIFactory.addBindListener(listener);
        }
    }

    @Override
    public void unReigsterBindListener(IBindListener listener) {
        if (listener != null) {
            KwaiAPIFactory.removeBindListener(listener);
        }
    }

    @Override
    public void registerWatchLiveListener(IWatchLiveListener iWatchLiveListener) {
        if (iWatchLiveListener != null) {
            KwaiAPIFactory.addWatchLiveListener(iWatchLiveListener);
        }
    }

    @Override
    public KwaiLoginType getKwaiLoginType(int loginType) {
        // Matches by enum ordinal, so reordering KwaiLoginType changes the mapping. Any number
        // other than APP's or H5's gives null.
        if (loginType == KwaiLoginType.APP.ordinal()) {
            return KwaiLoginType.APP;
        }else if (loginType == KwaiLoginType.H5.ordinal()) {
            return KwaiLoginType.H5;
        }
        return null;
    }

    @Override
    public void unRegisterWatchLiveListener(IWatchLiveListener iWatchLiveListener) {
        if (iWatchLiveListener != null) {
            KwaiAPIFactory.removeWatchLiveListener(iWatchLiveListener);
        }
    }

    @Override
    public LiveInfo refreshWatchLive(Context context, String openId, String openToken, String userId) {
        // userId is only checked for emptiness and is not passed on. The token call receives
        // openId and openToken with false.
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        return GameTokenManager.getLiveToken(context,KwaiAPIFactory.getAppId(),openId, openToken, false);
    }

    private boolean checkCallingPackage(Activity activity) {
        // The own package is always accepted. Any other caller must be the one fixed outside
        // package and must pass validateApp. getCallingPackage is null when the activity was not
        // started for a result, so such answers are rejected. Every rejection finishes the
        // activity.
        if (!context.getPackageName().equals(activity.getCallingPackage())) {
            if (!"com.smile.gifmaker".equals(activity.getCallingPackage())) {
                Logger.e("KwaiAPIV2", "Package name is " + activity.getCallingPackage());
                activity.finish();
                return false;
            }
            if (!KwaiAPIFactory.validateApp()) {
                Logger.e("KwaiAPIV2", "kwai Signature wrong.");
                activity.finish();
                return false;
            }
        }
        return true;
    }

    /**
     * Only LoginResponse values are handled. Each listener gets its own main-thread post. Success
     * needs both the SUCCESS code and a non-null game token. For example, SUCCESS with no token
     * reaches onFail with the SUCCESS code. A switched account gets onSwitchAccount, without the
     * login type.
     */
    public void notifyLoginListeners(final BaseResponse response,final KwaiLoginListenerType loginType) {
        if (response instanceof LoginResponse) {
                if (KwaiAPIFactory.getClientLoginListenerList()!=null){
                    final LoginResponse loginResponse = (LoginResponse) response;
                    for (final ILoginListener listener:KwaiAPIFactory.getClientLoginListenerList()) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (loginResponse.getErrorCode() == CommonConstant.SUCCESS && loginResponse.getGameToken() != null) {
                                        if (loginResponse.isSwitchAccount()) {
                                            listener.onSwitchAccount(loginResponse.getGameToken());
                                        } else {
                                            listener.onSuccess(loginResponse.getGameToken(),loginType);
                                        }
                                    } else {
                                        listener.onFail(loginResponse.getErrorCode(), loginResponse.getErrorMsg(), loginType);
                                    }
                                }
                            });

                    }
                }
        }
    }

    /**
     * Each bind listener gets its own main-thread post. Only the SUCCESS code counts as success;
     * every other code goes to onFail with its message.
     */
    private void notifyBindListeners(final BindResponse bindResponse) {
        for (final IBindListener listener : KwaiAPIFactory.getClientBindListenerList()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (bindResponse.getErrorCode() == CommonConstant.SUCCESS) {
                        listener.onSuccess();
                    } else {
                        listener.onFail(bindResponse.getErrorCode(), bindResponse.getErrorMsg());
                    }
                }
            });
        }
    }

}
