/*
 * A small game screen that drives the SDK. startSdk gives AllInSDKClient an app id and initializes
 * it against this activity. Each other public method then starts one SDK job and prints what its
 * listener reports. login and refreshToken share one account listener. requestLive reads the
 * account held by AllInSDKClient, so a login has to succeed first. pay, live and the float view
 * each work through a new IKwaiAPI from KwaiAPIFactory.
 */
package com.kwai.opensdk.kwai_opensdk_withauth_maven;

import android.app.Activity;

import com.kwai.opensdk.ILiveListener;
import com.kwai.opensdk.IKwaiAPI;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.Config;
import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.listener.AllinLogoutListener;
import com.kwai.opensdk.allin.client.model.AccountModel;
import com.kwai.opensdk.auth.IKwaiAuthListener;
import com.kwai.opensdk.auth.KwaiOpenSdkAuth;
import com.kwai.opensdk.live.LiveInfo;
import com.kwai.opensdk.pay.IPayListener;
import com.kwai.opensdk.pay.PayParams;

/**
 * A tiny game: it starts the SDK through AllIn and calls each job, printing what its listener
 * heard, one line a call.
 */
public class GameActivity extends Activity {

    /**
     * Every result goes to standard output, so a run's transcript is simply the sequence of
     * printed lines.
     */
    private void print(String line) {
        System.out.println(line);
    }

    /**
     * Shared by login and refreshToken, so both print the same line: the game id, the game token
     * and the union id, which is labelled as open id.
     */
    private final AllInUserListener userListener = new AllInUserListener() {
        @Override
        public void onSuccess(AccountModel account) {
            print("account: game id " + account.getGameId() + ", game token " + account.getGameToken()
                    + ", open id " + account.getUnionId());
        }

        @Override
        public void onError(int errorCode, String msg) {
            print("account error: " + errorCode + " " + msg);
        }
    };

    /**
     * The config is set before initMainActivity so that the init sees the app id. On success the
     * init listener prints the channel and the SDK version.
     */
    public void startSdk(String appId) {
        Config config = new Config();
        config.setAppId(appId);
        AllInSDKClient.setupConfig(config);
        AllInSDKClient.initMainActivity(this, new AllInInitListener() {
            @Override
            public void onSuccess(String channel) {
                print("initMainActivity: channel " + channel + ", SDK " + AllInSDKClient.getSDKVersion());
            }

            @Override
            public void onError(int errorCode, String msg) {
                print("initMainActivity error: " + errorCode + " " + msg);
            }
        });
    }

    public void login() {
        AllInSDKClient.login(userListener);
    }

    /**
     * Calls getGameId directly on what getAccount returns, so an account must exist before this is
     * called.
     */
    public void showAccount() {
        print("getAccount: game id " + AllInSDKClient.getAccount().getGameId());
    }

    public void refreshToken() {
        AllInSDKClient.refreshToken(userListener);
    }

    public void logout() {
        AllInSDKClient.logout(new AllinLogoutListener() {
            @Override
            public void onSuccess() {
                print("logout: done");
            }

            @Override
            public void onError(int errorCode, String msg) {
                print("logout error: " + errorCode + " " + msg);
            }
        });
    }

    public void requestLive() {
        // Each call makes a new IKwaiAPI, but registered listeners go into KwaiAPIFactory's static
        // list. That list skips only equal entries, so each call adds one more anonymous listener,
        // and every earlier one still hears later answers.
        IKwaiAPI api = KwaiAPIFactory.createKwaiAPI();
        api.registerLiveListener(new ILiveListener() {
            @Override
            public void onSuccess(LiveInfo liveInfo) {
                print("requestLive: user " + liveInfo.getUserId() + " (" + liveInfo.getUserName() + ")");
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                print("requestLive error: " + errorCode + " " + errorMsg);
            }
        });
        // The logged-in account's game id and game token are passed as requestLive's open id and
        // open token.
        AccountModel account = AllInSDKClient.getAccount();
        api.requestLive(this, account.getGameId(), account.getGameToken());
    }

    public void pay(String orderId) {
        IKwaiAPI api = KwaiAPIFactory.createKwaiAPI();
        // Pay listeners go to PayListenerManager, not to the factory's own lists.
        api.registerPayListener(new IPayListener() {
            @Override
            public void onSuccess(String paidOrderId) {
                print("pay: paid " + paidOrderId);
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                print("pay: not paid, " + errorCode + " " + errorMsg);
            }
        });
        // The order id comes from the caller; the item label and the amount are fixed in this
        // example.
        api.pay(this, new PayParams(orderId, "100 gems", 600));
    }

    public void showFloatView() {
        // The printed value is false unless a game token is stored, a login succeeded in this
        // process, this is not one of the SDK's own screens, and the ball has not been dropped.
        print("showFloatView: " + KwaiAPIFactory.createKwaiAPI().showFloatView(this));
    }

    public void authorize(String appId) {
        // init is given this activity before the auth object is built. sendAuthReqToKwai's boolean
        // is printed at once, while the code, failure or cancel arrives later through the listener
        // added here.
        KwaiOpenSdkAuth.init(this);
        KwaiOpenSdkAuth auth = new KwaiOpenSdkAuth();
        auth.addKwaiAuthListener(new IKwaiAuthListener() {
            @Override
            public void onSuccess(String code) {
                print("auth: code " + code);
            }

            @Override
            public void onFailed(String errMsg) {
                print("auth failed: " + errMsg);
            }

            @Override
            public void onCancel() {
                print("auth: cancelled");
            }
        });
        print("sendAuthReqToKwai: " + auth.sendAuthReqToKwai(this, appId, "user_info"));
    }
}
