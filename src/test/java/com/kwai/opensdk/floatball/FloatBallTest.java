/*
 * Robolectric tests of the SDK's floating ball: when showFloatView agrees to show it, and where a
 * tap on it leads. setUp clears the ball's shared state and sets up the SDK for app "app-ball" on
 * a plain game activity. It also gets a token from the stub server through an H5 login code, but
 * the API only learns of that token when logIn passes it on. Every test that expects the ball to
 * show must call logIn first. tearDown logs off and destroys the game activity, so the next test
 * starts logged out with a new window.
 */
package com.kwai.opensdk.floatball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.kwai.opensdk.IKwaiAPI;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.TestHost;
import com.kwai.opensdk.bind.KwaiBindActivity;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.common.OpenUrls;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.util.ResourceUtil;
import com.kwai.opensdk.login.KwaiLoginActivity;
import com.kwai.opensdk.login.KwaiLoginType;
import com.kwai.opensdk.login.LoginResponse;
import com.kwai.opensdk.token.GameTokenManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FloatBallTest {
    private Application app;
    private ActivityController<Activity> gameController;
    private Activity game;
    private IKwaiAPI api;
    /**
     * This token is issued fresh in every setUp. Until logIn hands it to the factory and to
     * handleResponse, the API treats the user as logged out.
     */
    private GameToken token;

    @BeforeClass
    public static void startServer() throws Exception {
        // setUp calls StubServer.start() again later only to use the server for issueCode.
        StubServer.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestHost.online(app);
        // This is cleared before init, so a dropped flag left by an earlier test (the first test
        // sets one at its end) cannot keep the ball hidden here.
        FloatingBallWindow.sharedState = null;
        KwaiAPIFactory.init(app, "app-ball", false, null, null);
        api = KwaiAPIFactory.createKwaiAPI();
        gameController = Robolectric.buildActivity(Activity.class).setup();
        game = gameController.get();
        token = GameTokenManager.loginByKwai(app, "app-ball", StubServer.start().issueCode(), false, false, KwaiLoginType.H5).getGameToken();
    }

    @After
    public void tearDown() {
        api.logoff();
        // The game activity goes through pause, stop and destroy, so its window is released before
        // the next test builds a new one.
        gameController.pause().stop().destroy();
    }

    /** The login ends as the login page ends it: token kept, then the local-token answer handled. */
    private void logIn() throws Exception {
        KwaiAPIFactory.onGetGameToken(token);
        LoginResponse response = new LoginResponse();
        // setErrorCode(1) is the value this flow takes as a finished local-token login. The same
        // token goes in the response as in onGetGameToken, so both paths agree on who is logged
        // in.
        response.setCommand("kwai.localtoken.login");
        response.setErrorCode(1);
        response.setGameToken(token);
        Intent intent = new Intent();
        response.writeToIntent(intent);
        api.handleResponse(intent, Robolectric.buildActivity(Activity.class).get());
    }

    @Test
    public void theBallShowsOnlyWhenLoggedInAndNotOverTheSdksScreensOrAfterADrop() throws Exception {
        // No token has been handed over yet, so the ball is refused.
        assertFalse(api.showFloatView(game));
        logIn();
        KwaiWebViewActivity web = Robolectric.buildActivity(KwaiWebViewActivity.class,
                new Intent().putExtra("extra_url", "https://game.example/page")).setup().get();
        // The SDK's own web screen refuses the ball even while the user is logged in, but the
        // plain game activity accepts it.
        assertFalse(api.showFloatView(web));
        assertTrue(api.showFloatView(game));
        assertTrue(FloatingBallWindow.getInstance(game).isShowing());
        assertTrue(api.hideFloatView(game));
        // The dropped flag lives on the shared state, not on the window, so it survives the hide
        // and makes every later show call refuse.
        FloatingBallWindow.sharedState.dropped = true;
        assertFalse(api.showFloatView(game));
    }

    @Test
    public void aTapOpensTheUserCentreWhoseLinksSwitchAccountAndBindAndReload() throws Exception {
        logIn();
        api.showFloatView(game);
        FloatingBallWindow ball = FloatingBallWindow.getInstance(game);
        // The touch interceptor is a private field, so it is read by reflection and fed events
        // directly, with a null view.
        View.OnTouchListener touch = ReflectionHelpers.getField(ball, "mTouchInterceptor");
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point (10, 300), 50 ms apart with no move between them,
        // make the tap that starts the user centre.
        touch.onTouch(null, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 300, 0));
        touch.onTouch(null, MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 300, 0));
        Intent centre = shadowOf(game).getNextStartedActivity();
        // The expected page is the user-centre URL wrapped in the game redirect URL for this app
        // id, game id and game token.
        String url = OpenUrls.getGameRedirectUrl("app-ball", token.getGameId(), token.getGameToken(), OpenUrls.getUserCenterUrl());
        assertEquals(url, centre.getStringExtra("extra_url"));
        assertEquals(KwaiWebViewActivity.REQUEST_CODE_USER_CENTER, centre.getIntExtra("extra_request_code", 0));

        KwaiWebViewActivity web = Robolectric.buildActivity(KwaiWebViewActivity.class, centre).setup().get();
        WebView page = web.findViewById(ResourceUtil.getIdentifierId(app, "webview"));
        // A true return means the web client keeps the login link for itself instead of loading
        // it. It starts KwaiLoginActivity for a result, with switch-account code 3001.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, OpenUrls.getLoginUrl()));
        Intent login = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(KwaiLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(3001, login.getIntExtra(KwaiLoginActivity.EXTRA_CODE_SWITCH_ACCOUNT, 0));
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, OpenUrls.getBindUrl()));
        Intent bind = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(KwaiBindActivity.class.getName(), bind.getComponent().getClassName());
        // Another page is loaded first, so the last assertion proves the bind result reloads the
        // user-centre URL, and not merely that the page never changed.
        page.loadUrl("https://game.example/elsewhere");
        // RESULT_OK from the bind screen makes the page load the original redirect URL again.
        shadowOf(web).receiveResult(bind, Activity.RESULT_OK, null);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
    }
}
