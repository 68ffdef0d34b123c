/*
 * Helpers that stand in for the device and the user around the SDK under Robolectric. online
 * installs a connected Wi-Fi network. runUntil pumps the main looper and launches
 * KwaiHandlerActivity for each intent the SDK starts for it. browse follows one HTTP redirect by
 * hand and passes it to the WebView's client, and tapPhoneAndBrowse chains these to walk the phone
 * login overlay into a web page.
 */
package com.kwai.opensdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.kwai.opensdk.common.util.ResourceUtil;
import com.kwai.opensdk.kwai_opensdk_withauth_maven.kwai.KwaiHandlerActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** What a device and a user do around the SDK in these tests: Wi-Fi, the handler, the browser. */
public final class TestHost {

    /** A connected Wi-Fi network, named as a device names it. */
    public static void online(Application app) {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The type name is written straight into the NetworkInfo field, because the factory call
        // above takes no name.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
    }

    /**
     * Runs the main looper until done says so (at most about 5 s), starting the game's handler
     * for each intent the SDK sends it, as the system would.
     */
    public static void runUntil(Application app, Callable<Boolean> done) throws Exception {
        // At most 250 rounds with a 20 ms sleep bound the wait to about 5 seconds plus work time.
        // done is checked before each round, so a condition that is already true costs nothing; on
        // timeout the loop simply returns and the caller's next step fails.
        for (int i = 0; i < 250 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The intent is only peeked at first and taken only when it targets
            // KwaiHandlerActivity, so intents for other activities stay queued.
            Intent next = shadowOf(app).peekNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && KwaiHandlerActivity.class.getName().equals(next.getComponent().getClassName())) {
                Robolectric.buildActivity(KwaiHandlerActivity.class, shadowOf(app).getNextStartedActivity()).create();
            }
            Thread.sleep(20);
        }
    }

    /** Plays the browser: fetches the page's URL and hands the redirect to its WebViewClient. */
    public static void browse(WebView webView) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the first response's Location header is the URL given to
        // the WebViewClient, as a browser would report a navigation.
        conn.setInstanceFollowRedirects(false);
        String location = conn.getHeaderField("Location");
        conn.disconnect();
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
    }

    /** A view of the activity's window, its content or an overlay page, found by id name. */
    public static View find(Activity activity, String name) {
        return activity.getWindow().getDecorView().findViewById(ResourceUtil.getIdentifierId(activity, name));
    }

    /** On the overlay page the user takes the phone (H5) way; the browser follows the redirect. */
    public static void tapPhoneAndBrowse(Activity activity) throws Exception {
        Application app = activity.getApplication();
        // Each find waits first for that view to exist, so the click and the cast run only once it
        // is there, unless the wait times out.
        runUntil(app, () -> find(activity, "phone_kwai_tv") != null);
        find(activity, "phone_kwai_tv").performClick();
        runUntil(app, () -> find(activity, "webview") != null);
        browse((WebView) find(activity, "webview"));
    }
}
