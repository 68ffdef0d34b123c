/*
 * Stand-in for the servers the SDK talks to (the open platform, the AllIn login and monitor URLs,
 * the report and update endpoints, the billing gateway), for tests and the example only. One
 * JDK HttpServer answers on 127.0.0.1:80 and :443 (TLS from target/stub.jks); stubs/hosts points
 * the code's host names here. State is real: codes are one-time, tokens are checked, refresh
 * tokens rotate, logout ends a token, and the billing gateway answers unpaid.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StubServer {
    public static final int BAD_PARAM = 100200100;
    public static final int LOGIN_EXPIRED = 100201001;
    public static final int USER_EXPIRED = 100202001;

    private static StubServer instance;

    private final AtomicInteger seq = new AtomicInteger();
    private final Map<String, String> codes = new ConcurrentHashMap<>();        // code -> open id
    private final Map<String, String> gameIds = new ConcurrentHashMap<>();      // open id -> game id
    private final Map<String, String> tokens = new ConcurrentHashMap<>();       // game token -> game id
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>(); // refresh -> game id
    private final Set<String> liveGrants = new HashSet<>();                      // "live|watch:" + game id
    private final Map<String, Boolean> orders = new ConcurrentHashMap<>();
    public final Map<String, Integer> tracked = new ConcurrentHashMap<>();
    public volatile int latestVersionCode;
    public volatile String nextOpenId = "open-user-1";
    private HttpServer http;
    private HttpsServer https;

    /** Starts the server once per JVM and returns it. */
    public static synchronized StubServer start() throws Exception {
        if (instance == null) {
            instance = new StubServer();
            instance.listen();
        }
        return instance;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server on 127.0.0.1:80 and :443");
    }

    private void listen() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/stub.jks"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::handle);
            server.start();
        }
    }

    /** A test's own call: marks an order paid. */
    public void markPaid(String orderId) {
        orders.put(orderId, true);
    }

    /** A test's own call: a one-time code as the Kwai app would get it for the next user. */
    public String issueCode() {
        String code = "code-" + seq.incrementAndGet();
        codes.put(code, nextOpenId);
        return code;
    }

    private void handle(HttpExchange ex) {
        try {
            Map<String, String> p = params(ex);
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            JSONObject out = new JSONObject();
            switch (path) {
                case "/oauth2/authorize": {
                    String redirect = p.get("redirect_uri");
                    // The code is issued and the redirect sent at once, with none of the sign-in
                    // or consent step an OAuth authorize endpoint puts before it, and the code
                    // belongs to whatever user nextOpenId names at that moment.
                    String location = redirect + "?code=" + issueCode() + "&state=" + p.get("state");
                    ex.getResponseHeaders().add("Location", location);
                    ex.sendResponseHeaders(302, -1);
                    ex.close();
                    return;
                }
                case "/game/login":
                    if (host != null && host.startsWith("allin.example")) {
                        String gameId = tokens.get(String.valueOf(p.get("game_token")));
                        result(out, gameId != null && gameId.equals(p.get("game_id")) ? 1 : LOGIN_EXPIRED);
                        if (gameId != null) {
                            out.put("game_id", gameId).put("game_token", p.get("game_token")).put("token_sign", "sign");
                        }
                        break;
                    }
                    login(out, p.get("app_id"), codes.remove(String.valueOf(p.get("code"))), p.get("code"));
                    break;
                case "/game/anonymous":
                    login(out, p.get("app_id"), "tourist-" + seq.incrementAndGet(), "");
                    break;
                case "/game/refresh_token": {
                    String gameId = refreshTokens.remove(String.valueOf(p.get("refresh_token")));
                    if (p.get("app_id") == null) {
                        result(out, BAD_PARAM);
                    } else if (gameId == null || !gameId.equals(p.get("game_id"))) {
                        result(out, USER_EXPIRED);
                    } else {
                        issueTokens(out, gameId);
                    }
                    break;
                }
                case "/game/user_info":
                    if (checkToken(out, p)) {
                        out.put("user_name", "Player " + p.get("game_id"));
                    }
                    break;
                case "/game/live/token":
                case "/game/watch-live/token":
                    if (checkToken(out, p)) {
                        if (liveGrants.contains(path + p.get("game_id"))) {
                            liveInfo(out, p.get("game_id"));
                        } else {
                            result(out, LOGIN_EXPIRED);
                        }
                    }
                    break;
                case "/game/live/auth":
                case "/game/watch-live/auth":
                    if (checkToken(out, p)) {
                        if (codes.remove(String.valueOf(p.get("code"))) == null) {
                            result(out, LOGIN_EXPIRED);
                        } else {
                            liveGrants.add(path.replace("auth", "token") + p.get("game_id"));
                            liveInfo(out, p.get("game_id"));
                        }
                    }
                    break;
                case "/game/bind":
                    if (checkToken(out, p)) {
                        result(out, codes.remove(String.valueOf(p.get("code"))) == null ? LOGIN_EXPIRED : 1);
                    }
                    break;
                case "/game/logout":
                    if (checkToken(out, p)) {
                        tokens.remove(p.get("game_token"));
                    }
                    break;
                case "/track":
                    tracked.merge(String.valueOf(p.get("app_id")), 1, Integer::sum);
                    result(out, 1);
                    break;
                case "/rest/monitor":
                    result(out, 1);
                    break;
                case "/app/version":
                    result(out, 1);
                    out.put("latest_version_code", latestVersionCode).put("latest_version_name", "v" + latestVersionCode)
                            .put("force_update", false).put("download_url", "https://game.example/game.apk")
                            .put("description", "update").put("file_size", 3145728);
                    break;
                case "/gateway/order": {
                    String orderId = p.get("order_id");
                    if (orderId == null || tokens.get(String.valueOf(p.get("game_token"))) == null) {
                        result(out, LOGIN_EXPIRED);
                    } else {
                        orders.putIfAbsent(orderId, false);
                        result(out, 1);
                        out.put("pay_url", "https://pay.example/cashier?order_id=" + orderId);
                    }
                    break;
                }
                case "/gateway/query":
                    result(out, orders.containsKey(String.valueOf(p.get("order_id"))) ? 1 : BAD_PARAM);
                    out.put("paid", Boolean.TRUE.equals(orders.get(String.valueOf(p.get("order_id")))));
                    break;
                case "/cashier":
                    ex.getResponseHeaders().add("Location", "https://pay.example/result?order_id=" + p.get("order_id"));
                    ex.sendResponseHeaders(302, -1);
                    ex.close();
                    return;
                default:
                    send(ex, "text/html", "<html><title>" + path + "</title></html>");
                    return;
            }
            send(ex, "application/json", out.toString());
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
            ex.close();
        }
    }

    private void login(JSONObject out, String appId, String openId, String code) throws Exception {
        if (appId == null || code == null) {
            result(out, BAD_PARAM);
        } else if (openId == null) {
            result(out, LOGIN_EXPIRED);
        } else {
            String gameId = gameIds.computeIfAbsent(openId, k -> "game-" + seq.incrementAndGet());
            issueTokens(out, gameId);
            out.put("open_id", openId);
        }
    }

    private void issueTokens(JSONObject out, String gameId) throws Exception {
        String token = "token-" + seq.incrementAndGet();
        String refresh = "refresh-" + seq.incrementAndGet();
        tokens.put(token, gameId);
        refreshTokens.put(refresh, gameId);
        result(out, 1);
        out.put("game_id", gameId).put("game_token", token).put("token_sign", "sign-" + token)
                .put("refresh_token", refresh).put("ts", System.currentTimeMillis());
    }

    private boolean checkToken(JSONObject out, Map<String, String> p) throws Exception {
        if (p.get("app_id") == null || p.get("game_id") == null) {
            result(out, BAD_PARAM);
            return false;
        }
        boolean valid = p.get("game_id").equals(tokens.get(String.valueOf(p.get("game_token"))));
        result(out, valid ? 1 : LOGIN_EXPIRED);
        return valid;
    }

    private void liveInfo(JSONObject out, String gameId) throws Exception {
        result(out, 1);
        out.put("uid", "uid-" + gameId).put("service_token", "st-" + seq.incrementAndGet()).put("ssecurity", "ss")
                .put("user_head", "https://game.example/head.png").put("user_gender", "F").put("user_name", "Player " + gameId);
    }

    private static void result(JSONObject out, int code) throws Exception {
        out.put("result", code);
        if (code != 1) {
            out.put("error_msg", "");
        }
    }

    /** Query parameters, then a form or JSON body, in one map. */
    private static Map<String, String> params(HttpExchange ex) throws Exception {
        Map<String, String> p = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(body);
        String text = body.toString(StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            JSONObject json = new JSONObject(text);
            for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                p.put(key, json.optString(key));
            }
        } else if (!text.startsWith("[")) {
            parse(text, p);
        }
        return p;
    }

    private static void parse(String query, Map<String, String> into) throws Exception {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static void send(HttpExchange ex, String type, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
