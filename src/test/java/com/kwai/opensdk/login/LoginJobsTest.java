package com.kwai.opensdk.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.kwai.opensdk.IKwaiAPI;
import com.kwai.opensdk.ILoginListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.KwaiLoginListenerType;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.util.LocalStore;
import com.kwai.opensdk.kwai_opensdk_withauth_maven.kwai.KwaiHandlerActivity;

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

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    private final List<String> heard = new ArrayList<>();
    private final ILoginListener listener = new ILoginListener() {
        @Override
        public void onSuccess(GameToken gameToken, KwaiLoginListenerType type) {
            heard.add("success " + gameToken.getGameId() + " " + type);
        }

        @Override
        public void onFail(int errorCode, String errorMsg, KwaiLoginListenerType type) {
            heard.add("fail " + errorCode + " " + type);
        }

        @Override
        public void onSwitchAccount(GameToken gameToken) {
            heard.add("switch " + gameToken.getGameId());
        }
    };
    private Application app;
    private Activity game;
    private IKwaiAPI api;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        KwaiAPIFactory.init(app, "app-login", false, null, null);
        api = KwaiAPIFactory.createKwaiAPI();
        api.registerLoginListener(listener);
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        api.unRegisterLoginListener(listener);
    }

    /** Runs the main looper until the listeners heard n outcomes, passing each handler intent on. */
    private void awaitHeard(int n) throws InterruptedException {
        for (int i = 0; i < 200 && heard.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && KwaiHandlerActivity.class.getName().equals(next.getComponent().getClassName())) {
                Robolectric.buildActivity(KwaiHandlerActivity.class, next).create();
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void refreshWithoutSavedTokenTellsNotLoggedIn() throws Exception {
        LocalStore.clearStore(app, "kwai");
        api.refreshToken(game);
        awaitHeard(1);
        assertEquals("[fail 1004 REFRESH]", heard.toString());
    }
}
