/*
 * Drives the AllIn client end to end under Robolectric against StubServer, covering init, plugin
 * loading, the login, refresh, auto-login and logout cycle, the phone-login setting, the web-view
 * screen's cookies and JS bridge, and sharing. setUp resets static state in AllInSdkManager,
 * DataUtil, GlobalData, SdkDataLoader, PluginsManager and the login listener list, so each test
 * starts as a new process would. Every callback appends one line to heard, and await blocks until
 * heard has enough lines, so assertions read heard by order of arrival. start must run before any
 * login call, because it sets the config and the main activity that login relies on.
 */
package com.kwai.opensdk.allin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.LoginScopes;
import com.kwai.opensdk.TestHost;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.Code;
import com.kwai.opensdk.allin.client.Config;
import com.kwai.opensdk.allin.client.enums.LogLevel;
import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.client.listener.AllInShareListener;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.listener.AllinLoggerWrapper;
import com.kwai.opensdk.allin.client.listener.AllinLogoutListener;
import com.kwai.opensdk.allin.client.model.AccountModel;
import com.kwai.opensdk.allin.client.model.ShareModel;
import com.kwai.opensdk.allin.internal.AllInSdkManager;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.activity.AllInWebViewActivity;
import com.kwai.opensdk.allin.internal.config.SdkDataLoader;
import com.kwai.opensdk.allin.internal.fusion.IApplicationListener;
import com.kwai.opensdk.allin.internal.manager.ConfigManager;
import com.kwai.opensdk.allin.internal.manager.PluginsManager;
import com.kwai.opensdk.allin.internal.manager.ResultHolder;
import com.kwai.opensdk.allin.internal.share.ShareImpl;
import com.kwai.opensdk.allin.internal.share.SharePlatform;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.common.util.HttpUtil;
import com.kwai.opensdk.common.util.LocalStore;
import com.kwai.opensdk.common.util.ResourceUtil;
import com.kwai.sdk.KwaiSDK;
import com.kwai.sdk.share.platform.WXProxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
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
import org.robolectric.util.ReflectionHelpers;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AllInJobsTest {
    /**
     * Shared by the init, user and logout listeners. When start was called, index 0 holds the init
     * result ("init ks"), so the first login answer is at index 1, the refresh answer at 2, and so
     * on.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Formats the account exactly as account() does, so comparing a heard line with account()
     * checks that the model passed to the callback matches what getAccount returns afterwards.
     */
    private final AllInUserListener user = new AllInUserListener() {
        @Override
        public void onSuccess(AccountModel accountModel) {
            heard.add("account " + accountModel.getGameId() + " " + accountModel.getGameToken() + " " + accountModel.getUnionId());
        }

        @Override
        public void onError(int errorCode, String msg) {
            heard.add("error " + errorCode);
        }
    };
    /**
     * Handed to Config.setScope in start. The login test later asserts this list still holds both
     * entries, which checks that the SDK leaves the caller's list unchanged.
     */
    private final List<String> scopes = Arrays.asList("user_info", "live");
    private Application app;
    private ActivityController<Activity> gameController;
    private Activity game;

    /**
     * Runs once for the class, before any test reaches the network.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    /** As in a new process: AllIn has not been set up and no app id is known yet. */
    @Before
    public void setUp() {
        // These fields are static and outlive a single test. Each one is reset by reflection so
        // that setup, app id, properties, loaded handlers, plugins, login listeners and config
        // left by an earlier test cannot carry into this one.
        ReflectionHelpers.setStaticField(AllInSdkManager.class, "sContextReady", false);
        ReflectionHelpers.setStaticField(DataUtil.class, "appId", null);
        ReflectionHelpers.setStaticField(GlobalData.class, "sProperties", null);
        ReflectionHelpers.setStaticField(SdkDataLoader.class, "initialized", false);
        SdkDataLoader.handlers.clear();
        ReflectionHelpers.<List<?>>getField(PluginsManager.getInstance(), "pluginImpls").clear();
        KwaiAPIFactory.getClientLoginListenerList().clear();
        ConfigManager.setConfig(null);
        app = RuntimeEnvironment.getApplication();
        TestHost.online(app);
        // setup() takes the activity through create, start and resume, so it is a live screen to
        // pass as the main activity. tearDown destroys it.
        gameController = Robolectric.buildActivity(Activity.class).setup();
        game = gameController.get();
    }

    @After
    public void tearDown() {
        gameController.pause().stop().destroy();
        // The logger is static. Clearing it stops a later test's events from reaching the
        // statistics list of an earlier one.
        AllInSDKClient.setUpLogger(null);
    }

    /**
     * The config, with app id and scopes, is set before initMainActivity. The init result is
     * recorded as "init <channel>" or "init error <code>".
     */
    private void start(String appId) {
        Config config = new Config();
        config.setAppId(appId);
        config.setScope(scopes);
        AllInSDKClient.setupConfig(config);
        AllInSDKClient.initMainActivity(game, new AllInInitListener() {
            @Override
            public void onSuccess(String channel) {
                heard.add("init " + channel);
            }

            @Override
            public void onError(int errorCode, String msg) {
                heard.add("init error " + errorCode);
            }
        });
    }

    private View find(String name) {
        return TestHost.find(game, name);
    }

    /**
     * Counts every line in heard, including the init line. For example, await(2) after start and a
     * login returns once both the init answer and the login answer have arrived.
     */
    private void await(int n) throws Exception {
        TestHost.runUntil(app, () -> heard.size() >= n);
    }

    /** Login through the open SDK's page, by phone (H5) through the browser. */
    private void loginByPhone() throws Exception {
        AllInSDKClient.login(user);
        // login only opens the page. The tap and browse steps carry it through, and the account
        // still arrives asynchronously, so callers must await afterwards.
        TestHost.tapPhoneAndBrowse(game);
    }

    private String account() {
        AccountModel account = AllInSDKClient.getAccount();
        return "account " + account.getGameId() + " " + account.getGameToken() + " " + account.getUnionId();
    }

    /** The game's application listener, as its meta-data declares it. */
    public static class GameApplicationListener implements IApplicationListener {
        static final List<Object> heard = new ArrayList<>();

        @Override
        public void onProxyAttachBaseContext(Context base) {
            heard.add(base);
        }

        @Override
        public void onProxyCreate(Application application) {
            heard.add(application);
        }

        @Override
        public void onProxyTerminate() {
            heard.add("terminate");
        }

        @Override
        public void onProxyConfigurationChanged(Configuration newConfig) {
            heard.add(newConfig);
        }
    }

    @Test
    public void theGamesApplicationListenerHearsTheApplicationsEvents() {
        Bundle metaData = new Bundle();
        metaData.putString("Application_GAME", GameApplicationListener.class.getName());
        // The meta-data is installed before start, because the attach and create events are
        // expected to have been recorded by the time start returns.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        start("allin-app");
        Configuration turned = new Configuration(app.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        app.onConfigurationChanged(turned);
        // The expected order is the base context from attach, then the application from create,
        // then the changed configuration. No terminate event is expected.
        assertEquals(Arrays.asList(app.getBaseContext(), app, turned), GameApplicationListener.heard);
    }

    @Test
    public void initStartsTheOpenSdkWithThePluginsOfTheConfigFile() throws Exception {
        // A null init listener throws IllegalArgumentException, and the normal start that follows
        // must still succeed.
        try {
            AllInSDKClient.initMainActivity(game, null);
            fail("a null listener is refused");
        } catch (IllegalArgumentException expected) {
        }
        start("allin-app");
        // Exactly one init answer arrives, with channel "ks".
        assertEquals("[init ks]", heard.toString());
        assertEquals("allin-app", KwaiAPIFactory.getAppId());
        assertEquals("allin-app", GlobalData.getProperties().getProperty("kwai_app_id"));
        // The open SDK's requests now go through AllIn's client, which sends an empty form empty.
        assertNotNull(HttpUtil.httpPostForm("https://allin.example/rest/monitor", new HashMap<>(), null));
        assertTrue(LoginScopes.getScopeSet().contains("live"));
        assertEquals("2.0.9", AllInSDKClient.getSDKVersion());
        // pluginImpls is read by reflection. Entry 0 must be the KwaiSDK plugin loaded from the
        // config file, with code 1 and the name "ks channel sdk".
        List<ResultHolder> plugins = ReflectionHelpers.getField(PluginsManager.getInstance(), "pluginImpls");
        ResultHolder sdk = plugins.get(0);
        assertEquals(KwaiSDK.class.getName(), sdk.value);
        assertEquals(1, sdk.code);
        assertEquals("ks channel sdk", sdk.name);
    }

    @Test
    public void loginWithoutAppIdIsRefused() {
        AllInSDKClient.initMainActivity(game, new AllInInitListener() {
            @Override
            public void onSuccess(String channel) {
            }

            @Override
            public void onError(int errorCode, String msg) {
            }
        });
        try {
            AllInSDKClient.login(user);
            fail("login needs an app id");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().startsWith("kwai_app_id is null"));
        }
    }

    @Test
    public void loginRefreshLogoutGiveTheServersAccountAndStatistics() throws Exception {
        final List<String> statistics = new ArrayList<>();
        // The logger receives three kinds of events: log lines as "LEVEL msg", statistics as
        // "event=result" and monitor calls as "monitor <processCode>". This lets one login be
        // checked for the login statistic with result 1, monitor code 1 and the info log line.
        AllInSDKClient.setUpLogger(new AllinLoggerWrapper() {
            @Override
            public void logCallBak(LogLevel code, String msg) {
                statistics.add(code + " " + msg);
            }

            @Override
            public void onStatistics(String event, Map<String, String> params) {
                statistics.add(event + "=" + params.get("result"));
            }

            @Override
            public void onMonitor(String type, int processCode, long cnt, long duration) {
                statistics.add("monitor " + processCode);
            }
        });
        start("allin-app");
        // A screen the system destroyed, as on rotation, is not where the login page goes.
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
        loginByPhone();
        await(2);
        // heard[0] is the init answer and heard[1] is the login answer, which must equal the
        // current account.
        assertEquals(account(), heard.get(1));
        // The game id from the login is also persisted in LocalStore under the "kwai" key.
        assertEquals(LocalStore.getGameToken(app, "kwai").getGameId(), AllInSDKClient.getAccount().getGameId());
        assertTrue(statistics.contains("allin_sdk_login=1"));
        assertTrue(statistics.contains("monitor 1"));
        assertTrue(statistics.contains("INFO KwaiAPIFactoryonLoginSuccessAndReport"));
        assertEquals(Arrays.asList("user_info", "live"), scopes);

        // The token is saved before the refresh, so the test can prove the refresh replaced it
        // rather than returning the old one.
        String before = AllInSDKClient.getAccount().getGameToken();
        AllInSDKClient.refreshToken(user);
        await(3);
        assertEquals(account(), heard.get(2));
        assertFalse(before.equals(AllInSDKClient.getAccount().getGameToken()));

        // With the scopes unchanged, autoLogin succeeds (heard[3]). After setScopes narrows the
        // scopes to user_info only, autoLogin fails with ERROR_CODE_SCOPE_CHANGE_NEED_RELOGIN
        // (heard[4]), so a scope change requires a fresh login.
        AllInSDKClient.autoLogin(user);
        await(4);
        assertEquals(account(), heard.get(3));
        AllInSDKClient.setScopes(Arrays.asList("user_info"));
        AllInSDKClient.autoLogin(user);
        await(5);
        assertEquals("error " + Code.ERROR_CODE_SCOPE_CHANGE_NEED_RELOGIN, heard.get(4));

        AllInSDKClient.logout(new AllinLogoutListener() {
            @Override
            public void onSuccess() {
                heard.add("logout");
            }

            @Override
            public void onError(int errorCode, String msg) {
                heard.add("logout error " + errorCode);
            }
        });
        await(6);
        assertEquals("logout", heard.get(5));
        // After logout, getAccount still returns a model, but its game id is null.
        assertNull(AllInSDKClient.getAccount().getGameId());
    }

    @Test
    public void phoneLoginFollowsTheSettingAndErrorsPassThroughWithTheirCodes() throws Exception {
        start("allin-app");
        // With mobile login off and no Kwai app installed, login fails at once with
        // ERROR_CODE_KWAI_APP_NOT_INSTALL rather than falling back to the phone page.
        AllInSDKClient.setMobileLogin(false);
        AllInSDKClient.login(user);
        await(2);
        assertEquals("error " + Code.ERROR_CODE_KWAI_APP_NOT_INSTALL, heard.get(1));
        AllInSDKClient.setMobileLogin(true);
        AllInSDKClient.login(user);
        // The login page opens asynchronously, so the test polls until its close button exists
        // before inspecting it.
        TestHost.runUntil(app, () -> find("close_btn") != null);
        assertEquals(View.VISIBLE, find("phone_kwai_tv").getVisibility());
        // Closing the page without logging in is reported as ERROR_CODE_OPERATION_CANCELED at
        // heard[2].
        find("close_btn").performClick();
        await(3);
        assertEquals("error " + Code.ERROR_CODE_OPERATION_CANCELED, heard.get(2));
    }

    @Test
    public void theWebViewScreenSyncsTheAccountCookiesAndAnswersItsJsBridge() throws Exception {
        start("allin-app");
        loginByPhone();
        await(2);
        String url = "https://game.kuaishou.com/center";
        // The screen takes its page from the "extra_url" extra. A login must come first so that
        // the account's game_id cookie exists for that URL.
        AllInWebViewActivity screen = Robolectric.buildActivity(AllInWebViewActivity.class,
                new Intent().putExtra("extra_url", url)).setup().get();
        assertTrue(CookieManager.getInstance().getCookie(url).contains("game_id=" + AllInSDKClient.getAccount().getGameId()));
        WebView page = screen.findViewById(ResourceUtil.getIdentifierId(app, "webview"));
        // jsbridge URLs are handled in shouldOverrideUrlLoading, where true means the command was
        // consumed. setTopRightBtnStyle with hasNew=1 shows the red dot. openNativeWebview starts
        // another screen with the URL-decoded target.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "jsbridge://setTopRightBtnStyle?hasNew=1"));
        assertEquals(View.VISIBLE, screen.findViewById(ResourceUtil.getIdentifierId(app, "red_dot_iv")).getVisibility());
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "jsbridge://openNativeWebview?url=https%3A%2F%2Fgame.kuaishou.com%2Fother"));
        assertEquals("https://game.kuaishou.com/other", shadowOf(screen).getNextStartedActivity().getStringExtra("extra_url"));
        // An unknown command returns false, which leaves the URL to the WebView. getGameUid
        // answers by calling the named JS callback with the game_id.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "jsbridge://unknown"));
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "jsbridge://getGameUid?callback=uid"));
        assertEquals(AllInSDKClient.getAccount().getGameId(), answer(page, "uid").getString("game_id"));

        // The storage permission is granted first, because the test expects upload to start an
        // ACTION_PICK chooser immediately.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "jsbridge://upload?callback=picked"));
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked content URI is returned to the page through the callback named in the upload
        // command. The finish command then finishes the screen.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals("content://media/external/images/media/7", answer(page, "picked").getString("uri"));
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "jsbridge://finish"));
        assertTrue(screen.isFinishing());
    }

    /** The object the page's callback was last called with. */
    private JSONObject answer(WebView page, String callback) throws Exception {
        String js = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("javascript:" + callback + "("));
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
    }

    @Test
    public void shareGoesToTheBundledPlatformAndReportsBadDataAndUnsupportedTypes() {
        start("allin-app");
        final List<String> results = new ArrayList<>();
        AllInShareListener listener = (code, msg) -> results.add("share " + code);
        ShareImpl.getInstance().shareImpl(new ShareModel(), listener, SharePlatform.WEI_XIN_SESSION);
        ShareModel model = new ShareModel();
        model.title = "t";
        model.url = "https://game.example/share";
        ShareImpl.getInstance().shareImpl(model, listener, SharePlatform.WEI_BO);
        ShareImpl.getInstance().shareImpl(model, listener, SharePlatform.WEI_XIN_SESSION);
        assertSame(model, WXProxy.shared);
        WXProxy.answer(true);

        // WXProxy.shared is cleared so that the next assertSame proves the picker path shared the
        // model again, instead of seeing the earlier direct share.
        WXProxy.shared = null;
        ShareImpl.getInstance().shareImpl(model, listener, SharePlatform.DEFAULT);
        LinearLayout tabs = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("微信", ((TextView) tabs.getChildAt(0)).getText().toString());
        tabs.getChildAt(0).performClick();
        // Tapping a tab dismisses the picker before the share goes out.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertSame(model, WXProxy.shared);
        WXProxy.answer(false);
        // Leaving the picker without a tab is a cancel too.
        ShareImpl.getInstance().shareImpl(model, listener, SharePlatform.DEFAULT);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // The main looper is run so that the cancel callback is delivered before results is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[share " + Code.SHARE_DATA_ERROR + ", share " + Code.SHARE_UN_SUPPORT + ", share " + Code.SUCCESS
                + ", share " + Code.SHARE_CANCEL + ", share " + Code.SHARE_CANCEL + "]", results.toString());
    }
}
