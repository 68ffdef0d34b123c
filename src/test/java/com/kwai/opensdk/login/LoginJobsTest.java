/*
 * Robolectric tests of login through IKwaiAPI: H5 and Kwai-app login, cancels and server errors,
 * token refresh, auto login, logoff, visitor login and account switch. A RecordingLoginListener
 * writes one line per answer into heard, such as "success <gameId> APP_OR_PHONE" or "fail <code>
 * REFRESH". Tests wait on the list's size before comparing it. loginByH5 is the shared way to
 * reach a logged-in state, and it returns the token read back from LocalStore. tearDown destroys
 * the game activity, logs off and unregisters the listener, so no token or listener carries over
 * into the next test.
 */
package com.kwai.opensdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.kwai.opensdk.IKwaiAPI;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.RecordingLoginListener;
import com.kwai.opensdk.TestHost;
import com.kwai.opensdk.common.AuthUrlBuilder;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.util.LocalStore;
import com.kwai.opensdk.common.util.ResourceUtil;
import com.kwai.opensdk.kwai_opensdk_withauth_maven.kwai.KwaiHandlerActivity;
import com.kwai.opensdk.update.AccountApi;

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
import org.robolectric.shadows.ShadowToast;

import stub.KwaiAppStandIn;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    private final RecordingLoginListener listener = new RecordingLoginListener();
    /**
     * This is the listener's own list, not a copy, so awaitHeard and the asserts read exactly what
     * the listener records.
     */
    private final List<String> heard = listener.heard;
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
        KwaiAPIFactory.init(app, "app-login", false, null, null);
        api = KwaiAPIFactory.createKwaiAPI();
        api.registerLoginListener(listener);
        gameController = Robolectric.buildActivity(Activity.class).setup();
        game = gameController.get();
    }

    @After
    public void tearDown() {
        // Its window goes, so the overlay container on it is released for the next test.
        gameController.pause().stop().destroy();
        api.logoff();
        api.unRegisterLoginListener(listener);
    }

    private void awaitHeard(final int n) throws Exception {
        TestHost.runUntil(app, () -> heard.size() >= n);
    }

    private View find(String name) {
        return TestHost.find(game, name);
    }

    private GameToken loginByH5() throws Exception {
        api.login(game, KwaiLoginType.H5);
        TestHost.browse((WebView) find("webview"));
        // heard.size() + 1 waits for exactly one new answer, however many earlier steps have
        // already recorded.
        awaitHeard(heard.size() + 1);
        // Reading the token back from LocalStore under "kwai" proves the login was also saved, not
        // just reported.
        return LocalStore.getGameToken(app, "kwai");
    }

    @Test
    public void h5LoginExchangesTheRedirectCodeForTheServersTokenAndWelcomesTheUser() throws Exception {
        GameToken stored = loginByH5();
        assertEquals("[success " + stored.getGameId() + " APP_OR_PHONE]", heard.toString());
        assertTrue(stored.getGameToken().startsWith("token-"));
        assertTrue(KwaiAPIFactory.isLogin());
        // The welcome toast comes later than the listener's answer, so the test waits for it
        // before reading its text, which carries the user name from the server.
        TestHost.runUntil(app, () -> ShadowToast.getLatestToast() != null);
        assertEquals("Player " + stored.getGameId() + ", 欢迎进入游戏",
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    @Test
    public void appLoginTakesTheKwaiAppsCodeAndWithoutTheAppTells1003() throws Exception {
        // With no Kwai app installed, APP login fails at once with 1003.
        api.login(game, KwaiLoginType.APP);
        awaitHeard(1);
        assertEquals("[fail 1003 APP_OR_PHONE]", heard.toString());

        KwaiAppStandIn.install(app);
        api.login(game, KwaiLoginType.APP);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Another app's answer is turned away; only the Kwai app's reaches the listener.
        ActivityController<KwaiHandlerActivity> other = Robolectric.buildActivity(KwaiHandlerActivity.class,
                new Intent().putExtra("kwai_command", "kwai.login").putExtra("kwai_response_error_code", KwaiAppStandIn.REFUSED));
        // The calling package here is not the Kwai app, so the handler turns this REFUSED answer
        // away and heard gains no line from it.
        shadowOf(other.get()).setCallingPackage("com.other.app");
        other.create();
        Intent request = KwaiAppStandIn.answerNext(game, KwaiAppStandIn.AUTHORIZED);
        assertEquals("kwai.login", request.getStringExtra("kwai_command"));
        awaitHeard(2);
        assertEquals("success " + LocalStore.getGameToken(app, "kwai").getGameId() + " APP_OR_PHONE", heard.get(1));
    }

    @Test
    public void closingThePageIsACancelAndAServerErrorTellsItsCode() throws Exception {
        api.login(game);
        // Login with no type shows the chooser page with the tourist option hidden.
        assertEquals(View.GONE, find("tourit_login_tv").getVisibility());
        find("close_btn").performClick();
        awaitHeard(1);
        api.login(game, KwaiLoginType.H5);
        // A redirect carrying a forged code reaches the server, which answers LOGIN_EXPIRED. That
        // code is passed on as the failure.
        shadowOf((WebView) find("webview")).getWebViewClient().shouldOverrideUrlLoading((WebView) find("webview"),
                AuthUrlBuilder.getRedirectUri(game) + "?code=forged&state=1234");
        awaitHeard(2);
        // Once the game activity is finishing, login fails with 1001.
        game.finish();
        api.login(game);
        awaitHeard(3);
        assertEquals("[fail 1002 APP_OR_PHONE, fail " + StubServer.LOGIN_EXPIRED + " APP_OR_PHONE, fail 1001 APP_OR_PHONE]",
                heard.toString());
    }

    @Test
    public void refreshRotatesTheTokenAndFailsWithoutAccountOrNetwork() throws Exception {
        // Refresh with no stored account fails with 1004. loginByH5 then adds the second line.
        api.refreshToken(game);
        awaitHeard(1);
        GameToken first = loginByH5();
        String firstRefresh = LocalStore.getRefreshToken(app, "kwai");
        api.refreshToken(game);
        // Three lines are now expected: the earlier failure, the login, and the refresh success.
        // The refresh brings both a new game token and a new refresh token.
        awaitHeard(3);
        GameToken refreshed = LocalStore.getGameToken(app, "kwai");
        assertEquals("success " + first.getGameId() + " REFRESH", heard.get(2));
        assertNotEquals(first.getGameToken(), refreshed.getGameToken());
        assertNotEquals(firstRefresh, LocalStore.getRefreshToken(app, "kwai"));
        // Removing the active network makes the next refresh fail with 1005.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        api.refreshToken(game);
        awaitHeard(4);
        assertEquals("fail 1004 REFRESH", heard.get(0));
        assertEquals("fail 1005 REFRESH", heard.get(3));
    }

    @Test
    public void autoLoginNeedsAnAccountWithUnchangedScope() throws Exception {
        api.autoLogin(game);
        awaitHeard(1);
        GameToken token = loginByH5();
        api.autoLogin(game);
        awaitHeard(3);
        // Once the stored scope no longer matches the granted one, autoLogin refuses with 1014
        // even though an account is stored.
        token.setScope("user_info,live");
        LocalStore.saveGameToken(app, token, "kwai");
        api.autoLogin(game);
        awaitHeard(4);
        assertEquals("fail 1013 AUTO_LOGIN", heard.get(0));
        assertEquals("success " + token.getGameId() + " AUTO_LOGIN", heard.get(2));
        assertEquals("fail 1014 AUTO_LOGIN", heard.get(3));
    }

    @Test
    public void logoffEndsTheTokenOnTheServerAndClearsTheState() throws Exception {
        // With no token stored, logoff returns false.
        assertFalse(api.logoff());
        GameToken token = loginByH5();
        assertEquals("Player " + token.getGameId(), AccountApi.getUserName(app, "app-login", token.getGameId(), token.getGameToken()));
        assertTrue(api.logoff());
        assertNull(KwaiAPIFactory.getGameToken());
        assertNull(LocalStore.getGameToken(app, "kwai"));
        // The server may end the token only after logoff returns, so the test polls until the
        // user-name lookup comes back empty.
        TestHost.runUntil(app, () -> AccountApi.getUserName(app, "app-login", token.getGameId(), token.getGameToken()).isEmpty());
        assertEquals("", AccountApi.getUserName(app, "app-login", token.getGameId(), token.getGameToken()));
    }

    @Test
    public void touristLoginFromTheVisitorType() throws Exception {
        api.login(game, KwaiLoginType.VISITOR);
        // VISITOR login starts KwaiLoginActivity from the application. Building that activity from
        // the started intent is what runs the tourist login.
        TestHost.runUntil(app, () -> shadowOf(app).peekNextStartedActivity() != null);
        Robolectric.buildActivity(KwaiLoginActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        awaitHeard(1);
        assertEquals("[success " + KwaiAPIFactory.getGameToken().getGameId() + " APP_OR_PHONE]", heard.toString());
    }

    @Test
    public void switchAccountFromTheLoginScreenTellsOnSwitchAccountWith3001Result() throws Exception {
        GameToken old = loginByH5();
        // The next code belongs to another open id, so the switched account gets a different game
        // id. The default open id is set back once the switch is heard.
        StubServer.start().nextOpenId = "open-user-2";
        Intent intent = new Intent(app, KwaiLoginActivity.class);
        intent.putExtra(KwaiLoginActivity.EXTRA_CODE_SWITCH_ACCOUNT, KwaiLoginActivity.REQUEST_CODE_SWITCH_ACCOUNT);
        intent.putExtra(KwaiLoginActivity.EXTRA_CODE_LOGIN_V2_TYPE, KwaiLoginType.H5.ordinal());
        KwaiLoginActivity screen = Robolectric.buildActivity(KwaiLoginActivity.class, intent).setup().get();
        TestHost.runUntil(app, () -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        Intent page = shadowOf(screen).getNextStartedActivityForResult().intent;
        KwaiWebViewActivity web = Robolectric.buildActivity(KwaiWebViewActivity.class, page).setup().get();
        TestHost.browse((WebView) web.findViewById(ResourceUtil.getIdentifierId(app, "webview")));
        // The web page's result is handed to the login screen as the system would hand it over on
        // return.
        shadowOf(screen).receiveResult(page, Activity.RESULT_OK, shadowOf(web).getResultIntent());
        awaitHeard(2);
        StubServer.start().nextOpenId = "open-user-1";
        GameToken now = KwaiAPIFactory.getGameToken();
        assertNotEquals(old.getGameId(), now.getGameId());
        // A switch is reported as a "switch" line, not as a success.
        assertEquals("switch " + now.getGameId(), heard.get(1));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
