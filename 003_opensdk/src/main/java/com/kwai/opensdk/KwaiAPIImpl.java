package com.kwai.opensdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.kwai.opensdk.bind.BindResponse;
import com.kwai.opensdk.bind.BindResponseListener;
import com.kwai.opensdk.bind.KwaiBindActivity;
import com.kwai.opensdk.common.ApiHandler;
import com.kwai.opensdk.common.BaseResponse;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.common.util.Logger;
import com.kwai.opensdk.floatball.FloatingBallWindow;
import com.kwai.opensdk.floatball.WelcomeToast;
import com.kwai.opensdk.live.GameLiveRequest;
import com.kwai.opensdk.live.KwaiLiveActivity;
import com.kwai.opensdk.live.LiveInfo;
import com.kwai.opensdk.login.GameLoginRequest;
import com.kwai.opensdk.login.GameTokenLoginRequest;
import com.kwai.opensdk.login.KwaiLoginType;
import com.kwai.opensdk.login.LoginResult;
import com.kwai.opensdk.login.kwailogin.applogin.KwaiLoginResult;
import com.kwai.opensdk.login.kwailogin.h5login.KwaiH5LoginActivity;
import com.kwai.opensdk.pay.IPayListener;
import com.kwai.opensdk.pay.PayParams;
import com.kwai.opensdk.pay.PayRequest;
import com.kwai.opensdk.pay.activity.GatewayH5PayActivity;
import com.kwai.opensdk.pay.activity.GatewayPayActivity;
import com.kwai.opensdk.update.AccountApi;

final class KwaiAPIImpl implements IKwaiAPI {

    private Context context;
    KwaiAPIImpl(Context context) {
        this.context = context;
    }

    @Override
    public boolean isKwaiAppInstalled() {
        return KwaiAPIFactory.checkKwaiInstalled();
    }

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
    public boolean sendRequest(Activity activity, ApiHandler request) {
        if (request == null) {
            Logger.e("com.kwai.opensdk.KwaiAPIV2", "Please give me your request");
            return false;
        }
        if (request.needKwaiApp()) {
            if (!KwaiAPIFactory.validateApp()) {
                Logger.e("com.kwai.opensdk.KwaiAPIV2", "Please install latest kwai app");
                request.onKwaiAppUnavailable();
                return false;
            }
            if (!isKwaiAppSupportAPI()) {
                Logger.e("com.kwai.opensdk.KwaiAPIV2", "Please install latest kwai app that support kwai api");
                request.onKwaiAppUnavailable();
                return false;
            }
        }
        request.setPackageName(activity.getPackageName());
        return request.send(activity);
    }

    @Override
    public void login(Activity activity) {
        sendRequest(activity, new GameLoginRequest());
    }

    @Override
    public void login(Activity activity, KwaiLoginType kwaiLoginType) {
        GameLoginRequest request = new GameLoginRequest();
        request.setLoginType(kwaiLoginType);
        sendRequest(activity, request);
    }

    @Override
    public void requestLive(Activity activity, String gameId, String gameToken){
        sendRequest(activity, new GameLiveRequest(gameId, gameToken));
    }

    @Override
    public void logoff(){
        if (KwaiAPIFactory.getGameToken() != null) {
            GameTokenLoginRequest request = new GameTokenLoginRequest();
            request.send((Activity) null);
        }
        KwaiAPIFactory.clearLoginState();

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FloatingBallWindow.releaseAll();
            }
        });
    }

    @Override
    public boolean isSupportAPI(KwaiLoginType type){
        IKwaiAPI api = KwaiAPIFactory.createKwaiAPI();
        return (type == KwaiLoginType.APP && api.isKwaiAppInstalled() && api.isKwaiAppSupportAPI()) || type != KwaiLoginType.APP;
    }

    @Override
    public boolean showFloatView(Activity activity) {

        if(KwaiAPIFactory.getGameToken() == null)
            return false;
        if(!KwaiAPIFactory.isLogin())
            return false;
        if(activity instanceof GatewayPayActivity
                || activity instanceof GatewayH5PayActivity
                || activity instanceof KwaiBindActivity
                || activity instanceof KwaiWebViewActivity
                || activity instanceof KwaiLiveActivity
                || activity instanceof KwaiH5LoginActivity){
            return false;
        }
        if(FloatingBallWindow.sharedState != null && FloatingBallWindow.sharedState.show()){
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
    public void registerLiveListener(ILiveListener listener) {
        if (listener != null) {
            KwaiAPIFactory.addLiveListener(listener);
        }
    }

    @Override
    public void unRegisterLiveListener(ILiveListener listener) {
        if (listener != null) {
            KwaiAPIFactory.removeLiveListener(listener);
        }
    }

    @Override
    public void pay(Activity activity, PayParams payParams) {
        PayRequest payRequest = new PayRequest(payParams);
        payRequest.start(KwaiAPIFactory.getGameToken() != null, activity);
    }


    @Override
    public boolean handleResponse(Intent intent, final Activity activity) {
        // 授权登录返回：用授权码换取 gameToken
        if ("kwai.login".equals(intent.getStringExtra("kwai_command"))) {
            if (!checkCallingPackage(activity)) {
                return false;
            }
            final KwaiLoginResult loginResult = new KwaiLoginResult(intent.getExtras());
            Logger.log("testLogin", loginResult.isSuccess() + "");
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    LoginResult result;
                    if (loginResult.isSuccess()) {
                        KwaiAPIFactory.saveLoginResult(loginResult);
                        result = AccountApi.requestGameToken(context, KwaiAPIFactory.getAppId(), loginResult.getCode());
                        if (result.isSuccess()) {
                            if (KwaiAPIFactory.getGameToken() != null
                                    && !KwaiAPIFactory.getGameToken().getGameId().equals(result.getGameToken().getGameId())) {
                                new GameTokenLoginRequest().send((Activity) null);
                            }
                            KwaiAPIFactory.onGetGameToken(result.getGameToken());
                        }
                    } else {
                        result = new LoginResult();
                        result.setErrorCode(loginResult.getErrorCode());
                        result.setErrorMsg(loginResult.getErrorMsg());
                    }
                    if (KwaiAPIFactory.getLoginHandler() != null) {
                        KwaiAPIFactory.getLoginHandler().onLoginResponse(result);
                    } else {
                        Logger.e("Login", "getLoginHandler == null ");
                    }
                }
            });
            activity.finish();
            return true;
        }
        // 本地 gameToken 登录返回
        if ("kwai.localtoken.login".equals(intent.getStringExtra("kwai_command"))) {
            if (!checkCallingPackage(activity)) {
                return false;
            }
            LoginResult result = new LoginResult(intent.getExtras());
            dispatchResponse(result);
            if (result.isSuccess()) {
                KwaiAPIFactory.reportLogin();
                Logger.d("Login success", " so report ");
            }
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    if (KwaiAPIFactory.getGameToken() != null) {
                        final String welcomeText = AccountApi.requestWelcomeText(KwaiAPIFactory.getContext(), KwaiAPIFactory.getAppId(),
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
        }
        // 账号绑定授权返回
        if ("kwai.internal.game.bind".equals(intent.getStringExtra("kwai_command"))) {
            if (!checkCallingPackage(activity)) {
                return false;
            }
            final KwaiLoginResult bindResult = new KwaiLoginResult(intent.getExtras());
            if (bindResult.isSuccess()) {
                KwaiAPIFactory.saveLoginResult(bindResult);
            }
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    BindResponse response;
                    if (bindResult.isSuccess()) {
                        if (KwaiAPIFactory.getGameToken() != null) {
                            response = AccountApi.requestBind(context, KwaiAPIFactory.getAppId(), bindResult.getCode(),
                                    KwaiAPIFactory.getGameToken().getGameId(),
                                    KwaiAPIFactory.getGameToken().getGameToken());
                        } else {
                            response = new BindResponse();
                            response.setErrorCode(-1003);
                        }
                    } else {
                        response = new BindResponse();
                        response.setErrorCode(bindResult.getErrorCode());
                        response.setErrorMsg(bindResult.getErrorMsg());
                    }
                    BindResponseListener handler = KwaiAPIFactory.getBindHandler();
                    if (handler != null) {
                        handler.onBindResponse(response);
                    }
                }
            });
            activity.finish();
            return true;
        }
        if ("kwai.bind.success".equals(intent.getStringExtra("kwai_command"))) {
            if (!checkCallingPackage(activity)) {
                return false;
            }
            BindResponse bindResponse = new BindResponse();
            bindResponse.readFromBundle(intent.getExtras());
            dispatchResponse(bindResponse);
            activity.finish();
            return true;
        }
        // 直播授权返回
        if ("kwai.live".equals(intent.getStringExtra("kwai_command"))) {
            if (!checkCallingPackage(activity)) {
                return false;
            }
            final KwaiLoginResult liveResult = new KwaiLoginResult(intent.getExtras());
            Logger.log("testLive", liveResult.isSuccess() + "");
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    LiveInfo info = new LiveInfo();
                    if (liveResult.isSuccess()) {
                        if (KwaiAPIFactory.getGameToken() != null) {
                            info = AccountApi.requestLiveInfo(context, KwaiAPIFactory.getAppId(),
                                    KwaiAPIFactory.getGameToken().getGameId(), KwaiAPIFactory.getGameToken().getGameToken(),
                                    liveResult.getCode());
                        } else {
                            info.setResultCode(ResultCode.LIVE_FAIL_NO_GAMETOKEN);
                        }
                    } else {
                        info.setResultCode(liveResult.getErrorCode());
                        info.setErrorMsg(liveResult.getErrorMsg());
                    }
                    if (KwaiAPIFactory.getLiveHandler() != null) {
                        KwaiAPIFactory.getLiveHandler().onLiveResponse(info);
                    } else {
                        Logger.e("Login", "getLoginHandler == null ");
                    }
                }
            });
            activity.finish();
            return true;
        }

        activity.finish();

        return false;
    }

    private boolean checkCallingPackage(Activity activity){
        if (!context.getPackageName().equals(activity.getCallingPackage())) {
            if(!"com.smile.gifmaker".equals(activity.getCallingPackage())) {
                Logger.e("com.kwai.opensdk.KwaiAPIV2", "Package name is " + activity.getCallingPackage());
            }
            if (!KwaiAPIFactory.validateApp()) {
                Logger.e("com.kwai.opensdk.KwaiAPIV2", "Signature wrong.");
                activity.finish();
                return false;
            }
        }
        return true;
    }

    public void dispatchResponse(final BaseResponse baseResponse) {
        if (baseResponse instanceof LoginResult) {
            if (KwaiAPIFactory.getClientLoginListenerList() != null) {
                final LoginResult loginResult = (LoginResult) baseResponse;
                for (final ILoginListener listener : KwaiAPIFactory.getClientLoginListenerList()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (((LoginResult) baseResponse).isSwitchAccount()) {
                                if (loginResult.getErrorCode() == 1 && loginResult.getGameToken() != null) {
                                    listener.onSwitchAccount(loginResult.getGameToken());
                                } else {
                                    listener.onFail(loginResult.getErrorCode(), loginResult.getErrorMsg());
                                }
                            } else {
                                if (loginResult.getErrorCode() == 1 && loginResult.getGameToken() != null) {
                                    listener.onSuccess(loginResult.getGameToken());
                                } else {
                                    listener.onFail(loginResult.getErrorCode(), loginResult.getErrorMsg());
                                }
                            }
                        }
                    });
                }
            }
        } else if (baseResponse instanceof BindResponse) {
            if (KwaiAPIFactory.getClientBindListenerList() != null) {
                final BindResponse bindResponse = (BindResponse) baseResponse;
                for (final IBindListener listener : KwaiAPIFactory.getClientBindListenerList()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (bindResponse.getErrorCode() == 1) {
                                listener.onSuccess();
                            } else {
                                listener.onFail(bindResponse.getErrorCode(), bindResponse.getErrorMsg());
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void bind(Activity loginActivity) {
        loginActivity.startActivity(new Intent(loginActivity, KwaiBindActivity.class));
    }
}
