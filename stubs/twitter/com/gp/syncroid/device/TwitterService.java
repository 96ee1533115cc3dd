// Stand-in for Twitter's service (a sign-in service that cannot be had here): a small HTTP server
// on 127.0.0.1 that answers what twitter4j 3.0.6 asks for the app's calls: a request token, the
// authorisation page (which sends the browser to the app's callback with a verifier), an access
// token for that verifier, the user of the token, and status updates, which it records and prints.
// route() points twitter4j at it through twitter4j's own system properties; the phone does that
// when it boots, before the app reads them. A request token is good for one exchange. With refuse
// set, sign-ins and status updates are refused.
package com.gp.syncroid.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * All requests go through handle under one lock, which merges query, form body and OAuth header
 * parameters into one map and picks an answer by path and token. Any call out of the order request
 * token, authorise, access token, then API calls ends in 401 or 403.
 */
public class TwitterService {
    /** The statuses posted, in order. */
    public final List<String> statuses = new CopyOnWriteArrayList<>();
    public volatile boolean refuse;
    private final HttpServer server;
    private final Map<String, String> callbacks = new HashMap<>(), verifiers = new HashMap<>();
    private int tokens;

    /** A port that was free when this machine's first phone booted. */
    private static final int PORT = freePort();

    private TwitterService() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static TwitterService start() throws IOException {
        return new TwitterService();
    }

    public static void route() {
        String base = "http://127.0.0.1:" + PORT;
        System.setProperty("twitter4j.oauth.requestTokenURL", base + "/oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", base + "/oauth/authorize");
        System.setProperty("twitter4j.oauth.accessTokenURL", base + "/oauth/access_token");
        System.setProperty("twitter4j.restBaseURL", base + "/1.1/");
    }

    private static int freePort() {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null) {
            // Signatures in the header are read but never checked, unlike Twitter, which rejects a
            // request whose OAuth signature does not verify.
            for (String part : authorization.replaceFirst("^OAuth ", "").split(",\\s*")) {
                String[] pair = part.split("=", 2);
                if (pair.length == 2) params.put(pair[0], decode(pair[1].replace("\"", "")));
            }
        }
        System.out.println("twitter: " + exchange.getRequestMethod() + " " + path);
        String token = params.get("oauth_token");
        if (path.equals("/oauth/request_token")) {
            String request = "request" + (++tokens);
            callbacks.put(request, params.get("oauth_callback"));
            answer(exchange, 200, "oauth_token=" + request + "&oauth_token_secret=secret&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/authorize") && callbacks.containsKey(token)) {
            // Redirects at once with no sign-in page, unlike Twitter, where the user must log in
            // and approve the app first.
            String verifier = "verifier" + tokens;
            verifiers.put(token, verifier);
            exchange.getResponseHeaders().set("Location", callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
            answer(exchange, 302, "");
        } else if (path.equals("/oauth/access_token") && callbacks.remove(token) != null && !refuse
                && params.get("oauth_verifier") != null && params.get("oauth_verifier").equals(verifiers.get(token))) {
            // Every sign-in gets the same fixed access token and user, unlike Twitter, which
            // issues a token per user and app.
            answer(exchange, 200, "oauth_token=42-access&oauth_token_secret=access-secret&user_id=42&screen_name=phonesync");
        } else if (!"42-access".equals(token)) {
            answer(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token\"}]}");
        } else if (path.equals("/1.1/users/show.json")) {
            answer(exchange, 200, user());
        } else if (path.equals("/1.1/statuses/update.json") && !refuse) {
            statuses.add(params.get("status"));
            System.out.println("twitter: status " + params.get("status"));
            answer(exchange, 200, "{\"id\":" + statuses.size() + ",\"id_str\":\"" + statuses.size() + "\",\"created_at\":\""
                    + now() + "\",\"text\":\"" + params.get("status").replace("\"", "\\\"") + "\",\"user\":" + user() + "}");
        } else {
            answer(exchange, 403, "{\"errors\":[{\"code\":187,\"message\":\"Status refused\"}]}");
        }
    }

    private static String user() {
        return "{\"id\":42,\"id_str\":\"42\",\"name\":\"Phone Sync User\",\"screen_name\":\"phonesync\",\"created_at\":\"" + now() + "\"}";
    }

    private static String now() {
        return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date());
    }

    private static Map<String, String> form(String text) {
        Map<String, String> params = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        return params;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
