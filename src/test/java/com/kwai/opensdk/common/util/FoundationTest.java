/*
 * Checks three common utilities: ResourceUtil finds a layout and view ids by name, LocalStore
 * keeps and clears a game token and refresh token under one key, and HttpUtil encodes query
 * strings, form bodies and empty JSON bodies. The HTTP checks run against a JDK HttpServer on a
 * local port that records what each request sent.
 */
package com.kwai.opensdk.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;


import com.kwai.opensdk.common.data.GameToken;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void layoutFoundByNameInflatesWithItsViews() {
        // Looks up the layout id from its name, then looks up the child ids the same way, so a
        // renamed resource fails here.
        View root = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "activity_kwai_login_h5"), null);
        assertNotNull(root.findViewById(ResourceUtil.getIdentifierId(context, "webview")));
        assertNotNull(root.findViewById(ResourceUtil.getIdentifierId(context, "close_btn")));
    }

    @Test
    public void savedGameTokenReadsBackWholeAndClearedStoreReadsNothing() {
        // Every constructor field and the scope are set, so comparing toJSON output checks that
        // the whole token round-trips, not just its id.
        GameToken token = new GameToken("g1", "t1", "s1", true, false, true, 1, "o1");
        token.setScope("user_info");
        LocalStore.saveGameToken(context, token, "kwai");
        LocalStore.saveRefreshToken(context, "r1", "kwai");
        GameToken read = LocalStore.getGameToken(context, "kwai");
        assertEquals(token.toJSON(), read.toJSON());
        assertEquals("r1", LocalStore.getRefreshToken(context, "kwai"));
        // One clearStore call must remove both the token and the refresh token stored under
        // "kwai".
        LocalStore.clearStore(context, "kwai");
        assertNull(LocalStore.getGameToken(context, "kwai"));
        assertNull(LocalStore.getRefreshToken(context, "kwai"));
    }

    @Test
    public void httpUtilEncodesQueryAndFormBody() throws Exception {
        // Holds the raw query, the Content-Type header and the body of the most recent request.
        // Each request overwrites all three.
        final String[] seen = new String[3];
        // Port 0 lets the system choose a free port, which is read back through getAddress to
        // build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen[0] = exchange.getRequestURI().getRawQuery();
            seen[1] = exchange.getRequestHeaders().getFirst("Content-Type");
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The whole body is read before the response is sent.
            in.transferTo(body);
            seen[2] = body.toString("UTF-8");
            byte[] reply = "ok".getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/p";
            // A LinkedHashMap keeps the insertion order, so the encoded output is predictable. The
            // null value is dropped and the space becomes '+', and the pairs are appended after
            // the existing "?a=1" with '&', giving "a=1&b=x+y".
            Map<String, String> query = new LinkedHashMap<>();
            query.put("b", "x y");
            query.put("n", null);
            assertEquals("ok", HttpUtil.httpGet(base + "?a=1", query, null));
            assertEquals("a=1&b=x+y", seen[0]);

            Map<String, String> form = new LinkedHashMap<>();
            // The '&' inside the value must become %26 so that it does not split the pair, and the
            // null entry is left out, giving "code=1%262". The form must also be sent with the
            // urlencoded Content-Type.
            form.put("code", "1&2");
            form.put("skip", null);
            assertEquals("ok", HttpUtil.httpPostForm(base, form, null));
            assertTrue(seen[1].startsWith("application/x-www-form-urlencoded"));
            assertEquals("code=1%262", seen[2]);
            // An empty map posted as JSON produces an empty body.
            assertEquals("ok", HttpUtil.httpPostJson(base, new LinkedHashMap<>(), null));
            assertEquals("", seen[2]);
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            server.stop(0);
        }
    }
}
