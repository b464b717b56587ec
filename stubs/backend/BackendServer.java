// Stands in for the app's backend, which can't be had here: a small working HTTP server on the
// JDK's com.sun.net.httpserver, built from what the app's callers send and read. It keys on the
// path only (the app's placeholder hosts are rewritten to baseUrl()), keeps all state in memory,
// answers the envelope {code,msg,data,extra}, money in fen, times in unix seconds, users known by
// the "token" parameter. Seed data: /backend/seed.json on the class path.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

@SuppressWarnings({"unchecked", "rawtypes"})
public class BackendServer {
    private static final Map<String, String> SMS = new ConcurrentHashMap<String, String>();
    private static final int[] COLOURS = {0xE57373, 0x64B5F6, 0x81C784, 0xFFB74D, 0xBA68C8, 0x4DB6AC, 0xF06292, 0xA1887F};

    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;
    private final Map seed;
    private final Random random = new Random();
    private long seq = 1000, nextUid = 10001;
    private final Map<Long, Map> users = new LinkedHashMap<Long, Map>();
    private final Map<String, Long> tokens = new HashMap<String, Long>(), treasureTokens = new HashMap<String, Long>();
    private final Map<String, Map> orders = new LinkedHashMap<String, Map>(), demands = new LinkedHashMap<String, Map>();
    private final List<Map> wallet = new ArrayList<Map>(), addresses = new ArrayList<Map>(), ratings = new ArrayList<Map>();
    /** Device inits, launch reports, feedback, complaints and log records, each with its "kind". */
    private final List<Map> kept = new ArrayList<Map>();
    /** The parameters of the last request on each path. */
    private final Map<String, Map> last = new HashMap<String, Map>();
    private final Map<String, List> im = new HashMap<String, List>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    /** One-off answers planned for a path by answerNext. */
    private final Map<String, Object[]> planned = new HashMap<String, Object[]>();

    /** A refused request: code in the envelope, and the http status (401 for a bad treasure token). */
    static class Fail extends RuntimeException {
        final int code, http;
        Fail(int code, String msg, int http) { super(msg); this.code = code; this.http = http; }
    }

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        InputStream in = BackendServer.class.getResourceAsStream("/backend/seed.json");
        if (in == null) throw new IOException("/backend/seed.json not on the class path");
        seed = (Map) Json.parse(new String(readAll(in), "UTF-8").replace("${base}", base));
        for (Object o : seedL("users")) newUser(n(((Map) o).get("uid")), (Map) o);
        files.put(s((Map) seed.get("version"), "apk"), new byte[]{0x50, 0x4b, 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(pool);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { serve(ex); }
        });
        http.start();
    }

    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String baseUrl() { return base; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static String lastSmsCode(String phone) { return SMS.get(phone); }

    /** The kept records of one kind ("device", "launch", "log", ...), oldest first. */
    public synchronized List<Map> kept(String kind) {
        List<Map> out = new ArrayList<Map>();
        for (Map r : kept) if (kind.equals(r.get("kind"))) out.add(new HashMap(r));
        return out;
    }

    /** The parameters of the last request on a path (as "/auth/account/phone"), null when none came. */
    public synchronized Map lastRequest(String path) { return last.get(path); }

    public static void main(String[] args) throws Exception {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Backend replacement listening on " + s.baseUrl());
        Thread.currentThread().join();
    }

    /**
     * The next request on a path (as "/auth/account/phone") gets this answer instead, once, as a failing
     * server would: the status and body as given.
     */
    public synchronized void answerNext(String path, int status, String body) {
        planned.put(path, new Object[]{status, body});
    }

    /** Offers a newer version (forced or not) as the latest, as a release would; the seed's is "1.0", not forced. */
    public synchronized void release(String name, boolean force) {
        ((Map) seed.get("version")).put("name", name);
        ((Map) seed.get("version")).put("force", force ? 1L : 0L);
    }

    /** Settles an order that waits on a pay tool, as the pay tool's notice would (also POST /pay/notify). */
    public synchronized boolean markPaid(String orderNoOrPayId) {
        for (Map o : orders.values()) {
            if ((orderNoOrPayId.equals(o.get("order_no")) || orderNoOrPayId.equals(o.get("pay_id"))) && !"paid".equals(o.get("status"))) {
                Map plan = (Map) o.get("pending");
                settle(o, plan != null ? plan : m("cash", 0L, "coins", 0L, "coupon", "", "pay_type", "1"), true);
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), json = "application/json; charset=utf-8";
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        try {
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/img/")) {
                send(ex, 200, "image/png", png(path));
                return;
            }
            Map p = params(ex.getRequestURI().getRawQuery(), body, ex.getRequestHeaders().getFirst("Content-Type"));
            Object out;
            int status = 200;
            synchronized (this) {
                last.put(path, new HashMap(p));
                Object[] plan = planned.remove(path);
                if (plan != null) {
                    send(ex, (Integer) plan[0], json, ((String) plan[1]).getBytes("UTF-8"));
                    return;
                }
                try {
                    if (path.startsWith("/files/")) {
                        byte[] f = files.get(path.substring(7));
                        if (f == null) throw new Fail(404, "not found", 404);
                        String t = path.replaceAll(".*\\.", "").toLowerCase();
                        send(ex, 200, t.equals("png") ? "image/png" : t.matches("jpe?g") ? "image/jpeg" : t.equals("apk")
                                ? "application/vnd.android.package-archive" : "application/octet-stream", f);
                        return;
                    } else if (path.equals("/upload/file")) {
                        String name = "f" + (seq++) + "_" + s(p, "name").replaceAll("[^A-Za-z0-9._-]", "_");
                        files.put(name, body);
                        out = ok(m("url", base + "/files/" + name));
                    } else {
                        out = route(path, p);
                    }
                } catch (Fail f) {
                    out = m("code", f.code, "msg", f.getMessage(), "data", null, "extra", m());
                    status = f.http;
                }
            }
            if (out instanceof String) send(ex, 200, "text/html; charset=utf-8", ((String) out).getBytes("UTF-8"));
            else send(ex, status, json, Json.write(out).getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, json, Json.write(m("code", 500, "msg", String.valueOf(e), "data", null, "extra", m())).getBytes("UTF-8"));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int r; (r = in.read(buf)) > 0; ) out.write(buf, 0, r);
        in.close();
        return out.toByteArray();
    }

    /** Query parameters merged with a form body or a JSON object body (nested maps kept as they are). */
    private static Map params(String query, byte[] body, String ctype) throws IOException {
        Map p = new LinkedHashMap();
        form(query, p);
        String text = new String(body, "UTF-8").trim();
        if (text.startsWith("{") || (ctype != null && ctype.contains("json"))) {
            try {
                p.putAll((Map) Json.parse(text));
            } catch (RuntimeException e) {
                // not a JSON object after all
            }
        } else if (ctype == null || ctype.contains("form") || ctype.contains("text")) {
            form(text, p);
        }
        return p;
    }

    private static void form(String s, Map p) throws IOException {
        if (s == null) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** A 64x64 solid-colour PNG, its colour picked by the name. */
    private static byte[] png(String name) throws IOException {
        int rgb = COLOURS[(name.hashCode() & 0x7fffffff) % COLOURS.length], w = 64;
        ByteArrayOutputStream raw = new ByteArrayOutputStream(), z = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        for (int y = 0; y < w; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) raw.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        }
        DeflaterOutputStream d = new DeflaterOutputStream(z);
        d.write(raw.toByteArray());
        d.close();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) w, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        byte[] t = type.getBytes("US-ASCII");
        crc.update(t);
        crc.update(data);
        out.write(int4(data.length));
        out.write(t);
        out.write(data);
        out.write(int4((int) crc.getValue()));
    }

    private static byte[] int4(int v) { return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v}; }

    // ---------------------------------------------------------------- small helpers

    static Map m(Object... kv) {
        Map r = new LinkedHashMap();
        for (int k = 0; k + 1 < kv.length; k += 2) r.put(kv[k], kv[k + 1]);
        return r;
    }

    private static Map ok(Object data) { return ok(data, m()); }

    private static Map ok(Object data, Map extra) { return m("code", 0, "msg", "ok", "data", data, "extra", extra); }

    private static Map fail(int code, String msg) { throw new Fail(code, msg, 200); }

    private static Fail unknown(String path) { return new Fail(404, "unknown path " + path, 404); }

    private static String s(Map p, String k) { return p.get(k) == null ? "" : String.valueOf(p.get(k)).trim(); }

    /** A coordinate parameter: the app sends the text "null" before its first fix. */
    private static String coord(Map p, String k) { return s(p, k).equals("null") ? "" : s(p, k); }

    private static long n(Object v) {
        if (v instanceof Number) return ((Number) v).longValue();
        try {
            return Math.round(Double.parseDouble(String.valueOf(v).trim()));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static List list(Object o) { return o instanceof List ? (List) o : new ArrayList(); }

    private List seedL(String k) { return list(seed.get(k)); }

    private static Map find(List l, String k, String v) {
        for (Object o : l) if (v.equals(s((Map) o, k))) return (Map) o;
        return null;
    }

    private static List slice(List l, long from, long count) {
        int a = (int) Math.min(Math.max(0, from), l.size());
        return new ArrayList(l.subList(a, (int) Math.min(a + count, l.size())));
    }

    private static long now() { return System.currentTimeMillis() / 1000; }

    private static String yuan(long fen) { return String.format("%.2f", fen / 100.0); }

    private String no() { return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (seq++); }

    private String hex() { return Long.toHexString(random.nextLong() & Long.MAX_VALUE); }

    private static double km(String[] a, String lat2, String lon2) {
        try {
            double a1 = Math.toRadians(Double.parseDouble(a[0])), a2 = Math.toRadians(Double.parseDouble(lat2));
            double dl = Math.toRadians(Double.parseDouble(lon2) - Double.parseDouble(a[1]));
            double h = Math.pow(Math.sin((a2 - a1) / 2), 2) + Math.cos(a1) * Math.cos(a2) * Math.pow(Math.sin(dl / 2), 2);
            return 2 * 6371 * Math.asin(Math.sqrt(h));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Where the user is: the last stored fix, else the school's place. */
    private String[] loc(Map u) {
        Map sc = find(seedL("schools"), "school_id", s(u, "school_id"));
        if (!s(u, "latitude").isEmpty() || sc == null) return new String[]{s(u, "latitude"), s(u, "longitude")};
        return new String[]{s(sc, "latitude"), s(sc, "longitude")};
    }

    // ---------------------------------------------------------------- routes

    private Object route(String path, Map p) {
        if (path.equals("/")) {                                   // the log collector
            p.put("kind", "log");
            kept.add(p);
            return m("code", 0, "msg", "ok");
        }
        if (path.startsWith("/api/")) return treasure(path, p);
        if (path.equals("/im/send")) {
            Object msg;
            try { msg = Json.parse(s(p, "msg")); } catch (RuntimeException e) { msg = s(p, "msg"); }
            queue(s(p, "to")).add(msg);
            return m("code", 0);
        }
        if (path.equals("/im/receive")) {
            List q = queue(s(p, "user")), out = new ArrayList(q);
            q.clear();
            return m("code", 0, "data", out);
        }
        if (path.equals("/pay/notify")) return markPaid(s(p, p.containsKey("pay_id") ? "pay_id" : "order_no")) ? ok(null) : fail(40004, "订单不存在或已支付");
        if (path.equals("/share/demand")) {
            Map d = demands.get(s(p, "demand_order_no"));
            return "<html><body><p>" + (d == null ? "" : s(d, "demand_message").replace("<", "&lt;")) + "</p></body></html>";
        }
        if (path.equals("/auth/device/init")) {
            p.put("kind", "device");
            kept.add(p);
            return ok(null);
        }
        if (path.equals("/auth/account")) {
            String imei = s(p, "imei");
            if (imei.isEmpty()) fail(10001, "缺少设备号");
            Map u = find(new ArrayList(users.values()), "imei", imei);
            return ok(account(u != null ? u : newUser(nextUid++, m("imei", imei))));
        }
        if (path.equals("/auth/account/phone-verification-code")) {
            String phone = s(p, "phone"), code = String.valueOf(100000 + random.nextInt(900000));
            if (!phone.matches("\\d{11}")) fail(10101, "手机号码不正确");
            SMS.put(phone, code);
            System.out.println("SMS code for " + phone + ": " + code);
            return ok(null);
        }
        if (path.equals("/auth/account/phone")) return phoneLogin(p);
        Map u = me(p);
        if (path.startsWith("/demand/")) return demand(path, u, p);
        if (path.startsWith("/bill/") || path.equals("/service/lucky-money/give-tip")) return bill(path, u, p);
        if (path.startsWith("/user/")) return user(path, u, p);
        if (path.equals("/basic/launch") || path.equals("/basic/feedback/create")) {
            boolean fb = path.endsWith("create");
            if (fb && (s(p, "content").isEmpty() || s(p, "phone").isEmpty())) fail(1, "请填写意见和联系方式");
            kept.add(m("kind", fb ? "feedback" : "launch", "uid", u.get("uid"), "content", s(p, "content"), "phone", s(p, "phone"),
                    "umeng_token", s(p, "umeng_token"), "createtime", now()));
            return ok(null);
        }
        if (path.equals("/basic/version/check")) {
            Map v = (Map) seed.get("version");
            String mine = s(p, "version");   // the app sends its version name (SetPublicParam)
            return ok(m("update", !mine.isEmpty() && !mine.equals(s(v, "name")) ? 1 : 0, "force_update", n(v.get("force")),
                    "download_url", base + "/files/" + s(v, "apk"), "ver_desc", v.get("desc")));
        }
        if (path.equals("/config/ads/full-screen")) return ok(seed.get("ad"));
        if (path.equals("/config/layout")) return ok(m("carousel", seed.get("banners")));
        if (path.equals("/config/school")) {
            String kw = s(p, "keyword");
            List out = new ArrayList();
            for (Object o : seedL("schools")) {
                Map sc = (Map) o;
                if ((s(sc, "school_name") + s(sc, "city") + s(sc, "province")).contains(kw))
                    out.add(m("school_id", sc.get("school_id"), "school_name", sc.get("school_name"), "provice", sc.get("province"),
                            "city", sc.get("city"), "latitude", sc.get("latitude"), "longitude", sc.get("longitude"),
                            "createtime", 1420070400L, "modifytime", 1420070400L, "status", 1));
            }
            return ok(out);
        }
        if (path.equals("/mall/seller/suggestion")) {
            String[] at = s(p, "latitude").isEmpty() ? loc(u) : new String[]{s(p, "latitude"), s(p, "longitude")};
            List<Map> all = new ArrayList<Map>();
            for (Object o : seedL("sellers")) all.add(seller((Map) o, at));
            Collections.sort(all, new Comparator<Map>() {
                public int compare(Map a, Map b) { return Double.compare((Double) a.get("distance"), (Double) b.get("distance")); }
            });
            return ok(slice(all, n(p.get("start")), p.containsKey("limit") ? n(p.get("limit")) : 20));
        }
        if (path.equals("/mall/product/recommend")) {
            List all = new ArrayList();
            for (Object o : seedL("products")) {
                Map r = new LinkedHashMap((Map) o);
                r.put("show_price", "￥" + yuan(n(r.get("price"))));
                r.put("status", 1);
                r.put("cover_shot", base + "/img/" + r.get("product_no") + ".png");
                if (s(p, "seller_id").isEmpty() || s(p, "seller_id").equals(s(r, "seller_id"))) all.add(r);
            }
            List page = slice(all, n(p.get("start")), p.containsKey("limit") ? n(p.get("limit")) : 10);
            return ok(page, m("next", String.valueOf(Math.min(n(p.get("start")), all.size()) + page.size())));
        }
        throw unknown(path);
    }

    private List queue(String user) {
        if (!im.containsKey(user)) im.put(user, new ArrayList());
        return im.get(user);
    }

    // ---------------------------------------------------------------- accounts

    private Map me(Map p) {
        if (s(p, "token").isEmpty()) fail(10004, "请先登录");
        Long uid = tokens.get(s(p, "token"));
        return uid != null ? users.get(uid) : fail(10005, "登录已失效，请重新登录");
    }

    /** A new account; init (a seed user, or the imei or phone) overrides the defaults. */
    private Map newUser(long uid, Map init) {
        Map nu = (Map) seed.get("new_user");
        Map u = m("uid", uid, "token", "tk" + uid + "x" + hex(), "imei", "", "phone", "", "nickname", "同学" + uid,
                "avatar", base + "/img/avatar" + uid + ".png", "gender", 0L, "signature", "", "school_id", "1",
                "cash", n(nu.get("cash")), "coins", n(nu.get("coins")), "createtime", now(), "latitude", "", "longitude", "");
        u.putAll(init);
        for (String k : new String[]{"uid", "cash", "coins", "gender"}) u.put(k, n(u.get(k)));
        List coupons = new ArrayList();
        for (Object id : list(nu.get("coupons"))) {
            Map c = find(seedL("coupons"), "id", (String) id);
            coupons.add(m("card_id", "c" + (seq++), "name", c.get("name"), "cash", n(c.get("cash")), "min_fee", n(c.get("min_fee")), "used", false));
        }
        u.put("coupons", coupons);
        users.put(uid, u);
        tokens.put(s(u, "token"), uid);
        if (n(u.get("cash")) > 0) record(uid, "新用户红包", "1", n(u.get("cash")));
        return u;
    }

    private Map account(Map u) {
        return m("uid", u.get("uid"), "token", u.get("token"), "auth_code", "", "gender", u.get("gender"), "mrcert", 0,
                "location", "", "nickname", u.get("nickname"), "level", 1, "signature", u.get("signature"),
                "cash", s(u, "cash"), "inflation_cash", "0", "frozen_cash", "0", "drawal", "0", "createtime", u.get("createtime"),
                "avatar", u.get("avatar"), "status", 1, "birth_date", "", "height", "", "weight", "", "skills", "", "phone", u.get("phone"));
    }

    /** Logs in the phone's account; an unknown phone is bound to the caller's account when it has none, else gets a new one. */
    private Object phoneLogin(Map p) {
        String phone = s(p, "phone");
        if (!phone.matches("\\d{11}")) fail(10101, "手机号码不正确");
        if (s(p, "code").isEmpty() || !s(p, "code").equals(SMS.get(phone))) fail(10102, "验证码错误");
        SMS.remove(phone);
        List all = new ArrayList(users.values());
        Map u = find(all, "phone", phone);
        if (u == null) {
            for (String[] k : new String[][]{{"token", "visitor_token"}, {"token", "token"}, {"imei", "imei"}}) {
                Map c = s(p, k[1]).isEmpty() ? null : find(all, k[0], s(p, k[1]));
                if (u == null && c != null && s(c, "phone").isEmpty()) u = c;
            }
            if (u == null) u = newUser(nextUid++, m("phone", phone));
            u.put("phone", phone);
            for (String k : new String[]{"nickname", "avatar", "gender"})
                if (!s(p, "user_info[" + k + "]").isEmpty()) u.put(k, k.equals("gender") ? n(p.get("user_info[gender]")) : s(p, "user_info[" + k + "]"));
        }
        return ok(account(u));
    }

    private Object user(String path, Map u, Map p) {
        long uid = n(u.get("uid"));
        if (path.equals("/user/setting")) return ok(setting(u));
        if (path.equals("/user/setting/update")) {
            for (String k : new String[]{"nickname", "signature", "avatar", "school_id"}) if (p.containsKey(k)) u.put(k, s(p, k));
            if (p.containsKey("gender")) u.put("gender", n(p.get("gender")));
            return ok(setting(u));
        }
        if (path.equals("/user/setting/tencentyun-app-sign")) {
            String raw = "uid=" + uid + "&bucket=weixiao&e=" + (now() + 7200) + "&r=" + hex();
            return ok(m("sign", java.util.Base64.getEncoder().encodeToString(raw.getBytes())));
        }
        if (path.equals("/user/user/info")) {
            Map o = users.get(n(p.get("user_id")));
            if (o == null) fail(40004, "用户不存在");
            return ok(m("uid", o.get("uid"), "nickname", o.get("nickname"), "avatar", o.get("avatar"), "gender", o.get("gender"),
                    "signature", o.get("signature"), "level", 1, "status", 1, "createtime", o.get("createtime"), "mrcert", 0,
                    "role", 0, "verified", 0));
        }
        if (path.equals("/user/location/store")) {
            if (!coord(p, "latitude").isEmpty() && !coord(p, "longitude").isEmpty()) {
                u.put("latitude", coord(p, "latitude"));
                u.put("longitude", coord(p, "longitude"));
            }
            return ok(null);
        }
        if (path.equals("/user/wallet/get")) return ok(m("cash", u.get("cash")));
        if (path.equals("/user/wallet/pwd-enable")) return ok(m("enable", 0));
        if (path.equals("/user/wallet/listing")) {
            List mine = new ArrayList();
            for (Map w : wallet) if (n(w.get("uid")) == uid) mine.add(0, m("item_title", w.get("item_title"), "item_type",
                    w.get("item_type"), "cash", w.get("cash"), "trade_status", 1, "water_id", w.get("water_id"), "createtime", w.get("createtime")));
            long count = p.containsKey("count") ? n(p.get("count")) : 20;
            return ok(slice(mine, (Math.max(1, n(p.get("pn"))) - 1) * count, count));
        }
        if (path.equals("/user/address/listing")) {
            List out = new ArrayList();
            for (Map a : addresses) if (n(a.get("uid")) == uid) out.add(a);
            return ok(out);
        }
        if (path.equals("/user/address/create") || path.equals("/user/address/update")) {
            Map a;
            if (path.endsWith("create")) {
                if (s(p, "nickname").isEmpty() || s(p, "phone").isEmpty() || s(p, "address").isEmpty()) fail(1, "请填写完整的收货信息");
                addresses.add(a = m("address_id", String.valueOf(seq++), "uid", String.valueOf(uid), "createtime", now(), "is_default", 0L, "gender", 1L));
            } else {
                a = address(uid, p);
            }
            for (String k : new String[]{"nickname", "phone", "address", "door"}) if (p.containsKey(k)) a.put(k, s(p, k));
            if (p.containsKey("gender")) a.put("gender", n(p.get("gender")));
            a.put("modifytime", now());
            if (n(p.get("is_default")) == 1) setDefault(uid, a);
            return ok(a);
        }
        if (path.equals("/user/address/show")) return ok(address(uid, p));
        if (path.equals("/user/address/destroy")) addresses.remove(address(uid, p));
        else if (path.equals("/user/address/set-default")) setDefault(uid, address(uid, p));
        else throw unknown(path);
        return ok(null);
    }

    private Map setting(Map u) {
        Map sc = find(seedL("schools"), "school_id", s(u, "school_id"));
        int tickets = 0;
        for (Object c : list(u.get("coupons"))) if (!Boolean.TRUE.equals(((Map) c).get("used"))) tickets++;
        return m("info", m("uid", s(u, "uid"), "avatar", u.get("avatar"), "nickname", u.get("nickname"), "cash", u.get("cash"),
                        "gender", u.get("gender"), "signature", u.get("signature"), "level", 1, "status", 1, "mrcert", 0,
                        "createtime", u.get("createtime"), "school_id", u.get("school_id"),
                        "school", sc == null ? null : m("school_name", sc.get("school_name"), "city", sc.get("city"),
                                "province", sc.get("province"), "latitude", sc.get("latitude"), "longitude", sc.get("longitude"))),
                "ticket_num", tickets, "account", m("phone", u.get("phone"), "uid", u.get("uid"), "createtime", u.get("createtime")));
    }

    private Map address(long uid, Map p) {
        for (Map a : addresses) if (n(a.get("uid")) == uid && s(p, "address_id").equals(a.get("address_id"))) return a;
        return fail(40004, "地址不存在");
    }

    private void setDefault(long uid, Map a) {
        for (Map o : addresses) if (n(o.get("uid")) == uid) o.put("is_default", 0L);
        a.put("is_default", 1L);
    }

    private void record(long uid, String title, String type, long cash) {
        wallet.add(m("uid", uid, "item_title", title, "item_type", type, "cash", String.valueOf(cash), "water_id", "w" + (seq++), "createtime", now()));
    }

    private void credit(long uid, long cash, String title) {
        Map u = users.get(uid);
        if (u == null || cash <= 0) return;
        u.put("cash", n(u.get("cash")) + cash);
        record(uid, title, "1", cash);
    }

    // ---------------------------------------------------------------- shop, orders, payment

    private Map seller(Map sl, String[] at) {
        Map r = new LinkedHashMap(sl);
        double d = km(at, s(sl, "latitude"), s(sl, "longitude"));
        r.put("distance", d < 0 ? 0.0 : d);
        r.put("distance_string", d < 0 ? "" : String.format("%.1fkm", d));
        r.put("status", 1);
        return r;
    }

    private Map newOrder(Map u, String module, long total, String title, String detail, List products) {
        Map o = m("order_no", no(), "uid", s(u, "uid"), "module", module, "total_fee", total, "createtime", now(), "status", "unpaid",
                "product_title", title, "product_detail", detail, "products", products, "seller_id", "", "order_service_type", 0L,
                "address", "", "realname", s(u, "nickname"), "phone", s(u, "phone"), "card", "");
        orders.put(s(o, "order_no"), o);
        return o;
    }

    private Object bill(String path, Map u, Map p) {
        long uid = n(u.get("uid"));
        if (path.equals("/bill/product-buy/order")) {
            Map pr = find(seedL("products"), "product_no", s(p, "product_no"));
            long num = n(p.get("product_num"));
            if (pr == null) fail(40004, "商品不存在");
            if (num < 1) fail(1, "请填写购买数量");
            String sid = s(p, "seller_id").isEmpty() ? s(pr, "seller_id") : s(p, "seller_id");
            Map o = newOrder(u, "take_out", n(pr.get("price")) * num, s(pr, "product_title"), pr.get("product_title") + " x" + num,
                    new ArrayList(Arrays.asList(m("name", pr.get("product_title"), "num", num, "price", n(pr.get("price"))))));
            o.put("seller_id", sid);
            o.put("order_service_type", n(pr.get("order_service_type")));
            Map sl = find(seedL("sellers"), "seller_id", sid), a = null;
            for (Map ad : addresses) if (n(ad.get("uid")) == uid && n(ad.get("is_default")) == 1) a = ad;
            if (n(pr.get("order_service_type")) != 17 && sl != null) o.put("address", s(sl, "address") + "（到店自取）");
            else if (a != null) inputAddress(o, a);
            return ok(m("order_no", o.get("order_no")));
        }
        if (path.equals("/service/lucky-money/give-tip")) {
            long cash = n(p.get("tip[cash]"));
            Map to = users.get(n(p.get("tip[to_user][uid]")));
            if (cash <= 0) fail(1, "请输入正确的金额");
            if (to == null || to == u) fail(40004, "不能打赏这位用户");
            String title = "打赏 " + to.get("nickname");
            Map o = newOrder(u, "lucky_money", cash, title, s(p, "tip[content]"), new ArrayList(Arrays.asList(m("name", title, "num", 1L, "price", cash))));
            o.put("to_uid", to.get("uid"));
            return ok(m("order_no", o.get("order_no"), "target_url", "inner://pay?order_no=" + o.get("order_no")),
                    m("card_data", m("item_type", "lucky_money", "order_no", o.get("order_no"), "title", "打赏", "content", s(p, "tip[content]"),
                            "cash", cash, "from_uid", String.valueOf(uid), "to_uid", s(to, "uid"), "nickname", u.get("nickname"), "avatar", u.get("avatar"))));
        }
        if (path.equals("/bill/after-sale-service/complaint")) {
            if (s(p, "content").isEmpty() || s(p, "phone").isEmpty()) fail(1, "请填写投诉内容和联系方式");
            if (!demands.containsKey(s(p, "order_no")) && !orders.containsKey(s(p, "order_no"))) fail(40004, "订单不存在");
            kept.add(m("kind", "complaint", "uid", uid, "order_no", s(p, "order_no"), "content", s(p, "content"), "phone", s(p, "phone"), "createtime", now()));
            return ok(null);
        }
        Map o = orders.get(s(p, "order_no"));
        if (o == null || !s(o, "uid").equals(String.valueOf(uid))) fail(40004, "订单不存在");
        long total = n(o.get("total_fee"));
        boolean paid = "paid".equals(o.get("status"));
        Map sl = find(seedL("sellers"), "seller_id", s(o, "seller_id")), sellerOut = sl == null ? null : seller(sl, loc(u));
        Map orderOut = m("order_no", o.get("order_no"), "total_fee", total, "createtime", o.get("createtime"), "uid", o.get("uid"),
                "phone", o.get("phone"), "address", o.get("address"), "realname", o.get("realname"), "order_service_type", o.get("order_service_type"));
        Map totalOut = m("title", "合计", "cash_txt", "￥" + yuan(total));
        if (path.equals("/bill/pay/info")) {
            long cash = n(u.get("cash")), coins = n(u.get("coins"));
            List tools = new ArrayList();
            for (Object t : seedL("pay_tools")) tools.add(new LinkedHashMap((Map) t));
            // The cashier shows the balance and coin rows only when "disabled" is true, so it carries "usable".
            return ok(m("ticket_num", usable(u, total).size(), "module", o.get("module"), "product_detail", o.get("product_detail"),
                    "order", orderOut, "seller", sellerOut, "products", o.get("products"), "pay_tools", tools,
                    "product_caption", m("title", o.get("product_title"), "cash_txt", "￥" + yuan(total), "remark", o.get("product_detail")),
                    "log_setting", m("service", o.get("module"), "pay_type", "", "kefu_uid", "1000", "auto", false), "product_total", totalOut,
                    "balance", m("title", "余额", "remark", "可用余额￥" + yuan(cash), "cash", cash, "selected", cash > 0, "disabled", cash > 0),
                    "treasure_coin", m("title", "夺宝币", "remark", "可用" + coins + "个，1个抵1元", "num", coins, "selected", false, "disabled", coins > 0),
                    "cash", total, "total_fee", total, "order_no", o.get("order_no"), "wallet", m("cash", cash),
                    "offline_pay", "user_demand".equals(o.get("module"))));
        }
        if (path.equals("/bill/pay")) return paid ? fail(40010, "订单已支付") : ok(pay(u, o, p));
        if (path.equals("/bill/pay/input-address")) {
            Map a = address(uid, p);
            inputAddress(o, a);
            return ok(m("order_no", o.get("order_no"), "address_id", a.get("address_id"), "address", a.get("address"),
                    "realname", a.get("nickname"), "phone", a.get("phone")));
        }
        if (path.equals("/bill/order/status")) return ok(m("order_no", o.get("order_no"), "redirect", paid ? "payed" : "pay"));
        if (path.equals("/bill/order/detail")) {
            return ok(m("card", o.get("card"), "module", o.get("module"), "product_detail", o.get("product_detail"), "order", orderOut,
                    "seller", sellerOut, "products", o.get("products"), "product_total", totalOut, "status", o.get("status")));
        }
        if (!paid) fail(30001, "订单尚未支付");
        if (path.equals("/bill/pay/progress")) return ok(m("order_no", o.get("order_no"), "status", "paid"));
        if (path.equals("/bill/pay/after")) return ok(m("order_no", o.get("order_no"), "product_title", o.get("product_title"), "products", o.get("products")));
        throw unknown(path);
    }

    private static void inputAddress(Map o, Map a) {
        o.put("address", a.get("address"));
        o.put("realname", a.get("nickname"));
        o.put("phone", a.get("phone"));
    }

    private List<Map> usable(Map u, long total) {
        List<Map> out = new ArrayList<Map>();
        for (Object c : list(u.get("coupons"))) if (!Boolean.TRUE.equals(((Map) c).get("used")) && n(((Map) c).get("min_fee")) <= total) out.add((Map) c);
        return out;
    }

    /** Plans the payment; settles it when coupon, coins and balance cover it, else hands the rest to a pay tool. */
    private Object pay(Map u, Map o, Map p) {
        long due = n(o.get("total_fee")), coins = 0, cash = 0;
        String tid = s(p, "ticket_ids"), payType = s(p, "pay_type");
        if (!tid.isEmpty()) {
            Map c = find(usable(u, due), "card_id", tid);
            if (c == null) fail(40012, "代金券不可用");
            due -= Math.min(n(c.get("cash")), due);
        }
        if ("1".equals(s(p, "treasure_coin_pay"))) {
            coins = Math.min(n(u.get("coins")), (due + 99) / 100);
            due = Math.max(0, due - coins * 100);
        }
        if ("1".equals(s(p, "cash_pay"))) due -= cash = Math.min(n(u.get("cash")), due);
        Map plan = m("coupon", tid, "coins", coins, "cash", cash, "pay_type", payType), tool = find(seedL("pay_tools"), "pay_type", payType);
        if (due == 0 || ("5".equals(payType) && "user_demand".equals(o.get("module")))) {
            settle(o, plan, due > 0);
            return null;
        }
        if (tool == null) fail(40011, payType.isEmpty() ? "余额不足，请选择支付方式" : "不支持的支付方式");
        o.put("pending", plan);
        return toolAnswer(o, s(tool, "pay_name"), due);
    }

    /** What the pay tool's SDK is handed; its stand-in answers unpaid, so the order waits (see markPaid). */
    private Map toolAnswer(Map o, String payName, long due) {
        String payId = "pay" + (seq++);
        o.put("pay_id", payId);
        if (payName.equals("wxpay")) return m("appId", "YOUR_WX_APP_ID", "partnerid", "1000000001", "prepay_id", payId, "nonceStr", hex(),
                "timeStamp", String.valueOf(now()), "package", "Sign=WXPay", "paySign", hex(), "order_no", o.get("order_no"));
        if (payName.equals("alipay")) return m("ali_request_param", "out_trade_no=" + payId + "&subject=" + o.get("product_title")
                + "&total_fee=" + yuan(due), "order_no", o.get("order_no"));
        return m("transid", payId, "code", 1, "order_no", o.get("order_no"));
    }

    private void settle(Map o, Map plan, boolean rest) {
        Map u = users.containsKey(n(o.get("uid"))) ? users.get(n(o.get("uid"))) : m("uid", 0L);   // a treasure order may have no user
        long coupon = 0, coins = Math.min(n(plan.get("coins")), n(u.get("coins"))), cash = Math.min(n(plan.get("cash")), n(u.get("cash")));
        Map c = find(list(u.get("coupons")), "card_id", s(plan, "coupon"));
        if (c != null && !Boolean.TRUE.equals(c.get("used"))) {
            c.put("used", true);
            coupon = n(c.get("cash"));
            o.put("card", c.get("name"));
        }
        u.put("coins", n(u.get("coins")) - coins);
        u.put("cash", n(u.get("cash")) - cash);
        if (cash > 0) record(n(u.get("uid")), "支付-" + o.get("product_title"), "2", cash);
        Map tool = find(seedL("pay_tools"), "pay_type", s(plan, "pay_type"));
        String name = tool != null ? s(tool, "name") : "线下支付";
        o.put("pay_type_desc", !rest ? "余额支付" : cash > 0 ? "余额+" + name : name);
        boolean offline = "5".equals(s(plan, "pay_type"));   // 面谈: the rest is paid face to face, not through the app
        o.put("paid", offline ? cash : Math.max(0, n(o.get("total_fee")) - coupon));
        o.put("offline", offline);
        o.put("status", "paid");
        o.put("paytime", now());
        o.remove("pending");
        Map d = demands.get(s(o, "demand_order_no"));
        if (d != null && n(d.get("status")) == 200) d.put("status", 300L);
        if ("lucky_money".equals(o.get("module"))) credit(n(o.get("to_uid")), n(o.get("total_fee")), "收到打赏-" + u.get("nickname"));
    }

    // ---------------------------------------------------------------- demands

    private Object demand(String path, Map u, Map p) {
        String me = s(u, "uid");
        if (path.equals("/demand/order/publish")) {
            String msg = s(p, "message");
            long tip = n(p.get("tip_fee")), pre = n(p.get("prepaid_fee"));
            if (msg.length() < 5) fail(1, "需求不少于5个字");
            if (tip < 0 || pre < 0) fail(1, "金额不正确");
            List pics = new ArrayList();
            for (String pic : s(p, "pics").split(",")) if (!pic.trim().isEmpty()) pics.add(pic.trim());
            List items = new ArrayList(Arrays.asList(m("name", "悬赏任务赏金", "num", 1L, "price", tip)));
            if (pre > 0) items.add(m("name", "预付费用", "num", 1L, "price", pre));
            Map o = newOrder(u, "user_demand", tip + pre, "悬赏任务", msg, items);
            Map d = m("demand_order_no", "D" + o.get("order_no"), "uid", me, "demand_message", msg, "tip_fee", tip, "prepaid_fee", pre,
                    "pics", pics, "expire_time", n(p.get("expire_time")), "latitude", coord(p, "latitude"), "longitude", coord(p, "longitude"),
                    "address", s(p, "address"), "createtime", now(), "status", 200L, "supplier_uid", "", "start_time", "",
                    "complete_time", "", "finish_time", "", "order_no", o.get("order_no"), "key", String.format("%010d", seq++));
            o.put("demand_order_no", d.get("demand_order_no"));
            demands.put(s(d, "demand_order_no"), d);
            return ok(m("demand", m("demand_order_no", d.get("demand_order_no"), "uid", me, "createtime", d.get("createtime"), "status",
                    d.get("status"), "tip_fee", tip, "prepaid_fee", pre, "order_no", o.get("order_no")),
                    "target_url", "inner://pay?order_no=" + o.get("order_no")));
        }
        if (path.matches("/demand/order/(square|accepted|published)")) {
            List<Map> all = new ArrayList<Map>();
            for (Map d : demands.values()) {
                boolean mine = me.equals(d.get("uid"));
                if (path.endsWith("square") ? n(d.get("status")) != 200 || mine : path.endsWith("accepted") ? me.equals(d.get("supplier_uid")) : mine)
                    all.add(0, d);
            }
            return ok(page(all, p, u));
        }
        if (path.equals("/demand/rating/optional-tags")) {
            Map tags = (Map) seed.get("tags");
            return ok(m("demander", tags.get("demander"), "supplier", tags.get("supplier")), m("tips", seed.get("tips")));
        }
        String no = s(p, p.containsKey("demand_order_no") ? "demand_order_no" : "order_no");
        Map d = demands.get(no);
        if (d == null) fail(40004, "订单不存在");
        long st = n(d.get("status"));
        boolean publisher = me.equals(d.get("uid")), taker = me.equals(d.get("supplier_uid"));
        if (path.equals("/demand/order/info")) return ok(info(d, u));
        if (path.equals("/demand/share")) {
            String text = s(d, "demand_message"), fee = "赏金￥" + yuan(n(d.get("tip_fee")));
            return ok(m("title", "帮帮我：" + (text.length() > 20 ? text.substring(0, 20) + "…" : text), "brief", fee + "，" + text,
                    "url", base + "/share/demand?demand_order_no=" + no, "icon", users.get(n(d.get("uid"))).get("avatar"),
                    "timelineContent", fee + " 求帮忙：" + text));
        }
        if (path.equals("/demand/order/grab-order")) {
            if (publisher) fail(40001, "不能接自己发布的任务");
            if (st != 300) fail(40002, st == 200 ? "任务尚未支付" : "任务已被接或已关闭");
            move(d, 400, "supplier_uid", me, "start_time", now());
            return ok(m("item_type", "demand_grab", "demand_order_no", no, "title", u.get("nickname") + " 接了你的悬赏任务",
                    "content", d.get("demand_message"), "tip_fee", d.get("tip_fee"), "from_uid", me, "nickname", u.get("nickname"),
                    "avatar", u.get("avatar"), "target_url", "inner://demandOrder?demand_order_no=" + no));
        }
        if (path.equals("/demand/order/confirm-complete")) {
            if (!taker || st != 400) fail(40003, "当前状态不能确认完成");
            move(d, 401, "complete_time", now());
        } else if (path.equals("/demand/order/finish")) {
            if (!publisher || (st != 400 && st != 401)) fail(40003, "当前状态不能完成");
            move(d, 500, "finish_time", now());
            Map o = orders.get(s(d, "order_no"));
            credit(n(d.get("supplier_uid")), Boolean.TRUE.equals(o.get("offline")) ? n(o.get("paid")) : n(d.get("tip_fee")) + n(d.get("prepaid_fee")), "悬赏收入-" + no);
        } else if (path.equals("/demand/order/cancel")) {
            if (!taker || st != 400) fail(40003, "当前状态不能取消服务");
            move(d, 300, "supplier_uid", "", "start_time", "");
        } else if (path.equals("/demand/order/close")) {
            if (!publisher || (st != 200 && st != 300 && st != 400)) fail(40003, "当前状态不能关闭");
            Map o = orders.get(s(d, "order_no"));
            if ("paid".equals(o.get("status"))) credit(n(u.get("uid")), n(o.get("paid")), "悬赏退款-" + no);
            move(d, 404, "finish_time", now());
        } else if (path.equals("/demand/rating/store")) {
            if ((!publisher && !taker) || st != 500) fail(40003, "任务完成后，发布者和接单者才能评价");
            if (rating(no, me) != null) fail(40005, "已经评价过了");
            if (!s(p, "score").matches("[15]")) fail(1, "请选择一个评价");
            List tags = new ArrayList(), ids = Arrays.asList(s(p, "tag_ids").split(","));
            for (Object t : list(((Map) seed.get("tags")).get(publisher ? "supplier" : "demander")))
                if (ids.contains(s((Map) t, "tag_id"))) tags.add(t);
            ratings.add(m("order_no", no, "rater", me, "rated", publisher ? d.get("supplier_uid") : d.get("uid"), "score", n(p.get("score")),
                    "tags", tags, "createtime", now()));
        } else if (path.equals("/demand/rating/show")) {
            Map r = rating(no, s(p, "rating_uid").isEmpty() ? me : s(p, "rating_uid"));
            if (r == null) fail(40006, "暂无评价");
            return ok(m("score", r.get("score"), "tags", r.get("tags")));
        } else {
            throw unknown(path);
        }
        return ok(null);
    }

    private static void move(Map d, long status, Object... kv) {
        d.put("status", status);
        d.putAll(m(kv));
    }

    private Map rating(String no, String rater) {
        for (Map r : ratings) if (no.equals(r.get("order_no")) && rater.equals(r.get("rater"))) return r;
        return null;
    }

    /** The demand's party with the tags others gave them in ratings, newest first, each once. */
    private Map party(Map who) {
        List tags = new ArrayList();
        for (int k = ratings.size() - 1; k >= 0; k--)
            if (s(who, "uid").equals(ratings.get(k).get("rated")))
                for (Object t : list(ratings.get(k).get("tags"))) if (!tags.contains(t)) tags.add(t);
        return m("uid", s(who, "uid"), "avatar", who.get("avatar"), "nickname", who.get("nickname"), "tags", tags);
    }

    private Map info(Map d, Map viewer) {
        Map pub = users.get(n(d.get("uid"))), sup = s(d, "supplier_uid").isEmpty() ? null : users.get(n(d.get("supplier_uid")));
        Map o = orders.get(s(d, "order_no")), other = s(viewer, "uid").equals(d.get("uid")) ? sup : pub, demand = row(d, viewer);
        long st = n(d.get("status")), exp = n(d.get("expire_time")), stage = st == 400 ? 1 : st == 401 ? 2 : st == 500 ? 3 : 0;
        demand.put("complete_time", d.get("complete_time"));
        demand.put("is_rated", rating(s(d, "demand_order_no"), s(viewer, "uid")) == null ? 0 : 1);
        demand.put("call_phone", other == null ? "" : other.get("phone"));
        demand.put("pay_type_desc", "paid".equals(o.get("status")) ? o.get("pay_type_desc") : "未支付");
        demand.put("expire_time_desc", exp == 0 ? "不限" : new SimpleDateFormat("MM月dd日 HH:mm").format(new Date(exp * 1000)) + "前");
        List process = new ArrayList(), rating = new ArrayList();
        String[] names = {"助理来了", "等待确认", "搞定啦"};
        for (int k = 0; k < 3; k++) process.add(m("icon", base + "/img/process" + k + ".png", "name", names[k], "enable", k < stage ? 1 : 0));
        for (Map r : ratings) if (r.get("order_no").equals(d.get("demand_order_no")))
            rating.add(m("description", users.get(n(r.get("rater"))).get("nickname") + "：" + (n(r.get("score")) > 2 ? "给力" : "差评"), "tags", r.get("tags")));
        return m("demand", demand, "demander", party(pub), "supplier", sup == null ? null : party(sup), "process", process, "rating", rating);
    }

    private Map row(Map d, Map viewer) {
        Map pub = users.get(n(d.get("uid")));
        double km = km(loc(viewer), s(d, "latitude"), s(d, "longitude"));
        return m("demand_order_no", d.get("demand_order_no"), "uid", d.get("uid"), "createtime", d.get("createtime"), "tip_fee", d.get("tip_fee"),
                "tip_fee_desc", "赏金￥" + yuan(n(d.get("tip_fee"))), "status", d.get("status"), "demand_message", d.get("demand_message"),
                "type", 1, "supplier_role", 0, "address", d.get("address"), "expire_time", d.get("expire_time"), "start_time", d.get("start_time"),
                "finish_time", d.get("finish_time"), "supplier_uid", d.get("supplier_uid"), "service_scope", "", "latitude", d.get("latitude"),
                "longitude", d.get("longitude"), "distance", km < 0 ? "" : String.format("%.2f", km),
                "distance_desc", km >= 0 ? String.format("%.1fkm", km) : s(d, "address").isEmpty() ? "距离未知" : s(d, "address"),
                "nickname", pub.get("nickname"), "avatar", pub.get("avatar"), "keyword", "", "std_keyword", "",
                "prepaid_fee", d.get("prepaid_fee"), "pics", d.get("pics"));
    }

    /**
     * Newest first; the cursors are zero-padded keys, so the app's string compare orders them. No paging
     * keys: the newest page; next + direction 1: older than next; prev + direction 2: newer than prev.
     * A cursor page with nothing in it answers no data ("没有更多了").
     */
    private Map page(List<Map> all, Map p, Map viewer) {
        String next = s(p, "next"), prev = s(p, "prev"), dir = s(p, "direction");
        long count = p.containsKey("count") ? Math.max(1, n(p.get("count"))) : 20;
        boolean older = "1".equals(dir) && !next.isEmpty(), newer = "2".equals(dir) && !prev.isEmpty();
        List rows = new ArrayList();
        String first = "", last = "";
        for (Map d : all) {
            String key = s(d, "key");
            if (rows.size() < count && (older ? key.compareTo(next) < 0 : !newer || key.compareTo(prev) > 0)) {
                rows.add(row(d, viewer));
                if (first.isEmpty()) first = key;
                last = key;
            }
        }
        return (older || newer) && rows.isEmpty() ? null : m("prev", first, "next", last, "list", rows);
    }

    // ---------------------------------------------------------------- the treasure mall SDK's paths

    private Object treasure(String path, Map p) {
        if (path.equals("/api/o-auth2/user/access-token")) {
            if (s(p, "app_id").isEmpty() || s(p, "app_uid").isEmpty() || s(p, "password").isEmpty()) fail(400, "缺少授权参数");
            String t = "ot" + hex();
            treasureTokens.put(t, now() + 7200);
            return m("code", 0, "access_token", t, "expires_in", 7200, "app_uid", s(p, "app_uid"));
        }
        Long exp = treasureTokens.get(s(p, "access_token"));
        if (exp == null || exp < now()) throw new Fail(401, "access_token无效", 401);
        if (path.equals("/api/s-s-o/web")) {
            String target = s(p, "target").isEmpty() ? "http://home.example/treasure/home" : s(p, "target");
            return ok(m("auth_url", target + (target.contains("?") ? "&" : "?") + "sso_ticket=" + hex()));
        }
        if (s(p, "order_no").isEmpty()) fail(40004, "订单不存在");
        Map o = orders.get(s(p, "order_no"));
        if (path.equals("/api/bill/pay/on")) {
            if (o == null) {
                long total = n(p.get("total_fee")) > 0 ? n(p.get("total_fee")) : n(p.get("cash")) > 0 ? n(p.get("cash")) : 100;
                orders.put(s(p, "order_no"), o = m("order_no", s(p, "order_no"), "uid", s(p, "app_uid"), "module", "treasure", "total_fee", total,
                        "createtime", now(), "status", "unpaid", "product_title", "一元夺宝", "products", new ArrayList()));
            }
            if ("paid".equals(o.get("status"))) fail(40010, "订单已支付");
            Map tool = find(seedL("pay_tools"), "pay_type", s(p, "pay_type"));
            o.put("pending", m("pay_type", s(p, "pay_type")));
            return ok(toolAnswer(o, tool == null ? "iapppay" : s(tool, "pay_name"), n(o.get("total_fee"))));
        }
        if (path.equals("/api/bill/pay/progress")) {
            if (o == null) fail(40004, "订单不存在");
            return "paid".equals(o.get("status")) ? ok(m("order_no", o.get("order_no"), "status", "paid")) : fail(30001, "订单尚未支付");
        }
        throw unknown(path);
    }
}
