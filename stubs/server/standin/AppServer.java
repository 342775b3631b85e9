package standin;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

/**
 * STAND-IN for the app's account, config, order and payment server (https://www.appserver.example),
 * which can't be had here. It serves the paths the app calls on a free loopback port and keeps
 * accounts, sessions and orders in memory. Point the app at it with KeyValueUtil "Api_Host" =
 * host().
 * <p>
 * Answers are plain JSON objects with HTTP 200; failures carry {"msg": ...} with another status,
 * and 401 means the request has no valid "Sid" header (not signed in).
 * <p>
 * Sign-in creates an account on its first use and afterwards needs the same password. Billing
 * answers unpaid: the payment page only shows the order's status, and only a test's own call to
 * markPaid marks an order paid and moves the account's expiry date.
 * <p>
 * Paths: GET /tincat/v1/app/config, GET /tincat/v1/app/socialInfo (links to GET
 * /tincat/v1/app/page/{name}, HTML),
 * POST /user/v1/account/signin {account, password}, POST /user/v1/account/signout,
 * GET /user/v1/account/photo, GET /tincat/v1/account/info,
 * POST /tincat/v1/order/create {app}, POST /tincat/v1/order/list {app, pageIndex, pageSize},
 * GET /tincat/v1/order/info/{id}, POST /tincat/v1/order/cancel/{id},
 * POST /tincat/v1/order/delete/{id}, GET /tincat/v1/order/pay/{id} (HTML).
 */
public final class AppServer {
    private static final DateTimeFormatter EXPIRE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final HttpServer server;
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    private final Map<String, String> sessions = new LinkedHashMap<>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private int orderCount;

    private static class Failure extends Exception {
        final int status;

        Failure(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    private AppServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AppServer start() {
        try {
            return new AppServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Test-only: marks an order paid and extends its account's expiry date for the order's app by
     * the order's days.
     */
    public synchronized void markPaid(String orderId) {
        JSONObject order = orders.get(orderId);
        JSONObject account = accounts.get(order.getString("email"));
        String key = order.getString("app").toLowerCase() + "ExpireDate";
        LocalDateTime from = LocalDateTime.now();
        if (account.getString(key) != null) {
            LocalDateTime current = LocalDateTime.parse(account.getString(key), EXPIRE_FORMAT);
            from = current.isAfter(from) ? current : from;
        }
        account.put(key, from.plusDays(order.getIntValue("days")).format(EXPIRE_FORMAT));
        order.put("status", "Paid");
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8);
        JSONObject params = body.startsWith("{") ? JSON.parseObject(body) : new JSONObject();
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Object answer = route(ex, path, params);
            if (answer instanceof byte[]) {
                type = "image/png";
                out = (byte[]) answer;
            } else if (answer instanceof String) {
                type = "text/html; charset=utf-8";
                out = ((String) answer).getBytes(StandardCharsets.UTF_8);
            } else {
                out = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Failure f) {
            status = f.status;
            out = JSON.toJSONString(JSONObject.of("msg", f.getMessage())).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object route(HttpExchange ex, String path, JSONObject params) throws Failure, IOException {
        if (path.equals("/tincat/v1/app/config")) {
            return config();
        } else if (path.equals("/tincat/v1/app/socialInfo")) {
            JSONArray social = new JSONArray();
            social.add(JSONObject.of("name", "Community", "url", host() + "/tincat/v1/app/page/community"));
            social.add(JSONObject.of("name", "News", "url", host() + "/tincat/v1/app/page/news"));
            return JSONObject.of("socialArray", social);
        } else if (path.startsWith("/tincat/v1/app/page/")) {
            return "<html><body><h1>" + path.substring(path.lastIndexOf('/') + 1) + "</h1></body></html>";
        } else if (path.equals("/user/v1/account/signin")) {
            return signin(params.getString("account"), params.getString("password"));
        } else if (path.equals("/user/v1/account/photo")) {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics g = img.getGraphics();
            g.setColor(new Color(0x3F51B5));
            g.fillRect(0, 0, 64, 64);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            return png.toByteArray();
        } else if (path.startsWith("/tincat/v1/order/pay/")) {
            JSONObject order = orders.get(path.substring("/tincat/v1/order/pay/".length()));
            return "<html><body><h1>Payment</h1><p>"
                    + (order == null ? "No such order" : "Order " + order.getString("orderId") + ": "
                    + order.getString("status") + ", " + ("Paid".equals(order.getString("status")) ? "paid" : "unpaid"))
                    + "</p><p>Payment is not available on this server.</p></body></html>";
        }

        String email = sessions.get(ex.getRequestHeaders().getFirst("Sid"));
        if (email == null) {
            throw new Failure(401, "please sign in");
        }
        JSONObject account = accounts.get(email);
        if (path.equals("/user/v1/account/signout")) {
            sessions.remove(ex.getRequestHeaders().getFirst("Sid"));
            return new JSONObject();
        } else if (path.equals("/tincat/v1/account/info")) {
            JSONObject info = account.clone();
            info.remove("password");
            return info;
        } else if (path.equals("/tincat/v1/order/create")) {
            String id = String.format("%08d", ++orderCount);
            JSONObject order = JSONObject.of("orderId", id, "app", params.getString("app"), "email", email,
                    "price", 4.99, "days", 30, "status", "Pending");
            orders.put(id, order);
            return order;
        } else if (path.equals("/tincat/v1/order/list")) {
            JSONArray list = new JSONArray();
            for (JSONObject order : orders.values()) {
                if (order.getString("email").equals(email) && order.getString("app").equals(params.getString("app"))) {
                    list.add(order);
                }
            }
            int size = params.getIntValue("pageSize", 10);
            int from = Math.min(list.size(), (Math.max(params.getIntValue("pageIndex", 1), 1) - 1) * size);
            return JSONObject.of("orderList", new JSONArray(list.subList(from, Math.min(list.size(), from + size))));
        }

        String[] parts = path.split("/");
        JSONObject order = orders.get(parts[parts.length - 1]);
        if (order == null || !order.getString("email").equals(email)) {
            throw new Failure(404, "order not found");
        }
        if (path.startsWith("/tincat/v1/order/info/")) {
            return order;
        } else if (path.startsWith("/tincat/v1/order/cancel/")) {
            if (!"Pending".equals(order.getString("status"))) {
                throw new Failure(400, "only a pending order can be canceled");
            }
            order.put("status", "Canceled");
            return new JSONObject();
        } else if (path.startsWith("/tincat/v1/order/delete/")) {
            if ("Paid".equals(order.getString("status"))) {
                throw new Failure(400, "a paid order can't be deleted");
            }
            orders.remove(order.getString("orderId"));
            return new JSONObject();
        }
        throw new Failure(404, "not found: " + path);
    }

    private JSONObject signin(String account, String password) throws Failure {
        if (account == null || account.isEmpty()) {
            throw new Failure(400, "account is empty");
        }
        JSONObject user = accounts.get(account);
        if (user == null) {
            user = JSONObject.of("email", account, "name", account.split("@")[0], "password", password);
            accounts.put(account, user);
        } else if (!user.getString("password").equals(password)) {
            throw new Failure(403, "wrong password");
        }
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, account);
        return JSONObject.of("sid", sid, "name", user.getString("name"), "account", account,
                "photoUrl", host() + "/user/v1/account/photo");
    }

    private JSONObject config() {
        JSONObject custom = JSONObject.of("icon", host() + "/user/v1/account/photo", "title", "Go Premium",
                "subtitle", "Record encrypted live streams and remove this card",
                "url", "https://www.appserver.example/tincat/premium");
        JSONArray features = new JSONArray();
        features.add(JSONObject.of("title", "Encrypted streams", "description", "record AES-128 encrypted HLS lives"));
        features.add(JSONObject.of("title", "No ads", "description", "the download tab shows no ad card"));
        JSONObject appInfo = JSONObject.of("heading", "Tikcap", "subheading", "Tikcap Live Recorder",
                "iconUrl", "https://www.appserver.example/tincat/privacy.html",
                "linkUrl", "Record and play live streams with Tikcap: https://www.appserver.example/tincat/download",
                "summary", "Premium unlocks the local download engine.");
        appInfo.put("features", features);
        appInfo.put("email", "support@appserver.example");
        return JSONObject.of("ad", JSONObject.of("custom", custom), "appInfo", appInfo);
    }
}
