/*
 * Tests KwaiOpenSdkAuth's authorization request to the Kwai app and how the app's answers reach an
 * IKwaiAuthListener, plus the rule that com.kwai.auth.KwaiAPIFactory delivers each answer once per
 * listener. setUp calls init with the application before building the KwaiOpenSdkAuth, then
 * registers a listener that records "success <code>", "failed <msg>" or "cancel" in heard.
 * KwaiAppStandIn.install makes the app appear installed, and answerNext returns the request intent
 * the app received while delivering the chosen answer.
 */
package com.kwai.opensdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.kwai.auth.ILoginListener;
import com.kwai.auth.KwaiAPIFactory;
import com.kwai.auth.common.InternalResponse;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.KwaiAppStandIn;

@RunWith(RobolectricTestRunner.class)
public class KwaiOpenSdkAuthTest {
    private final List<String> heard = new ArrayList<>();
    private final IKwaiAuthListener listener = new IKwaiAuthListener() {
        @Override
        public void onSuccess(String code) {
            heard.add("success " + code);
        }

        @Override
        public void onFailed(String errMsg) {
            heard.add("failed " + errMsg);
        }

        @Override
        public void onCancel() {
            heard.add("cancel");
        }
    };
    private Application app;
    private Activity activity;
    private KwaiOpenSdkAuth auth;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // init is called before the constructor, with the application as context.
        KwaiOpenSdkAuth.init(app);
        auth = new KwaiOpenSdkAuth();
        auth.addKwaiAuthListener(listener);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Removes the listener so that a later test's answers are not recorded here.
        auth.removeKwaiAuthListener();
    }

    @Test
    public void withoutKwaiAppTheRequestIsRefusedAndRemovingStopsDelivery() {
        // Added again, as on a second visit of the screen, the listener still hears each answer once.
        auth.addKwaiAuthListener(listener);
        // Without the app, sendAuthReqToKwai returns false and reports the failure synchronously.
        // heard is checked with no looper run, and adding the listener twice still yields a single
        // entry.
        assertFalse(auth.sendAuthReqToKwai(activity, "app-1", "user_info"));
        assertEquals("[failed kwai app not install or not support]", heard.toString());
        auth.removeKwaiAuthListener();
        // After removal, the second refusal reaches no one, so heard stays at one entry.
        assertFalse(auth.sendAuthReqToKwai(activity, "app-1", "user_info"));
        assertEquals(1, heard.size());
    }

    @Test
    public void theKwaiAppsAnswerReachesTheListenerAsCodeRefusalOrCancel() throws Exception {
        KwaiAppStandIn.install(app);
        assertTrue(auth.sendAuthReqToKwai(activity, "app-1", "user_info"));
        // The request carries the app id, the scope, type "code" and a kwai_state of 32 lowercase
        // hex characters. An AUTHORIZED answer yields "success code-<digits>".
        Intent first = KwaiAppStandIn.answerNext(activity, KwaiAppStandIn.AUTHORIZED);
        assertEquals("app-1", first.getStringExtra("kwai_request_app_id"));
        assertEquals("user_info", first.getStringExtra("kwai_request_scope"));
        assertEquals("code", first.getStringExtra("kwai_request_type"));
        assertTrue(first.getStringExtra("kwai_state").matches("[0-9a-f]{32}"));
        assertTrue(heard.get(0).matches("success code-\\d+"));

        assertTrue(auth.sendAuthReqToKwai(activity, "app-1", "user_info"));
        Intent second = KwaiAppStandIn.answerNext(activity, KwaiAppStandIn.REFUSED);
        // Each request gets a fresh state, so the two requests' states differ.
        assertNotEquals(first.getStringExtra("kwai_state"), second.getStringExtra("kwai_state"));
        assertTrue(auth.sendAuthReqToKwai(activity, "app-1", "user_info"));
        KwaiAppStandIn.answerNext(activity, KwaiAppStandIn.CANCELED);
        // A REFUSED answer arrives as "failed authorization refused" and a CANCELED answer as
        // "cancel", in the order the requests were answered.
        assertEquals("failed authorization refused", heard.get(1));
        assertEquals("cancel", heard.get(2));
    }

    @Test
    public void aListenerRegisteredTwiceHearsOnce() {
        final List<String> once = new ArrayList<>();
        ILoginListener login = new ILoginListener() {
            @Override
            public void onSuccess(InternalResponse response) {
                once.add(response.getCode());
            }

            @Override
            public void onFailed(String failedCode, int errorCode, String errorMsg) {
            }

            @Override
            public void onCancel() {
            }
        };
        // The same listener is registered twice, and handling one response must still call it
        // once. The response with error code 1 and code "c1" is delivered through onSuccess.
        KwaiAPIFactory.getInstance().registerListener(login);
        KwaiAPIFactory.getInstance().registerListener(login);
        Intent answer = new Intent().putExtra("kwai_response_error_code", 1).putExtra("kwai_response_code", "c1");
        KwaiAPIFactory.getInstance().getKwaiAPI().handleResponse(answer);
        // The factory's registry is shared across tests, so the listener is removed before the
        // assertion.
        KwaiAPIFactory.getInstance().unregisterListener(login);
        assertEquals("[c1]", once.toString());
    }
}
