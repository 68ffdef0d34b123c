/*
 * Drives KwaiBindActivity through the phone (H5) bind and the Kwai-app bind against StubServer,
 * checking what the registered IBindListener hears. setUp initialises KwaiAPIFactory for
 * "app-bind" and registers the listener. openBindScreen calls bind and builds the screen from the
 * intent it started. logIn exchanges a code issued by StubServer for a game token and hands that
 * token to KwaiAPIFactory, which a bind needs.
 */
package com.kwai.opensdk.bind;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.widget.TextView;

import com.kwai.opensdk.IBindListener;
import com.kwai.opensdk.IKwaiAPI;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.TestHost;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.common.util.ResourceUtil;
import com.kwai.opensdk.login.KwaiLoginType;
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
import org.robolectric.shadows.ShadowAlertDialog;

import stub.KwaiAppStandIn;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BindJobsTest {
    /**
     * Records "bound" on success or "fail <code>" on failure.
     */
    private final List<String> heard = new ArrayList<>();
    private final IBindListener listener = new IBindListener() {
        @Override
        public void onSuccess() {
            heard.add("bound");
        }

        @Override
        public void onFail(int errcode, String errMsg) {
            heard.add("fail " + errcode);
        }
    };
    private Application app;
    private ActivityController<Activity> gameController;
    private IKwaiAPI api;
    private ActivityController<KwaiBindActivity> screenController;
    private KwaiBindActivity screen;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestHost.online(app);
        // Initialised for the "app-bind" app id before the API object is created and the listener
        // registered.
        KwaiAPIFactory.init(app, "app-bind", false, null, null);
        api = KwaiAPIFactory.createKwaiAPI();
        api.registerBindListener(listener);
        gameController = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        gameController.pause().stop().destroy();
        // The registration lives in the factory beyond this test, so it is undone here.
        api.unReigsterBindListener(listener);
    }

    private void openBindScreen() {
        api.bind(gameController.get());
        // bind only starts an intent, and Robolectric does not launch it. The screen is built from
        // the next started intent, which also removes that intent from the queue.
        screenController = Robolectric.buildActivity(KwaiBindActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        screen = screenController.get();
    }

    private void logIn() throws Exception {
        // Asks StubServer for a fresh code, exchanges it for a game token through loginByKwai
        // using the H5 login type, and passes the token to onGetGameToken.
        KwaiAPIFactory.onGetGameToken(GameTokenManager.loginByKwai(app, "app-bind", StubServer.start().issueCode(),
                false, false, KwaiLoginType.H5).getGameToken());
    }

    @Test
    public void phoneBindWithoutTheKwaiAppExchangesTheH5CodeAtTheServerAndTellsTheListeners() throws Exception {
        logIn();
        openBindScreen();
        screen.findViewById(ResourceUtil.getIdentifierId(app, "phone_bind_tv")).performClick();
        // The H5 page is started asynchronously, so the test waits until its intent is queued.
        TestHost.runUntil(app, () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent page = shadowOf(app).getNextStartedActivity();
        KwaiWebViewActivity web = Robolectric.buildActivity(KwaiWebViewActivity.class, page).setup().get();
        // Browsing the page completes it and leaves its result intent on the web screen, which is
        // then delivered to the bind screen.
        TestHost.browse((WebView) web.findViewById(ResourceUtil.getIdentifierId(app, "webview")));
        // Turned while the bind runs, the new screen takes the result.
        List<Runnable> running = new ArrayList<>();
        // The executor swap captures the bind task without running it. The default is restored at
        // once so that other tasks run normally. The screen is then recreated and the captured
        // task run, so the task finishes after the recreation.
        AsyncTask.setDefaultExecutor(running::add);
        shadowOf(screen).receiveResult(page, Activity.RESULT_OK, shadowOf(web).getResultIntent());
        AsyncTask.setDefaultExecutor(AsyncTask.SERIAL_EXECUTOR);
        screen = screenController.recreate().get();
        running.get(0).run();
        TestHost.runUntil(app, () -> heard.size() >= 1);
        assertEquals("[bound]", heard.toString());
        // The recreated screen, not the old one, ends with RESULT_OK, and the listener hears
        // "bound" exactly once.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void appBindGoesThroughTheKwaiAppAndWithoutTokenShowsNotLoggedIn() throws Exception {
        KwaiAppStandIn.install(app);
        openBindScreen();
        screen.findViewById(ResourceUtil.getIdentifierId(app, "kwai_bind_tv")).performClick();
        // Without a game token, the app bind shows the not-logged-in dialog instead of calling the
        // Kwai app.
        TestHost.runUntil(app, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("用户未登录！", ((TextView) dialog.getWindow().findViewById(
                ResourceUtil.getIdentifierId(app, "tv_dialog_message"))).getText().toString());

        logIn();
        screen.findViewById(ResourceUtil.getIdentifierId(app, "kwai_bind_tv")).performClick();
        Intent[] request = new Intent[1];
        // answerNext returns null until the request has reached the app. The result is kept in a
        // one-element array because the lambda cannot assign a local variable. The request must
        // carry the bind command "kwai.internal.game.bind".
        TestHost.runUntil(app, () -> (request[0] = KwaiAppStandIn.answerNext(screen, KwaiAppStandIn.AUTHORIZED)) != null);
        assertEquals("kwai.internal.game.bind", request[0].getStringExtra("kwai_command"));
        TestHost.runUntil(app, () -> heard.size() >= 1);
        assertEquals("[bound]", heard.toString());
    }
}
