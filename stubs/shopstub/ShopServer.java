/*
 * Stand-in for the shop's API server and the ad tracker's endpoint, for runs and tests on this
 * machine. It answers POST <base>/checkService, settoken, maininfo and logout with the JSON that
 * the app's RevPacket classes read, from its own settings (whether the service is open, the
 * Android version it reports, the main URL, the appendurl) and its state (the push token posted for each device's weedshopuuid
 * header, and which devices logged out). POST /tracker takes the tracker's payloads and prints
 * them. GET of any other path serves a small page, so that the main URL it hands out loads.
 * Every exchange is printed and kept in requests().
 */
package shopstub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ShopServer {
    /** One request that reached the server. */
    public static class Request {
        public final String path;
        public final String uuid;
        public final String body;

        Request(String path, String uuid, String body) {
            this.path = path;
            this.uuid = uuid;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Set<String> loggedOut = new HashSet<>();
    private volatile boolean serviceOpen = true;
    private volatile String androidVersion = "1.0";
    private volatile String mainUrl;
    private volatile String appendUrl;
    private volatile int trackerStatus = 200;

    public ShopServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        mainUrl = url() + "main";
        appendUrl = url() + "exit";
    }

    public ShopServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The server's root URL, ending in '/'. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String apiUrl() {
        return url() + "Api/";
    }

    public String trackerUrl() {
        return url() + "tracker";
    }

    /** Whether checkService reports the service as open ("ok") or closed ("fail"). */
    public ShopServer serviceOpen(boolean open) {
        serviceOpen = open;
        return this;
    }

    public ShopServer androidVersion(String version) {
        androidVersion = version;
        return this;
    }

    public ShopServer mainUrl(String url) {
        mainUrl = url;
        return this;
    }

    public ShopServer appendUrl(String url) {
        appendUrl = url;
        return this;
    }

    /** The HTTP status the tracker endpoint answers with: 200, or an error to refuse the posts. */
    public ShopServer trackerStatus(int status) {
        trackerStatus = status;
        return this;
    }

    public List<Request> requests() {
        return requests;
    }

    public synchronized String tokenOf(String uuid) {
        return tokens.get(uuid);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String uuid = exchange.getRequestHeaders().getFirst("weedshopuuid");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(new Request(path, uuid, body));
        System.out.println("[stand-in] " + exchange.getRequestMethod() + " " + path
                + (uuid == null ? "" : " weedshopuuid=" + uuid) + (body.isEmpty() ? "" : " " + body));
        if (path.equals("/tracker")) {
            reply(exchange, trackerStatus, "application/json", "{}");
        } else if (path.startsWith("/Api/") && exchange.getRequestMethod().equals("POST")) {
            String answer = new Gson().toJson(api(path.substring(5), uuid, body));
            System.out.println("[stand-in]   -> " + answer);
            reply(exchange, 200, "application/json", answer);
        } else {
            reply(exchange, 200, "text/html", "<html><body>" + path + "</body></html>");
        }
    }

    private synchronized JsonObject api(String call, String uuid, String body) {
        JsonObject data = new JsonObject();
        switch (call) {
            case "checkService":
                if (!serviceOpen) {
                    return result("fail", "the service is closed", null);
                }
                data.addProperty("android_v", androidVersion);
                data.addProperty("returl", mainUrl);
                return result("ok", null, data);
            case "settoken":
                JsonObject param = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
                String token = param.has("token") ? param.get("token").getAsString() : null;
                if (uuid == null || uuid.isEmpty() || token == null || token.isEmpty()) {
                    return result("fail", "weedshopuuid and token are required", null);
                }
                tokens.put(uuid, token);
                return result("ok", null, null);
            case "maininfo":
                JsonObject navigation = new JsonObject();
                navigation.addProperty("homeurl", mainUrl);
                JsonObject drawer = new JsonObject();
                drawer.addProperty("islogin", uuid != null && !loggedOut.contains(uuid) ? "Y" : "N");
                data.addProperty("appendurl", appendUrl);
                data.add("navigation", navigation);
                data.add("drawerInfo", drawer);
                return result("ok", null, data);
            case "logout":
                if (uuid == null || uuid.isEmpty()) {
                    return result("fail", "weedshopuuid is required", null);
                }
                loggedOut.add(uuid);
                return result("ok", null, null);
            default:
                return result("fail", "unknown call " + call, null);
        }
    }

    private static JsonObject result(String result, String message, JsonObject data) {
        JsonObject json = new JsonObject();
        json.addProperty("result", result);
        json.addProperty("message", message);
        if (data != null) {
            json.add("data", data);
        }
        return json;
    }

    private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Starts the stand-in alone: java shopstub.ShopServer [port]. */
    public static void main(String[] args) throws IOException {
        ShopServer server = new ShopServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
        System.out.println("[stand-in] shop API at " + server.apiUrl() + ", tracker at " + server.trackerUrl());
    }
}
