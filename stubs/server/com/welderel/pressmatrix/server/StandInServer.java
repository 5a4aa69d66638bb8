/*
 * Stand-in for the app's server, compiled with the tests only: an HTTP server on
 * this machine that keeps its users, tokens and purchases in memory and answers
 * every request with one line of JSON.
 */
package com.welderel.pressmatrix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

    private final HttpServer mServer;
    private final Map<String, Long> mVouchers;
    private final Map<Long, String> mEmags;
    private final Map<String, String> mPasswords = new HashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();
    private final Map<String, Set<Long>> mPurchases = new HashMap<>();

    /**
     * Starts the server on the port of localhost, knowing the vouchers (code to emag id)
     * and the emags (id to title).
     */
    public StandInServer(int port, Map<String, Long> vouchers, Map<Long, String> emags)
            throws IOException {
        mVouchers = vouchers;
        mEmags = emags;
        mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String route = exchange.getRequestURI().getPath().substring(1);
        JSONObject answer = new JSONObject();
        int status;
        try {
            status = answer(route, body, answer);
        } catch (JSONException e) {
            status = 400;
        }
        byte[] bytes = (answer + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private int answer(String route, String body, JSONObject answer)
            throws JSONException {
        switch (route) {
            case "mobile/auth": {
                JSONObject user = new JSONObject(body).getJSONObject("mobile_user");
                String email = user.getString("email");
                String password = user.getString("password");
                if (email.isEmpty() || mPasswords.containsKey(email)
                        || !password.equals(user.getString("password_confirmation"))) {
                    return 422;
                }
                mPasswords.put(email, password);
                mPurchases.put(email, new HashSet<>());
                return 200;
            }
            case "mobile/auth/login":
            case "v2/mobile/beuth/login": {
                JSONObject user = new JSONObject(body).getJSONObject("mobile_user");
                String email = user.getString("email");
                if (!user.getString("password").equals(mPasswords.get(email))) {
                    return 401;
                }
                String token = UUID.randomUUID().toString();
                mTokens.put(token, email);
                answer.put("auth_token", token);
                return 200;
            }
            case "v2/mobile/beuth/logout":
                return mTokens.remove(new JSONObject(body).getString("auth_token")) != null ? 200 : 401;
        }
        String[] path = route.split("/");
        String email = mTokens.get(path[0]);
        if (path.length == 2 && path[1].equals("vouchers")) {
            Long emagId = mVouchers.get(new JSONObject(body).getString("voucher"));
            if (email == null || emagId == null) {
                return 404;
            }
            mPurchases.get(email).add(emagId);
            return 200;
        }
        if (path.length == 3 && path[1].equals("profiles")) {
            if (email == null) {
                return 401;
            }
            JSONArray emags = new JSONArray();
            for (Map.Entry<Long, String> emag : mEmags.entrySet()) {
                emags.put(new JSONObject().put("id", emag.getKey()).put("title", emag.getValue())
                        .put("purchased", mPurchases.get(email).contains(emag.getKey())));
            }
            answer.put("emags", emags);
            return 200;
        }
        return 404;
    }
}
