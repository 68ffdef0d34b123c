/*
 * Drives the example game through every SDK job in one Robolectric test. It starts StubServer,
 * puts the host online, installs KwaiAppStandIn and builds GameActivity. It then calls login,
 * account, refresh, live, pay, float view, authorize and logout in that order. After each step
 * that waits on an answer, settle lets queued work run, so the next step reads what the previous
 * one saved. For example, requestLive reads the account that login stored.
 */
package com.kwai.opensdk.kwai_opensdk_withauth_maven;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.kwai.opensdk.TestHost;
import com.kwai.opensdk.common.util.ResourceUtil;
import com.kwai.opensdk.pay.activity.GatewayH5PayActivity;
import com.kwai.opensdk.pay.activity.GatewayPayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.KwaiAppStandIn;
import stub.StubServer;

/**
 * Runs the example game under Robolectric against the stub server and the Kwai app stand-in,
 * playing the user's taps and the browser's redirects. Each call prints one line.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    private Application app;
    private GameActivity game;

    /**
     * The condition is never true, so the wait ends only however TestHost.runUntil ends it.
     */
    private void settle() throws Exception {
        TestHost.runUntil(app, () -> false);
    }

    @Test
    public void run() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        TestHost.online(app);
        KwaiAppStandIn.install(app);
        game = Robolectric.buildActivity(GameActivity.class).setup().get();

        game.startSdk("example-app");
        game.login();
        TestHost.tapPhoneAndBrowse(game);
        settle();
        game.showAccount();
        game.refreshToken();
        settle();

        game.requestLive();
        TestHost.tapPhoneAndBrowse(game);
        settle();

        game.pay("order-1");
        // pay only starts an activity, and Robolectric records it instead of launching it. The
        // test therefore builds GatewayPayActivity from that intent itself, then waits until the
        // gateway starts the cashier page.
        Intent gatewayIntent = shadowOf(app).getNextStartedActivity();
        Activity gateway = Robolectric.buildActivity(GatewayPayActivity.class, gatewayIntent).setup().get();
        TestHost.runUntil(app, () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent cashierIntent = shadowOf(app).getNextStartedActivity();
        Activity cashier = Robolectric.buildActivity(GatewayH5PayActivity.class, cashierIntent).setup().get();
        TestHost.browse((WebView) cashier.findViewById(ResourceUtil.getIdentifierId(app, "webview")));
        // Feeds the cashier's result code back to the gateway as the result for the cashier
        // intent. The data is null, so the code alone carries the outcome.
        shadowOf(gateway).receiveResult(cashierIntent, shadowOf(cashier).getResultCode(), null);
        settle();

        game.showFloatView();
        game.authorize("example-app");
        KwaiAppStandIn.answerNext(game, KwaiAppStandIn.AUTHORIZED);
        game.logout();
        settle();
    }
}
