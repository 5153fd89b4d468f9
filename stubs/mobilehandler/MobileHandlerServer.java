// Stand-in for the app's server behind ApiUrl.HOST (MobileHandler.ashx), on loopback.
// Takes the form POST of ApiRequest.postData, checks its token (lower-case MD5 of the key + apptime)
// and keeps each CommunityEventsActual sign-in: 200 when kept, 403 for a missing field or a wrong token,
// 405 for the same eventId and tel a second time, 404 for an unknown type.
// Run: java mobilehandler.MobileHandlerServer <port> <key>
package mobilehandler;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MobileHandlerServer {

    private final HttpServer server;
    private final String key;
    private final Set<String> signIns = new HashSet<>();

    public MobileHandlerServer(int port, String key) throws IOException {
        this.key = key;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/MobileHandler.ashx", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String[] answer = answer(form);
        Map<String, String> json = new HashMap<>();
        json.put("code", answer[0]);
        json.put("message", answer[1]);
        byte[] bytes = new Gson().toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String[] answer(Map<String, String> form) {
        String apptime = form.get("apptime");
        if (apptime == null || !md5(key + apptime).equals(form.get("token"))) {
            return new String[]{"403", "token error"};
        }
        if (!"CommunityEventsActual".equals(form.get("type"))) {
            return new String[]{"404", "unknown type"};
        }
        String eventId = form.get("eventId");
        String name = form.get("name");
        String tel = form.get("tel");
        if (isEmpty(eventId) || isEmpty(name) || isEmpty(tel)) {
            return new String[]{"403", "missing field"};
        }
        if (!signIns.add(eventId + "&" + tel)) {
            return new String[]{"405", "already signed in"};
        }
        return new String[]{"200", "ok"};
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        MobileHandlerServer server = new MobileHandlerServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("MobileHandler.ashx stand-in on http://127.0.0.1:" + server.getPort() + "/MobileHandler.ashx");
    }
}
