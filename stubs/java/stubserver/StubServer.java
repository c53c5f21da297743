/*
 * Stand-in for the game-services SDK's server: one plain-HTTP server on 127.0.0.1:18766 (the
 * devInfo DOMAIN) that answers the SDK's endpoints from its own in-memory state: users (visitors
 * with a generated account and password, phone, one-key and WeChat users), the SMS codes it
 * "sends", ID checks (age from the ID's birth date), fusion sessions, orders (paid only once its
 * payment page is confirmed) and crash reports. RSA envelope both ways (private key here, public
 * key in the client's RsaUtil); plain JSON for /report/role and /report/heartbeat; the sec digest
 * (FNV-1a 64 of "content") is checked on /report/role.
 *
 * For tests: start()/stop()/reset(), config() (switches and settings the answers carry),
 * lastCode(phone), requests(path), lastAnswer(path), kickOut(key), confirmPay(orderNo),
 * crashes(), user(key), idCard(age). main() runs it by hand.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.LocalDate;
import java.time.Period;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {
    public static final int PORT = 18766;
    public static final String BASE = "http://127.0.0.1:" + PORT;

    private static final String PRIVATE_KEY = "MIICdgIBADANBgkqhkiG9w0BAQEFAASCAmAwggJcAgEAAoGBAIeJ4BYkDuzcwrdmteMkPWzZxIn38iI/QDMJQL3BXyv8oDNuS2fzv4NKbwexGOaVeaOLZv4/zDpq8Y3nNrd1axLHhv70ZqqbnQh7AW2csifeEy02Z3DMSHBgcY8qm48vWioFzCvzuncAEXK4QsAymNWtmcHCVcXDfNGUfv9LTLg7AgMBAAECgYAmoSKnXM6OLpsmd1UWsFD7cZOE+RBfN2S+RwBXNMJBwKYOEnzWW0+1hSTg7dYZffelp4kKpLc53RoMZh4fqo0B5gWlTIvEZI6dwiAtH845/2ZBP3LkTTgjpUMAa2WvHu3OMO/o5sEAWkYCjPY7WKKqjNzviliWq2Llec9IGYz5lQJBAIto/d7XlCrczFGGj3y/QIpCRdC7VGbDXfJjn1dUukZydKAgK//+z9/tJGCfb6jgnLYOGR14y0XvgNGSH+HgoQ0CQQD45AEtcmcWKeTcZMqYNe07mEN0ce1fAq3FP1fPoSwAHdZST7OhVhfII9ssscbRsAKk+fLzrqyFBwsrHlnk6JxnAkBjiBQos3VfnMBrPEzZXZpwm5xIyFYcAEPkuGec7CsJ/NFzOUTwwjYbw62DJpGL2sFH4Yzg08sdJT+tYExO8hdJAkEAvkXguJO7R3BjrDHJyC+B24t+Fil6pKXxntfcE7lNYBFvZaHU28RrjfALgNGwA2Ihw2nqWGzzKwfFfANKCfvihQJAGO6inRJFIvuQreGZrU2b1CCMYSRkK7bom0+n66gp/atZcquqwfEztx3hAabCTYNqkU/buRv9/XIupIPkSlAT0g==";
    private static final String PNG_1X1 = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";
    private static final Pattern ALI_TOKEN = Pattern.compile("^ali-(.+)-[0-9a-fA-F]+$");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A user account; tests may read or change the fields (e.g. age) through user(key). */
    public static final class User {
        public long id;
        public String name;
        public String password = "";
        public String phone = "";
        public String token;
        public String realName = "";
        public String idCard = "";
        public int age;
        boolean registered;
    }

    /** An order made by /fusion-order/fusion/order/create. */
    public static final class Order {
        public String orderNo;
        public User user;
        public int amount;
        public String productName;
        public String channelInfo = "";
        public boolean paid;
        YearMonth month = YearMonth.now();
    }

    private static final Map<String, Object> CONFIG = new ConcurrentHashMap<>();
    private static final Map<String, List<JSONObject>> REQUESTS = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> ANSWERS = new ConcurrentHashMap<>();
    private static final Map<String, String> CODES = new ConcurrentHashMap<>();
    private static final List<JSONObject> CRASHES = new CopyOnWriteArrayList<>();
    private static final List<User> USERS = new ArrayList<>();
    private static final Map<String, User> VISITORS = new HashMap<>();
    private static final Map<String, User> WECHAT = new HashMap<>();
    private static final Map<String, User> SESSIONS = new HashMap<>();
    private static final Set<String> KICKED = new HashSet<>();
    private static final Map<String, Order> ORDERS = new LinkedHashMap<>();
    private static final Map<String, String> ACTIVE = new HashMap<>();
    private static long nextId;
    private static HttpServer server;
    private static ExecutorService executor;

    private StubServer() {
    }

    public static void main(String[] args) {
        start();
        log("running; stop with Ctrl-C");
    }

    /** Starts the server once and resets its state; a second call only resets. */
    public static synchronized void start() {
        reset();
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on " + BASE, e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StubServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", StubServer::handle);
        server.start();
        log("listening on " + BASE);
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            log("stopped");
        }
    }

    /** Forgets all users, codes, sessions, orders and logs and restores the default settings. */
    public static synchronized void reset() {
        USERS.clear();
        VISITORS.clear();
        WECHAT.clear();
        SESSIONS.clear();
        KICKED.clear();
        ORDERS.clear();
        ACTIVE.clear();
        CODES.clear();
        CRASHES.clear();
        REQUESTS.clear();
        ANSWERS.clear();
        nextId = 10001;
        Map<String, Object> c = CONFIG;
        c.clear();
        // fusion init (SSPUser): odd numbers mean on
        c.put("version", 0);
        c.put("report", 1);
        c.put("crash", 1);
        c.put("adtActive", 1);
        // user-centre init (SSCenter); a non-empty errorCode is an emulator refusal
        c.put("errorCode", "");
        c.put("tourist", 1);
        c.put("touristAutoLogin", 0);
        c.put("touristProtocol", 1);
        c.put("protocolUrl", BASE + "/web/agreement");
        c.put("aliPhoneAuthKey", "stub-ali-auth-key");
        c.put("customerQQ", "800012345");
        c.put("customerTEL", "400-000-1234");
        c.put("wxOfficeNo", "乐园服务号");
        c.put("wxAppId", "wx00stub00000001");
        c.put("areaCode", Arrays.asList("中国+86", "中国香港+852", "中国澳门+853", "中国台湾+886"));
        c.put("rewardsDesc", "实名认证即送新手礼包");
        c.put("rewardsUrl", BASE + "/img/rewards.png");
        // login answers: bind-phone prompt, anti-addiction block and floating menu
        c.put("band", 1);
        c.put("isOpenedVerify", 1);
        c.put("antiAddicationMode", 1);
        c.put("isHoliday", 0);
        c.put("account", BASE + "/web/account");
        c.put("customer", BASE + "/web/customer");
        c.put("sidebar", "");
        c.put("popup", "1|" + BASE + "/web/notice");
        // red point and purchase tracking
        c.put("hasRewards", 1);
        c.put("adtPurchase", 1);
    }

    /** The settings the answers carry; change them before the request that reads them. */
    public static Map<String, Object> config() {
        return CONFIG;
    }

    /** The last SMS code sent to the phone, or null. */
    public static String lastCode(String phone) {
        return CODES.get(phone);
    }

    /** Decrypted params of every request to the path, oldest first. */
    public static List<JSONObject> requests(String path) {
        List<JSONObject> list = REQUESTS.get(path);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** The last answer envelope {code,msg,data} given on the path, before encryption. */
    public static JSONObject lastAnswer(String path) {
        return ANSWERS.get(path);
    }

    /** Crash reports received on /report/heartbeat (dataType 2, cause in "exCause"). */
    public static List<JSONObject> crashes() {
        return new ArrayList<>(CRASHES);
    }

    /** The user whose id, token, account name or phone is the key, or null. */
    public static synchronized User user(String key) {
        for (User u : USERS) {
            if (key.equals(String.valueOf(u.id)) || key.equals(u.token) || key.equals(u.name) || key.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    /** Takes away the sessions of a user (by id, token, name or phone) or one session (ftoken). */
    public static synchronized boolean kickOut(String key) {
        User u = user(key);
        boolean kicked = false;
        for (String ftoken : new ArrayList<>(SESSIONS.keySet())) {
            if (ftoken.equals(key) || SESSIONS.get(ftoken) == u) {
                SESSIONS.remove(ftoken);
                KICKED.add(ftoken);
                kicked = true;
            }
        }
        return kicked;
    }

    /** Marks an order paid, as its payment page's confirm does. */
    public static synchronized boolean confirmPay(String orderNo) {
        Order o = ORDERS.get(orderNo);
        if (o != null) {
            o.paid = true;
            log("order " + orderNo + " paid");
        }
        return o != null;
    }

    /** A valid 18-digit ID number of someone who is age years old today. */
    public static String idCard(int age) {
        String s = "110101" + LocalDate.now().minusYears(age).minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE) + "001";
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (s.charAt(i) - '0') * w[i];
        }
        return s + "10X98765432".charAt(sum % 11);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/pay/") || path.startsWith("/web/") || path.startsWith("/img/")) {
                page(ex, path);
                return;
            }
            JSONObject body = new JSONObject(raw.length == 0 ? "{}" : new String(raw, StandardCharsets.UTF_8));
            boolean plain = path.equals("/report/heartbeat");
            JSONObject params = plain ? body : new JSONObject(decrypt(body.getString("content")));
            record(path, params);
            JSONObject answer;
            if (path.equals("/report/role") && !fnv1a64(body.getString("content")).equals(body.optString("sec"))) {
                answer = fail(1005, "sec校验失败");
            } else {
                answer = answer(path, params);
            }
            ANSWERS.put(path, answer);
            String out = plain || path.equals("/report/role") ? answer.toString() : obj("content", encrypt(answer.toString())).toString();
            send(ex, 200, "application/json; charset=utf-8", out.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            log(path + " failed: " + e);
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static synchronized JSONObject answer(String path, JSONObject p) throws JSONException {
        User u;
        switch (path) {
            case "/fusion-user/fusion/init":
                return ok(pick("version", "report", "crash", "adtActive"));
            case "/user/s/init":
                JSONObject init = pick("customerQQ", "customerTEL", "wxOfficeNo", "aliPhoneAuthKey", "wxAppId", "areaCode",
                        "errorCode", "tourist", "touristAutoLogin", "touristProtocol", "protocolUrl");
                init.put("idCardCertReward", obj("description", CONFIG.get("rewardsDesc"), "imageUrl", CONFIG.get("rewardsUrl")));
                String device = device(p);
                if (!ACTIVE.containsKey(device)) {
                    String sent = p.optString("activeTime");
                    ACTIVE.put(device, sent.isEmpty() ? String.valueOf(System.currentTimeMillis() / 1000) : sent);
                }
                init.put("activeTime", ACTIVE.get(device));
                return ok(init);
            case "/user/report/behavior":
                return ok(new JSONObject());
            case "/user/s/u/touristLogin":
                u = VISITORS.get(device(p));
                if (u == null) {
                    u = newUser("yk" + digits(8));
                    u.password = Long.toString(Math.abs(RANDOM.nextLong()), 36).substring(0, 8);
                    VISITORS.put(device(p), u);
                }
                return ok(loginData(u, u.password));
            case "/user/s/u/login":
                String uname = p.optString("uname");
                for (User x : USERS) {
                    if ((uname.equals(x.name) || uname.equals(x.phone)) && !x.password.isEmpty() && x.password.equals(p.optString("password"))) {
                        return ok(loginData(x, ""));
                    }
                }
                return fail(1002, "账号或密码错误");
            case "/user/s/u/sendVCode":
                String phone = p.optString("phone");
                if (phone.isEmpty()) {
                    return fail(1001, "请输入手机号");
                }
                String code = digits(6);
                CODES.put(phone, code);
                log("SMS code for +" + p.optInt("areaCode") + " " + phone + " (type " + p.optInt("type") + "): " + code);
                return ok(new JSONObject());
            case "/user/s/u/isRegistered":
                if (!codeOk(p, false)) {
                    return fail(1003, "验证码错误");
                }
                return ok(obj("isRegistered", byPhone(p.optString("phone")) != null ? 1 : 0, "userProtocol", CONFIG.get("protocolUrl")));
            case "/user/s/u/vcodeLogin":
                if (!codeOk(p, true)) {
                    return fail(1003, "验证码错误");
                }
                return ok(loginData(phoneUser(p.optString("phone")), ""));
            case "/user/s/u/tokenLogin":
                u = byToken(p.optString("token"));
                return u == null ? fail(2006, "登录已失效，请重新登录") : ok(loginData(u, ""));
            case "/user/s/u/thirdTokenLogin":
                String token = p.optString("token");
                Matcher m = ALI_TOKEN.matcher(token);
                if (p.optInt("type") == 1 && m.matches()) {
                    return ok(loginData(phoneUser(m.group(1).replaceFirst("^\\+86", "")), ""));
                }
                if (p.optInt("type") == 2 && !token.isEmpty()) {
                    u = WECHAT.get(token);
                    if (u == null) {
                        u = newUser("wx" + digits(8));
                        WECHAT.put(token, u);
                    }
                    return ok(loginData(u, ""));
                }
                return fail(1004, "授权登录失败，请换其他方式登录");
            case "/user/s/u/bindPhone":
                u = byToken(p.optString("token"));
                if (u == null) {
                    return fail(2006, "登录已失效，请重新登录");
                }
                if (!codeOk(p, true)) {
                    return fail(1003, "验证码错误");
                }
                u.phone = p.optString("phone");
                return ok(obj("phone", u.phone));
            case "/user/s/u/idVerify":
                u = byToken(p.optString("token"));
                if (u == null) {
                    return fail(2006, "登录已失效，请重新登录");
                }
                try {
                    LocalDate birth = LocalDate.parse(p.optString("idCard").substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
                    u.age = Period.between(birth, LocalDate.now()).getYears();
                } catch (RuntimeException e) {
                    return fail(1001, "身份证号码有误");
                }
                u.realName = p.optString("realName");
                u.idCard = p.optString("idCard");
                JSONObject verified = pick("antiAddicationMode", "isHoliday");
                verified.put("age", u.age);
                return ok(verified);
            case "/red-envelope/sdk/redEnvelope/tips":
                return byToken(p.optString("token")) == null ? fail(2006, "登录已失效，请重新登录") : ok(pick("hasRewards"));
            case "/fusion-user/fusion/user/login":
                u = byToken(p.optString("channelInfo"));
                if (u == null) {
                    return fail(2006, "登录已失效，请重新登录");
                }
                String ftoken = "f" + digits(8) + Long.toHexString(RANDOM.nextLong());
                SESSIONS.put(ftoken, u);
                JSONObject fusion = obj("ftoken", ftoken, "suserId", u.id, "stoken", u.token, "sname", u.name, "adtType", u.registered ? 0 : 1);
                if (p.optInt("sversion") % 2 == 1) {
                    // With the switch on the base-package user is left out.
                    fusion.remove("suserId");
                    fusion.remove("stoken");
                    fusion.remove("sname");
                }
                u.registered = true;
                return ok(fusion);
            case "/fusion-order/fusion/order/create":
                return createOrder(p);
            case "/fusion-order/fusion/order/check":
            case "/fusion-order/fusion/order/notify":
                Order o = ORDERS.get(p.optString("orderNo"));
                if (o == null) {
                    return fail(1006, "订单不存在");
                }
                if (p.has("channelInfo")) {
                    o.channelInfo = p.optString("channelInfo");
                }
                return o.paid ? ok(obj("orderNo", o.orderNo, "status", 1, "amount", o.amount, "adtPurchase", CONFIG.get("adtPurchase"))) : fail(1007, "订单未支付");
            case "/report/role":
                return ok(p.optInt("dataType") == 1 ? obj("adtType", 1) : new JSONObject());
            case "/report/heartbeat":
                if (p.optInt("dataType") == 2) {
                    CRASHES.add(p);
                    return ok(new JSONObject());
                }
                if (KICKED.contains(p.optString("ftoken"))) {
                    return obj("code", 0, "msg", "您的账号已在其他地方登录，请重新登录", "data", obj("offline", 1));
                }
                return ok(obj("offline", 0));
            default:
                return fail(1001, "unknown path " + path);
        }
    }

    private static JSONObject createOrder(JSONObject p) throws JSONException {
        User u = SESSIONS.get(p.optString("ftoken"));
        if (u == null) {
            return fail(2006, "登录已失效，请重新登录");
        }
        int amount = p.optInt("amount");
        if (u.age == 0) {
            return fail(2, "根据国家相关规定，充值前需完成实名认证");
        }
        if (u.age < 18) {
            int month = amount;
            for (Order o : ORDERS.values()) {
                if (o.user == u && o.paid && o.month.equals(YearMonth.now())) {
                    month += o.amount;
                }
            }
            // fen: under 8 no payment; under 16 50 yuan a time and 200 a month; under 18 100 and 400
            int once = u.age < 16 ? 5000 : 10000;
            String who = u.age < 16 ? "未满16周岁" : "未满18周岁";
            if (u.age < 8) {
                return fail(1, "根据国家相关规定，未满8周岁的用户不能充值");
            }
            if (amount > once) {
                return fail(1, "根据国家相关规定，" + who + "的用户单次充值金额不得超过" + once / 100 + "元");
            }
            if (month > once * 4) {
                return fail(1, "根据国家相关规定，" + who + "的用户每月充值金额累计不得超过" + once * 4 / 100 + "元");
            }
        }
        Order o = new Order();
        o.orderNo = "SO" + System.currentTimeMillis() + digits(4);
        o.user = u;
        o.amount = amount;
        o.productName = p.optString("productName");
        ORDERS.put(o.orderNo, o);
        return ok(obj("orderNo", o.orderNo, "orderUrl", BASE + "/pay/" + o.orderNo));
    }

    /** The payment page and its confirm, the floating menu's web pages and images. */
    private static void page(HttpExchange ex, String path) throws IOException, JSONException {
        JSONObject q = new JSONObject();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        record(path, q);
        String[] parts = path.split("/");
        if (parts[1].equals("img")) {
            send(ex, 200, "image/png", Base64.getDecoder().decode(PNG_1X1));
            return;
        }
        String html;
        if (parts[1].equals("pay")) {
            Order o;
            synchronized (StubServer.class) {
                o = parts.length > 2 ? ORDERS.get(parts[2]) : null;
            }
            if (o == null) {
                send(ex, 404, "text/html; charset=utf-8", html("订单不存在", "").getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (parts.length > 3 && parts[3].equals("confirm")) {
                confirmPay(o.orderNo);
                html = html("支付成功", "<p>订单 " + o.orderNo + " 已支付</p><script>if(window.android)android.inBackPage();</script>"
                        + "<a href=\"javascript:android.backGame()\">返回游戏</a>");
            } else {
                html = html("收银台", "<p>" + esc(o.productName) + "</p><p>¥" + o.amount / 100 + "." + String.format("%02d", o.amount % 100)
                        + (o.paid ? "（已支付）" : "") + "</p><p><a id=\"app\" href=\"stubpay://pay?orderNo=" + o.orderNo + "\">打开支付App</a></p>"
                        + "<form method=\"post\" action=\"/pay/" + o.orderNo + "/confirm\"><button id=\"confirm\">确认支付</button></form>");
            }
        } else {
            StringBuilder sb = new StringBuilder();
            User u = q.has("token") ? user(q.getString("token")) : null;
            if (u != null) {
                sb.append("<p>账号：").append(esc(u.name)).append("</p><p>手机：").append(esc(u.phone))
                        .append("</p><p>实名：").append(u.age > 0 ? "已认证" : "未认证").append("</p>");
            }
            sb.append("<p>客服QQ：").append(esc(String.valueOf(CONFIG.get("customerQQ")))).append("</p><p>客服电话：")
                    .append(esc(String.valueOf(CONFIG.get("customerTEL")))).append("</p>");
            html = html(parts.length > 2 ? parts[2] : "web", sb.toString());
        }
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject loginData(User u, String password) throws JSONException {
        JSONObject floatInfo = pick("account", "customer", "sidebar", "popup");
        for (String k : new String[]{"account", "customer", "sidebar"}) {
            String url = floatInfo.getString(k);
            if (!url.isEmpty()) {
                floatInfo.put(k, url + (url.contains("?") ? "&" : "?") + "token=" + u.token);
            }
        }
        return obj("userId", u.id, "token", u.token, "userName", u.name, "age", u.age, "phone", u.phone, "password", password,
                "band", u.phone.isEmpty() && "1".equals(String.valueOf(CONFIG.get("band"))) ? 1 : 0,
                "antiAddiction", pick("isOpenedVerify", "antiAddicationMode", "isHoliday"), "floatInfo", floatInfo);
    }

    private static User newUser(String name) {
        User u = new User();
        u.id = nextId++;
        u.name = name;
        u.token = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
        USERS.add(u);
        log("new user " + u.id + " " + name);
        return u;
    }

    private static User phoneUser(String phone) {
        User u = byPhone(phone);
        if (u == null) {
            u = newUser(phone);
            u.phone = phone;
        }
        return u;
    }

    private static User byPhone(String phone) {
        for (User u : USERS) {
            if (!phone.isEmpty() && phone.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    private static User byToken(String token) {
        for (User u : USERS) {
            if (u.token.equals(token)) {
                return u;
            }
        }
        return null;
    }

    private static boolean codeOk(JSONObject p, boolean use) {
        String phone = p.optString("phone");
        boolean ok = !p.optString("vcode").isEmpty() && p.optString("vcode").equals(CODES.get(phone));
        if (ok && use) {
            CODES.remove(phone);
        }
        return ok;
    }

    private static String device(JSONObject p) {
        return p.optString("deviceId") + "|" + p.optString("androidId");
    }

    private static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    private static JSONObject pick(String... keys) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : keys) {
            o.put(k, JSONObject.wrap(CONFIG.get(k)));
        }
        return o;
    }

    private static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return obj("code", 0, "msg", "success", "data", data);
    }

    private static JSONObject fail(int code, String msg) throws JSONException {
        return obj("code", code, "msg", msg);
    }

    private static void record(String path, JSONObject params) {
        REQUESTS.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>()).add(params);
        log(path + " " + params);
    }

    /** FNV-1a 64 of the UTF-8 bytes as 16 lowercase hex digits, as libSspCore's toEncode. */
    static String fnv1a64(String data) {
        long h = 0xcbf29ce484222325L;
        for (byte b : data.getBytes(StandardCharsets.UTF_8)) {
            h ^= b & 0xff;
            h *= 0x100000001b3L;
        }
        return String.format("%016x", h);
    }

    private static String decrypt(String base64) throws Exception {
        return new String(rsa(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(base64), 128), StandardCharsets.UTF_8);
    }

    private static String encrypt(String text) throws Exception {
        return Base64.getEncoder().encodeToString(rsa(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8), 117));
    }

    private static byte[] rsa(int mode, byte[] in, int block) throws Exception {
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i += block) {
            out.write(cipher.doFinal(in, i, Math.min(block, in.length - i)));
        }
        return out.toByteArray();
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h3>"
                + esc(title) + "</h3>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static void log(String msg) {
        System.out.println("[StubServer] " + msg);
    }
}
