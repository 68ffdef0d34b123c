/*
 * Robolectric test of IKwaiAPI.pay through the gateway and its H5 cashier, with the stub server
 * acting as billing. The listener writes "paid <orderId>" or "fail <code>" into heard. The test
 * waits on its size after each step and compares the full list at the end. payThroughTheCashier
 * plays each screen by hand: pay starts GatewayPayActivity, which starts GatewayH5PayActivity,
 * whose web page is checked and browsed and whose result code goes back to the gateway. Whether an
 * order is heard as paid depends only on whether the server had it marked paid beforehand.
 */
package com.kwai.opensdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.kwai.opensdk.IKwaiAPI;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.TestHost;
import com.kwai.opensdk.common.util.ResourceUtil;
import com.kwai.opensdk.login.KwaiLoginType;
import com.kwai.opensdk.pay.activity.GatewayH5PayActivity;
import com.kwai.opensdk.pay.activity.GatewayPayActivity;
import com.kwai.opensdk.token.GameTokenManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {
    private final List<String> heard = new ArrayList<>();
    private final IPayListener listener = new IPayListener() {
        @Override
        public void onSuccess(String orderId) {
            heard.add("paid " + orderId);
        }

        @Override
        public void onFail(int errorCode, String errorMsg) {
            heard.add("fail " + errorCode);
        }
    };
    private Application app;
    private ActivityController<Activity> gameController;
    private Activity game;
    private IKwaiAPI api;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestHost.online(app);
        KwaiAPIFactory.init(app, "app-pay", false, null, null);
        api = KwaiAPIFactory.createKwaiAPI();
        api.registerPayListener(listener);
        gameController = Robolectric.buildActivity(Activity.class).setup();
        game = gameController.get();
    }

    @After
    public void tearDown() {
        gameController.pause().stop().destroy();
        api.unRegisterPayListener(listener);
    }

    /** The gateway opens its cashier page; the user leaves it, as the browser redirect shows. */
    private void payThroughTheCashier(String orderId) throws Exception {
        api.pay(game, new PayParams(orderId, "gems", 600));
        Intent gatewayIntent = shadowOf(app).getNextStartedActivity();
        GatewayPayActivity gateway = Robolectric.buildActivity(GatewayPayActivity.class, gatewayIntent).setup().get();
        TestHost.runUntil(app, () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent cashierIntent = shadowOf(app).getNextStartedActivity();
        GatewayH5PayActivity cashier = Robolectric.buildActivity(GatewayH5PayActivity.class, cashierIntent).setup().get();
        WebView page = cashier.findViewById(ResourceUtil.getIdentifierId(app, "webview"));
        // The cashier page must be loaded with the pay site as its Referer header.
        assertEquals("https://pay.example", shadowOf(page).getLastAdditionalHttpHeaders().get("Referer"));
        // No plain-HTTP parts and no going on past a certificate error; a wallet link with no
        // wallet app installed leaves the cashier open.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
        final boolean[] canceled = new boolean[1];
        // The handler records a call to cancel. The SSL error itself is null, because only the
        // client's choice to cancel is checked.
        shadowOf(page).getWebViewClient().onReceivedSslError(page, new SslErrorHandler() {
            @Override
            public void cancel() {
                canceled[0] = true;
            }
        }, null);
        assertTrue(canceled[0]);
        // Once checkActivities is on, starting an activity that no app handles throws. So a true
        // return for the wallet link proves the client handled it without starting a missing app.
        // The check is turned off again before browsing.
        shadowOf(app).checkActivities(true);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "weixin://wap/pay?prepayid=1"));
        shadowOf(app).checkActivities(false);
        TestHost.browse(page);
        // The cashier's own result code is handed back to the gateway as the system would on
        // return.
        shadowOf(gateway).receiveResult(cashierIntent, shadowOf(cashier).getResultCode(), null);
    }

    @Test
    public void payHearsTheBillingAnswerUnpaidUnlessTheOrderWasPaid() throws Exception {
        // With no login yet, pay fails with -1003.
        api.pay(game, new PayParams("o-0", "gems", 600));
        TestHost.runUntil(app, () -> heard.size() >= 1);
        KwaiAPIFactory.onGetGameToken(GameTokenManager.loginByKwai(app, "app-pay", StubServer.start().issueCode(),
                false, false, KwaiLoginType.H5).getGameToken());
        // Order o-1 was never marked paid, so the server reports it unpaid, which is heard as
        // 1006.
        payThroughTheCashier("o-1");
        TestHost.runUntil(app, () -> heard.size() >= 2);
        // Marking the order before the cashier makes the server report o-2 as paid.
        StubServer.start().markPaid("o-2");
        payThroughTheCashier("o-2");
        TestHost.runUntil(app, () -> heard.size() >= 3);
        // Once the game activity is finishing, pay fails with 1005.
        game.finish();
        api.pay(game, new PayParams("o-3", "gems", 600));
        TestHost.runUntil(app, () -> heard.size() >= 4);
        assertEquals("[fail -1003, fail 1006, paid o-2, fail 1005]", heard.toString());
    }
}
