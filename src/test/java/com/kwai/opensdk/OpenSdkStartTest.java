/*
 * Robolectric tests of the open SDK's startup and login plumbing. setUp saves a token to
 * LocalStore before init, so each test starts as a returning user, then creates the API and
 * registers a RecordingLoginListener. deliver builds a LoginResponse, writes it into an intent and
 * feeds it to handleResponse. It then drains the main looper, so anything posted there is recorded
 * before the test asserts.
 */
package com.kwai.opensdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.util.LocalStore;
import com.kwai.opensdk.login.KwaiLoginType;
import com.kwai.opensdk.login.LoginResponse;
import com.kwai.opensdk.token.GameTokenManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenSdkStartTest {
    private final RecordingLoginListener listener = new RecordingLoginListener();
    /**
     * The listener's own list, read directly by the assertions.
     */
    private final List<String> heard = listener.heard;
    private IKwaiAPI api;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The save must come before init, since the first test checks that init restores exactly
        // this token.
        LocalStore.saveGameToken(app, new GameToken("saved-game", "saved-token", "sign"), "kwai");
        KwaiAPIFactory.init(app, "app-1", true, false);
        api = KwaiAPIFactory.createKwaiAPI();
        api.registerLoginListener(listener);
    }

    private void deliver(String command, int code, String gameId, boolean switchAccount) {
        LoginResponse response = new LoginResponse();
        response.setCommand(command);
        response.setErrorCode(code);
        if (gameId != null) {
            // A null gameId sends a response with no token at all, as the failure case does.
            response.setGameToken(new GameToken(gameId, "token-" + gameId, "sign"));
        }
        response.setSwitchAccount(switchAccount);
        Intent intent = new Intent();
        response.writeToIntent(intent);
        api.handleResponse(intent, Robolectric.buildActivity(Activity.class).create().get());
        // Idling the main looper runs any callbacks posted to it; without this, heard could still
        // be short when the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initRestoresSavedTokenAndAnswersAppChecks() {
        // Expects the restored token, tourist login allowed and no Kwai app under Robolectric, so
        // only H5 login is supported and getKwaiLoginType(1) yields H5.
        assertEquals("saved-game", KwaiAPIFactory.getGameToken().getGameId());
        assertTrue(KwaiAPIFactory.isTouristAllow());
        assertFalse(api.isKwaiAppInstalled());
        assertFalse(api.isKwaiAppSupportAPI());
        assertEquals(0, api.getKwaiAppSupportAPILevel());
        assertEquals("2.0.9", api.getSdkVersion());
        assertTrue(api.isSupportAPI(KwaiLoginType.H5));
        assertFalse(api.isSupportAPI(KwaiLoginType.APP));
        assertEquals(KwaiLoginType.H5, api.getKwaiLoginType(1));
    }

    @Test
    public void localTokenCommandsReachListenersWithTokenOrError() {
        // Each command maps to one listener type: login to APP_OR_PHONE, refresh to REFRESH,
        // autologin to AUTO_LOGIN. A login flagged switchAccount is heard as a switch, not a
        // success, and g4, sent after unregistering, is not heard.
        deliver("kwai.localtoken.login", 1, "g1", false);
        deliver("kwai.localtoken.refresh", 1004, null, false);
        deliver("kwai.localtoken.autologin", 1, "g2", false);
        deliver("kwai.localtoken.login", 1, "g3", true);
        api.unRegisterLoginListener(listener);
        deliver("kwai.localtoken.login", 1, "g4", false);
        assertEquals("[success g1 APP_OR_PHONE, fail 1004 REFRESH, success g2 AUTO_LOGIN, switch g3]", heard.toString());
    }

    @Test
    public void logoffClearsStoredStateOnlyWhenLoggedIn() {
        deliver("kwai.localtoken.login", 1, "g1", false);
        // The first logoff after a login returns true and clears both the in-memory and the stored
        // token; the second finds nothing and returns false.
        assertTrue(api.logoff());
        assertNull(KwaiAPIFactory.getGameToken());
        assertNull(LocalStore.getGameToken(RuntimeEnvironment.getApplication(), "kwai"));
        assertFalse(api.logoff());
    }

    @Test
    public void errorMessagePrefersServerTextThenCodeTable() {
        // A non-empty server message wins; otherwise a known code gives its table text, -1 gives
        // an empty string, and an unknown code such as 42 gives a generic message ending in the
        // code. As the 42 case shows, an empty server text counts as absent.
        assertEquals("from server", GameTokenManager.getErrorMessage(0, "from server"));
        assertEquals("请检查网络是否正常", GameTokenManager.getErrorMessage(-1000, null));
        assertEquals("", GameTokenManager.getErrorMessage(-1, null));
        assertEquals("登录失败,errorCode:42", GameTokenManager.getErrorMessage(42, ""));
    }
}
