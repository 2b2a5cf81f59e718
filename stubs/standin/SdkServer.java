// Stand-in for the game SDK's outside servers: the sign-in/SMS server, the TyPay pay proxy and the
// platform-coin (floober) server. The real ones cannot be had here, so this one small HTTP server on
// 127.0.0.1 answers their routes from its own state. client() points every request at it.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class SdkServer {
    private static final long CODE_LIFETIME_MS = 5 * 60 * 1000L;

    private static final class Account {
        final String userId;
        volatile String password;
        Account(String userId, String password) { this.userId = userId; this.password = password; }
    }

    private static final class SentCode {
        final String code, token;
        final long sentAt;
        SentCode(String code, String token, long sentAt) { this.code = code; this.token = token; this.sentAt = sentAt; }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger nextUser = new AtomicInteger(10001);
    /** channel product id -> price in fen */
    private final Map<String, Integer> prices = new HashMap<>();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, SentCode> codes = new ConcurrentHashMap<>();
    /** order id -> paid? */
    private final Map<String, Boolean> orders = new ConcurrentHashMap<>();
    /** phone -> coin balance (1 coin = 1 yuan) */
    private final Map<String, Double> coins = new HashMap<>();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    public SdkServer(Path productsJson) throws IOException {
        JsonArray products = JsonParser.parseString(Files.readString(productsJson)).getAsJsonArray();
        for (JsonElement e : products) {
            JsonObject p = e.getAsJsonObject();
            prices.put(p.get("ChannelProductID").getAsString(), p.get("Price").getAsInt());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** A client whose every request goes to this server, whatever scheme, host and port it names. */
    public OkHttpClient client() {
        return new OkHttpClient.Builder().addInterceptor(chain -> {
            Request req = chain.request();
            HttpUrl url = req.url().newBuilder().scheme("http").host("127.0.0.1").port(port()).build();
            return chain.proceed(req.newBuilder().url(url).build());
        }).build();
    }

    // ---- test hooks ----
    public void markPaid(String orderId) { orders.put(orderId, Boolean.TRUE); }

    public synchronized void addCoins(String phone, int n) { coins.merge(phone, (double) n, Double::sum); }

    public String smsCode(String phone) {
        SentCode c = codes.get(phone);
        return c == null ? null : c.code;
    }

    // ---- routing ----
    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            switch (path) {
                case "/sdk2/sdk_sendmsg.php": result(ex, sendMsg(form(body))); break;
                case "/sdk2/sdk_register.php": result(ex, register(form(body))); break;
                case "/sdk2/sdk_findpw.php": result(ex, findPassword(form(body))); break;
                case "/sdk2/sdk_login.php": login(ex, form(body)); break;
                case "/initpay": initPay(ex, json(body)); break;
                case "/createorder": createOrder(ex, json(body)); break;
                case "/query": query(ex, json(body)); break;
                case "/api/floober/balancequery.php": balanceQuery(ex, form(body)); break;
                case "/h5pay": h5pay(ex); break;
                default: send(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            send(ex, 400, "application/json", "{\"code\":400}");
        } finally {
            ex.close();
        }
    }

    // ---- sign-in and SMS ----
    private String sendMsg(Map<String, String> f) {
        String phone = f.getOrDefault("phone", "");
        String type = f.getOrDefault("type", "");
        boolean registered = accounts.containsKey(phone);
        if ("1".equals(type) && registered) return "-2";
        if ("2".equals(type) && !registered) return "-1";
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(phone, new SentCode(code, f.get("token"), System.currentTimeMillis()));
        // The code is only printed to standard output, where a real sign-in server would send it
        // by SMS; tests read it back through smsCode instead.
        System.out.println("SMS to " + phone + ": " + code);
        return "1";
    }

    /** "1" when the code fits, else the error code; a fitting code is used up. */
    private String useCode(Map<String, String> f) {
        String phone = f.getOrDefault("phone", "");
        SentCode sent = codes.get(phone);
        if (sent == null || !sent.code.equals(f.get("code"))) return "-2";
        if (System.currentTimeMillis() - sent.sentAt > CODE_LIFETIME_MS) return "-3";
        if (!java.util.Objects.equals(sent.token, f.get("token"))) return "-1";
        return codes.remove(phone, sent) ? "1" : "-2";
    }

    private synchronized String register(Map<String, String> f) {
        String phone = f.getOrDefault("phone", "");
        if (accounts.containsKey(phone)) return "100";
        String r = useCode(f);
        if (r.equals("1")) accounts.put(phone, new Account("u" + nextUser.getAndIncrement(), f.getOrDefault("password", "")));
        return r;
    }

    private synchronized String findPassword(Map<String, String> f) {
        Account a = accounts.get(f.getOrDefault("phone", ""));
        if (a == null) return "100";
        String r = useCode(f);
        if (r.equals("1")) a.password = f.getOrDefault("password", "");
        return r;
    }

    private void login(HttpExchange ex, Map<String, String> f) throws IOException {
        Account a = accounts.get(f.getOrDefault("phone", ""));
        JsonObject o = new JsonObject();
        if (a == null) o.addProperty("result", "100");
        else if (!a.password.equals(f.getOrDefault("password", ""))) o.addProperty("result", "-1");
        else { o.addProperty("result", "1"); o.addProperty("userid", a.userId); }
        send(ex, 200, "application/json", gson.toJson(o));
    }

    // ---- pay proxy ----
    private void initPay(HttpExchange ex, JsonObject req) throws IOException {
        if (str(req, "appid").isEmpty()) { code(ex, 400); return; }
        send(ex, 200, "application/json",
                "{\"code\":200,\"data\":{\"alipayChannel\":\"ALIPAY\",\"wxpayChannel\":\"WXPAY\"}}");
    }

    private void createOrder(HttpExchange ex, JsonObject m) throws IOException {
        if ("FLOOPAY".equals(str(m, "platformName"))) {
            Integer price = prices.get(str(m, "productId"));
            if (price == null) { code(ex, 404); return; }
            if (!takeCoins(str(m, "mobile"), price / 100.0)) { code(ex, 402); return; }
            send(ex, 200, "application/json", "{\"code\":200,\"data\":{}}");
            return;
        }
        String orderId = str(m, "orderId");
        if (orderId.isEmpty()) { code(ex, 400); return; }
        orders.put(orderId, Boolean.FALSE);
        JsonObject data = new JsonObject();
        if ("wx".equals(str(m, "ext"))) data.addProperty("prepayid", "wx" + Long.toHexString(random.nextLong() & Long.MAX_VALUE));
        else data.addProperty("payUrl", "http://127.0.0.1:" + port() + "/h5pay?order_id="
                + java.net.URLEncoder.encode(orderId, StandardCharsets.UTF_8));
        JsonObject o = new JsonObject();
        o.addProperty("code", 200);
        o.add("data", data);
        send(ex, 200, "application/json", gson.toJson(o));
    }

    private synchronized boolean takeCoins(String phone, double cost) {
        double have = coins.getOrDefault(phone, 0.0);
        if (have < cost) return false;
        coins.put(phone, have - cost);
        return true;
    }

    private void query(HttpExchange ex, JsonObject req) throws IOException {
        Boolean paid = orders.get(str(req, "order_id"));
        if (paid == null) { code(ex, 404); return; }
        send(ex, 200, "application/json", "{\"code\":200,\"status\":\"" + (paid ? "paid" : "unpaid") + "\"}");
    }

    private void h5pay(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String id = q.getOrDefault("order_id", "").replace("&", "&amp;").replace("<", "&lt;");
        // Unlike a real pay page, nothing on this page pays the order. Only markPaid flips the
        // order to paid, so query keeps answering "unpaid" for it until a test calls that hook.
        send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>Pay order " + id
                + "</h1><p>Stand-in pay page: the order stays unpaid.</p></body></html>");
    }

    // ---- platform coins ----
    private void balanceQuery(HttpExchange ex, Map<String, String> f) throws IOException {
        Integer price = prices.get(f.getOrDefault("product_id", ""));
        if (price == null) { code(ex, 404); return; }
        double balance;
        synchronized (this) { balance = coins.getOrDefault(f.getOrDefault("user_phone", ""), 0.0); }
        JsonObject o = new JsonObject();
        o.addProperty("cost_floober", String.format(Locale.ROOT, "%.2f", price / 100.0));
        o.addProperty("total_floober", balance == Math.rint(balance)
                ? Long.toString((long) balance) : String.format(Locale.ROOT, "%.2f", balance));
        send(ex, 200, "application/json", gson.toJson(o));
    }

    // ---- helpers ----
    private static Map<String, String> form(String body) {
        Map<String, String> m = new HashMap<>();
        if (body == null || body.isEmpty()) return m;
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static JsonObject json(String body) {
        JsonElement e = body.isBlank() ? null : JsonParser.parseString(body);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private void result(HttpExchange ex, String result) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("result", result);
        send(ex, 200, "application/json", gson.toJson(o));
    }

    private void code(HttpExchange ex, int status) throws IOException {
        send(ex, status, "application/json", "{\"code\":" + status + "}");
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
