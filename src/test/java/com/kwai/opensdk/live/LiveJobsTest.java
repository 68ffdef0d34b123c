/*
 * Robolectric tests of live-stream authorization and watching: requestLive, changeLiveUser,
 * requestWatchLive, refreshWatchLive and the KwaiLiveActivity screen. Both listeners add one line
 * per answer to heard. Each test drives the SDK, waits with awaitHeard until enough answers have
 * arrived, and then compares the whole list, which checks the order too. setUp logs in a new open
 * id for every test and then sets the server's nextOpenId back to "open-user-1". tearDown destroys
 * the game activity and unregisters both listeners, so a later test's answers never land in this
 * instance's list.
 */
package com.kwai.opensdk.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.kwai.opensdk.IKwaiAPI;
import com.kwai.opensdk.ILiveListener;
import com.kwai.opensdk.IWatchLiveListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.TestHost;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.common.data.GameToken;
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

import stub.KwaiAppStandIn;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LiveJobsTest {
    /**
     * Both listeners fill this list in the order answers arrive. Tests compare its toString, so
     * every answer and its position count.
     */
    private final List<String> heard = new ArrayList<>();
    private final ILiveListener live = new ILiveListener() {
        @Override
        public void onSuccess(LiveInfo info) {
            // The service token is reduced to whether it starts with "st-". That keeps the line
            // the same on every run while still checking the token's form.
            heard.add("live " + info.getUserId() + " " + info.getUserName() + " " + info.getServiceToken().startsWith("st-"));
        }

        @Override
        public void onFail(int errorCode, String errorMsg) {
            heard.add("live fail " + errorCode);
        }
    };
    private final IWatchLiveListener watch = new IWatchLiveListener() {
        @Override
        public void onSuccess(LiveInfo info) {
            heard.add("watch " + info.getUserId());
        }

        @Override
        public void onFail(int errorCode, String errorMsg) {
            heard.add("watch fail " + errorCode);
        }
    };
    private Application app;
    private ActivityController<Activity> gameController;
    private Activity game;
    private IKwaiAPI api;
    private GameToken token;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestHost.online(app);
        KwaiAPIFactory.init(app, "app-live", false, null, null);
        api = KwaiAPIFactory.createKwaiAPI();
        api.registerLiveListener(live);
        api.registerWatchLiveListener(watch);
        gameController = Robolectric.buildActivity(Activity.class).setup();
        game = gameController.get();
        // A user of its own, so no live grant is left from another test.
        StubServer.start().nextOpenId = "open-live-" + System.nanoTime();
        token = GameTokenManager.loginByKwai(app, "app-live", StubServer.start().issueCode(), false, false, KwaiLoginType.H5).getGameToken();
        // This is put back as soon as the token is issued, so codes issued later, here or in other
        // classes, belong to the default user again.
        StubServer.start().nextOpenId = "open-user-1";
    }

    @After
    public void tearDown() {
        // Its window goes, so the overlay container on it is released for the next test.
        gameController.pause().stop().destroy();
        api.unRegisterLiveListener(live);
        api.unRegisterWatchLiveListener(watch);
    }

    private void awaitHeard(final int n) throws Exception {
        // runUntil keeps the app running until the condition holds. n is the total count since
        // setUp, not the number of new answers.
        TestHost.runUntil(app, () -> heard.size() >= n);
    }

    private View find(String name) {
        return TestHost.find(game, name);
    }

    private String expected(String kind) {
        // This builds the line a listener writes for this token. With game id 42 it gives "live
        // uid-42 Player 42 true" or "watch uid-42": the stub server derives both the user id and
        // the name from the game id.
        return kind + " uid-" + token.getGameId() + (kind.equals("live") ? " Player " + token.getGameId() + " true" : "");
    }

    @Test
    public void requestLiveShowsThePageUntilGrantedThenAnswersDirectly() throws Exception {
        // The first request has no grant yet, so the auth page shows and tapPhoneAndBrowse
        // completes it. The second request already has the grant and answers with no page, which
        // is why no tap follows it.
        api.requestLive(game, token.getGameId(), token.getGameToken());
        TestHost.tapPhoneAndBrowse(game);
        awaitHeard(1);
        api.requestLive(game, token.getGameId(), token.getGameToken());
        awaitHeard(2);
        assertEquals("[" + expected("live") + ", " + expected("live") + "]", heard.toString());
    }

    @Test
    public void requestLiveFailsWithoutTokenOrActivityAndClosingIsACancel() throws Exception {
        // An empty game token fails with 1007.
        api.requestLive(game, token.getGameId(), "");
        awaitHeard(1);
        api.requestLive(game, token.getGameId(), token.getGameToken());
        // The page's title line must read the live-permission text, which shows the login layout
        // is reused for the grant.
        TestHost.runUntil(app, () -> find("close_btn") != null);
        assertEquals("授权直播权限", ((TextView) find("login_way_tv")).getText().toString());
        // Closing the page is a cancel, heard as 1008.
        find("close_btn").performClick();
        awaitHeard(2);
        // Once the game activity is finishing, a request fails with 1009 instead of showing a
        // page.
        game.finish();
        api.requestLive(game, token.getGameId(), token.getGameToken());
        awaitHeard(3);
        assertEquals("[live fail 1007, live fail 1008, live fail 1009]", heard.toString());
    }

    @Test
    public void watchLiveAndItsRefresh() throws Exception {
        // An empty game id fails with 1010.
        api.requestWatchLive(game, "", token.getGameToken());
        awaitHeard(1);
        api.requestWatchLive(game, token.getGameId(), token.getGameToken());
        TestHost.tapPhoneAndBrowse(game);
        awaitHeard(2);
        // refreshWatchLive returns its answer directly and not through the listener, so heard
        // still holds only two lines. An empty last argument gives null.
        LiveInfo refreshed = api.refreshWatchLive(app, token.getGameId(), token.getGameToken(), "uid");
        assertNull(api.refreshWatchLive(app, token.getGameId(), token.getGameToken(), ""));
        assertEquals("[watch fail 1010, " + expected("watch") + "]", heard.toString());
        assertEquals(1, refreshed.getResultCode());
        assertEquals("uid-" + token.getGameId(), refreshed.getUserId());
    }

    @Test
    public void liveByTheKwaiAppComesBackThroughHandleResponse() throws Exception {
        KwaiAppStandIn.install(app);
        api.requestLive(game, token.getGameId(), token.getGameToken());
        TestHost.runUntil(app, () -> find("kwai_login_tv") != null && find("kwai_login_tv").getVisibility() == View.VISIBLE);
        // Asked again while the page shows, the new page takes the old one's place and its answer.
        View first = find("kwai_login_tv");
        api.requestLive(game, token.getGameId(), token.getGameToken());
        // Waiting for a different view object proves the page was rebuilt, not kept.
        TestHost.runUntil(app, () -> find("kwai_login_tv") != null && find("kwai_login_tv") != first);
        find("kwai_login_tv").performClick();
        Intent[] request = new Intent[1];
        TestHost.runUntil(app, () -> (request[0] = KwaiAppStandIn.answerNext(game, KwaiAppStandIn.AUTHORIZED)) != null);
        assertEquals("kwai.live", request[0].getStringExtra("kwai_command"));
        awaitHeard(1);
        assertEquals("[" + expected("live") + "]", heard.toString());
    }

    @Test
    public void changeLiveUserPushesTheAuthPage() throws Exception {
        // changeLiveUser opens the auth page just as a first request does, so the same tap
        // completes it.
        api.changeLiveUser(game, token.getGameId(), token.getGameToken());
        TestHost.tapPhoneAndBrowse(game);
        awaitHeard(1);
        assertEquals("[" + expected("live") + "]", heard.toString());
    }

    @Test
    public void kwaiLiveActivityAuthorizesByH5() throws Exception {
        Intent intent = new Intent(app, KwaiLiveActivity.class);
        intent.putExtra("extra_game_id", token.getGameId());
        intent.putExtra("extra_game_token", token.getGameToken());
        KwaiLiveActivity screen = Robolectric.buildActivity(KwaiLiveActivity.class, intent).setup().get();
        // Tapping phone_kwai_tv starts the web page for a result. The test runs that page as its
        // own activity, browses it, and feeds its result intent back to the screen.
        screen.findViewById(ResourceUtil.getIdentifierId(app, "phone_kwai_tv")).performClick();
        TestHost.runUntil(app, () -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        Intent page = shadowOf(screen).getNextStartedActivityForResult().intent;
        KwaiWebViewActivity web = Robolectric.buildActivity(KwaiWebViewActivity.class, page).setup().get();
        TestHost.browse((WebView) web.findViewById(ResourceUtil.getIdentifierId(app, "webview")));
        shadowOf(screen).receiveResult(page, Activity.RESULT_OK, shadowOf(web).getResultIntent());
        awaitHeard(1);
        assertEquals("[" + expected("live") + "]", heard.toString());
    }
}
