/*
 * Stand-in for the app's backend, which can't be had: a small working server on loopback
 * (JDK com.sun.net.httpserver, free port) with its state in memory. It answers every command the
 * app sends: the signed API ("/biz/...", "/resource/..."; bodies AES-encrypted as ApiClient
 * encrypts them, replies {code:"0", msg, data}), the TTS service ("/tts/api/"; replies
 * {code:"200", message, data}), the legacy command gateway ("/gateway"; flat replies with
 * status/descinfo), the Aliyun Green text scan ("/green/text/scan") and the files it serves
 * ("/files/..."). Speech is made by Debian's espeak-ng and ffmpeg. Orders are created unpaid and
 * nothing here ever completes one.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BackendServer {
    private final HttpServer server;
    private final File files;
    private final Random random = new Random();
    private final AtomicInteger ids = new AtomicInteger(1000);

    // state
    public final Map<String, JsonObject> users = new LinkedHashMap<>();
    public final Map<String, String> smsCodes = new LinkedHashMap<>();
    public final Map<String, JsonObject> orders = new LinkedHashMap<>();
    public final Map<String, List<JsonObject>> rightRecords = new LinkedHashMap<>();
    public final Map<String, Integer> giftCards = new LinkedHashMap<>();
    public final List<JsonObject> feedback = new ArrayList<>();
    public final List<JsonObject> subscriptions = new ArrayList<>();
    public final Map<String, JsonObject> works = new LinkedHashMap<>();
    public final Map<String, String> accounts = new LinkedHashMap<>();
    private final Map<String, String> dailySeen = new LinkedHashMap<>();
    public final List<String> sensitiveWords = new ArrayList<>(Arrays.asList("赌博", "毒品", "诈骗"));
    private final Map<String, List<String>> splitTasks = new LinkedHashMap<>();
    public String minVersion = "1.0"; // the oldest app version still served (1048)

    public BackendServer() throws IOException {
        files = Files.createTempDirectory("backend").toFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        JsonObject sub = new JsonObject();
        sub.addProperty("id", "1");
        sub.addProperty("title", "连续包月会员");
        sub.addProperty("fee", "18.00");
        sub.addProperty("status", "1");
        sub.addProperty("time", now());
        sub.addProperty("deducttime", now());
        subscriptions.add(sub);
    }

    public BackendServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    // ---------------------------------------------------------------- transport

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        byte[] reply;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            if (path.startsWith("/files/")) {
                File f = new File(files, path.substring(7));
                if (!f.isFile()) {
                    status = 404;
                    reply = new byte[0];
                } else {
                    reply = Files.readAllBytes(f.toPath());
                    type = f.getName().endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg";
                }
            } else if (path.startsWith("/page/")) {
                type = "text/html; charset=utf-8";
                reply = ("<html><body><h1>" + path.substring(6) + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
            } else {
                String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                reply = route(path, ex.getRequestURI().getRawQuery(), body).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> query(String text) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    // the same key and IV as the app's encryptData
    static String decrypt(String body, String code, String appId, String timestamp) throws Exception {
        String key = (code + appId + timestamp + "00000000000000000000000000000000").substring(0, 32);
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((timestamp + code + appId).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) hex.append(String.format("%02x", b));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(hex.substring(0, 16).getBytes(StandardCharsets.UTF_8)));
        return new String(cipher.doFinal(Base64.getDecoder().decode(body.trim())), StandardCharsets.UTF_8);
    }

    private JsonObject route(String path, String rawQuery, String body) throws Exception {
        if (path.startsWith("/green/")) return greenScan(JsonParser.parseString(body).getAsJsonObject());
        if (path.startsWith("/gateway")) {
            String cmd = query(rawQuery).get("cmd");
            JsonObject param = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            return gateway(cmd, param);
        }
        // the signed forms end in "c=<code>&v=<version>&a=<app id>&t=<timestamp>"
        String last = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> q = query(last.contains("c=") ? last : rawQuery);
        String code = q.get("c");
        if (code == null) return fail("404", "未知接口");
        String text = body.trim().startsWith("{") ? body : decrypt(body, code, q.get("a"), q.get("t"));
        JsonObject root = JsonParser.parseString(text).getAsJsonObject();
        JsonObject base = root.has("base") ? root.getAsJsonObject("base") : new JsonObject();
        JsonObject param = root.has("param") && root.get("param").isJsonObject() ? root.getAsJsonObject("param") : new JsonObject();
        if (path.startsWith("/tts/")) return tts(code, base, param);
        return api(code, base, param);
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject r = new JsonObject();
        r.addProperty("code", "0");
        r.addProperty("msg", "成功");
        if (data != null) r.add("data", data);
        return r;
    }

    private static JsonObject fail(String code, String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("msg", msg);
        return r;
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    // ---------------------------------------------------------------- accounts and rights

    // the account whose session the request carries: an ended session (sid) no longer answers
    private JsonObject user(JsonObject base) {
        JsonObject u = users.get(str(base, "userid"));
        return u != null && str(u, "sid").equals(str(base, "sid")) ? u : null;
    }

    private JsonObject newUser() {
        String id = String.valueOf(ids.incrementAndGet());
        JsonObject u = new JsonObject();
        u.addProperty("userid", id);
        u.addProperty("sid", Long.toHexString(random.nextLong()));
        u.addProperty("usercode", id); // the invite code others type, sent back as bindUserid
        u.addProperty("name", "用户" + id);
        u.addProperty("sex", "0");
        u.addProperty("photo", "");
        u.addProperty("telephone", "");
        u.addProperty("weixin", "");
        u.addProperty("qq", "");
        u.addProperty("email", "");
        u.addProperty("uuid", id);
        u.addProperty("vipstatus", "-1");
        u.addProperty("vipendtime", "");
        u.addProperty("points", 2000);
        u.addProperty("free", 300);
        u.addProperty("coins", 0);
        users.put(id, u);
        rightRecords.put(id, new ArrayList<>());
        return u;
    }

    // adds (positive) or spends (negative) points, refusing to go below zero
    public boolean changePoints(String userId, int quantity, String desc) {
        JsonObject u = users.get(userId);
        if (u == null || u.get("points").getAsInt() + quantity < 0) return false;
        u.addProperty("points", u.get("points").getAsInt() + quantity);
        JsonObject rec = new JsonObject();
        rec.addProperty("quantity", String.valueOf(Math.abs(quantity)));
        rec.addProperty("sellGroup", "3");
        rec.addProperty("desc", desc);
        rec.addProperty("timeformat", now());
        rec.addProperty("flag", quantity >= 0 ? "add" : "expend");
        rightRecords.get(userId).add(0, rec);
        return true;
    }

    private JsonObject rights(JsonObject u) {
        JsonObject data = new JsonObject();
        data.addProperty("vipstatus", str(u, "vipstatus"));
        data.addProperty("vipendtime", str(u, "vipendtime"));
        JsonArray details = new JsonArray();
        JsonObject d = new JsonObject();
        d.addProperty("sellgroup", "3");
        d.addProperty("remainingfree", u.get("free").getAsString());
        d.addProperty("remainingquantity", u.get("points").getAsString());
        d.addProperty("oil", "0"); // points packs bought: none, as no order is ever paid here
        details.add(d);
        data.add("numberdetail", details);
        return data;
    }

    private JsonObject login(JsonObject base, JsonObject param, boolean bind) {
        String phone = str(param, "telephone").isEmpty() ? str(param, "unionid") : str(param, "telephone");
        JsonObject u = null;
        for (JsonObject each : users.values()) {
            if (!phone.isEmpty() && (phone.equals(str(each, "telephone")) || phone.equals(str(each, "unionid")))) u = each;
        }
        boolean first = u == null;
        if (u == null) u = bind && users.containsKey(str(param, "guestid")) ? users.get(str(param, "guestid")) : newUser();
        u.addProperty("authtype", str(param, "authtype"));
        u.addProperty("unionid", phone);
        if ("phone".equals(str(param, "authtype")) || phone.matches("\\d{11}")) u.addProperty("telephone", phone);
        if (!str(param, "name").isEmpty()) u.addProperty("name", str(param, "name"));
        if (!str(param, "photo").isEmpty()) u.addProperty("photo", str(param, "photo"));
        JsonObject data = u.deepCopy();
        data.addProperty("isfirstlogin", first ? "1" : "0");
        return ok(data);
    }

    private JsonObject api(String code, JsonObject base, JsonObject param) throws Exception {
        JsonObject u = user(base);
        switch (code) {
            case "10008": { // VisitorLogin
                JsonObject g = newUser();
                JsonObject data = g.deepCopy();
                data.addProperty("guestid", str(g, "userid"));
                return ok(data);
            }
            case "10001": { // SendAuthCode
                String phone = str(param, "phone");
                if (!phone.matches("1\\d{10}")) return fail("10010", "手机号码格式不正确");
                String sms = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(phone, sms);
                JsonObject data = new JsonObject();
                data.addProperty("authcode", sms);
                return ok(data);
            }
            case "10002":
                return login(base, param, false);
            case "10009":
                return login(base, param, true);
            case "10004":
                return u == null ? fail("10002", "请先登录") : ok(u.deepCopy());
            case "10007": { // AliGetPhoneNum
                return fail("10011", "一键登录不可用");
            }
            case "10003": { // UserUpdate
                if (u == null) return fail("10002", "请先登录");
                for (String k : new String[]{"name", "telephone", "weixin"}) {
                    if (param.has(k)) u.addProperty(k, str(param, k));
                }
                return ok(new JsonObject());
            }
            case "10010": { // UserLogout: the session ends, a later login gets a new one
                if (u != null) u.addProperty("sid", Long.toHexString(random.nextLong()));
                return ok(new JsonObject());
            }
            case "10005": { // UserUnregister
                if (u == null) return fail("10002", "请先登录");
                users.remove(str(u, "userid"));
                return ok(new JsonObject());
            }
            case "10505": {
                JsonObject data = new JsonObject();
                data.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                return ok(data);
            }
            case "10301":
                return ok(grayControl());
            case "10006":
                return u == null ? fail("10002", "请先登录") : ok(rights(u));
            case "10083": { // ExpendUserRights
                if (u == null) return fail("10002", "请先登录");
                int quantity = param.has("quantity") ? param.get("quantity").getAsInt() : 0;
                return changePoints(str(u, "userid"), -quantity, str(param, "desc"))
                        ? ok(rights(u)) : fail("100051", "积分不足");
            }
            case "10093": { // UserRightRecord
                if (u == null) return fail("10002", "请先登录");
                String flag = str(param, "flag");
                int page = Math.max(1, param.has("pageNum") ? param.get("pageNum").getAsInt() : 1);
                int size = param.has("pageSize") ? param.get("pageSize").getAsInt() : 20;
                List<JsonObject> all = new ArrayList<>();
                for (JsonObject r : rightRecords.get(str(u, "userid"))) {
                    if (flag.isEmpty() || flag.equals(str(r, "flag"))) all.add(r);
                }
                JsonArray records = new JsonArray();
                for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) records.add(all.get(i));
                JsonObject data = new JsonObject();
                data.addProperty("total", all.size());
                data.add("records", records);
                return ok(data);
            }
            case "10201":
                return ok(products(str(param, "producttype")));
            case "10202": {
                JsonObject data = new JsonObject();
                data.add("coupo", coupons());
                return ok(data);
            }
            case "10401":
            case "10402":
            case "10404":
                return order(u, param);
            case "10425": {
                JsonArray list = new JsonArray();
                for (JsonObject o : orders.values()) {
                    if (u != null && str(u, "userid").equals(str(o, "userid"))) list.add(o);
                }
                return ok(list);
            }
            case "10407": {
                JsonArray list = new JsonArray();
                for (JsonObject s : subscriptions) list.add(s);
                return ok(list);
            }
            case "10408": {
                JsonArray idsToCancel = param.has("ids") ? param.getAsJsonArray("ids") : new JsonArray();
                subscriptions.removeIf(s -> idsToCancel.contains(s.get("id")));
                return ok(new JsonObject());
            }
            case "10403": { // GetBills
                JsonArray bills = new JsonArray();
                for (JsonObject o : orders.values()) {
                    if (u == null || !str(u, "userid").equals(str(o, "userid")) || !"2".equals(str(o, "status"))) continue;
                    JsonObject b = new JsonObject();
                    b.addProperty("userid", str(o, "userid"));
                    b.addProperty("ordertime", str(o, "ordertime"));
                    b.addProperty("fee", str(o, "fee"));
                    b.addProperty("outtradeno", str(o, "outtradeno"));
                    b.addProperty("desc", str(o, "title"));
                    b.addProperty("billtype", "3"); // a bill paid in yuan, which BillsActivity offers an invoice for
                    bills.add(b);
                }
                JsonObject data = new JsonObject();
                data.add("bill", bills);
                return ok(data);
            }
            case "10501": { // SendAdvice
                if (str(param, "content").trim().isEmpty()) return fail("10012", "内容不能为空");
                feedback.add(param);
                return ok(new JsonObject());
            }
            case "10015": { // GetInviteInfo
                if (u == null) return fail("10002", "请先登录");
                JsonObject data = new JsonObject();
                data.addProperty("url", baseUrl() + "/page/invite?code=" + str(u, "usercode"));
                data.addProperty("invitecode", str(u, "usercode"));
                data.addProperty("commission", "0.00");
                return ok(data);
            }
            case "11232": { // GetInviterList: who invited this user
                JsonArray invitor = new JsonArray();
                JsonObject by = u == null ? null : users.get(str(u, "inviter"));
                if (by != null) {
                    JsonObject i = new JsonObject();
                    i.addProperty("userid", str(by, "userid"));
                    i.addProperty("name", str(by, "name"));
                    i.addProperty("time", str(u, "invitetime"));
                    invitor.add(i);
                }
                JsonObject data = new JsonObject();
                data.add("invitor", invitor);
                return ok(data);
            }
            case "11233": // GetInviteRecord
            case "11254": { // GetAwardRecord
                JsonObject data = new JsonObject();
                JsonArray history = new JsonArray();
                for (JsonObject each : users.values()) {
                    if (u != null && str(u, "userid").equals(str(each, "inviter"))) {
                        JsonObject h = new JsonObject();
                        h.addProperty("lvl", "一级代理");
                        h.addProperty("userid", str(each, "userid"));
                        h.addProperty("name", str(each, "name"));
                        h.addProperty("time", now());
                        history.add(h);
                    }
                }
                data.add("history", history);
                data.add("items", history);
                return ok(data);
            }
            case "11235": { // BindUser
                if (u == null) return fail("10002", "请先登录");
                String inviter = str(param, "bindUserid");
                if (!users.containsKey(inviter) || inviter.equals(str(u, "userid"))) return fail("10013", "邀请码无效");
                u.addProperty("inviter", inviter);
                u.addProperty("invitetime", now());
                return ok(new JsonObject());
            }
            case "11236": // WithdrawCash
                return fail("10014", "可提现余额不足");
            case "11256": { // ActivateGiftCard
                Integer value = giftCards.remove(str(param, "cardno"));
                if (value == null || u == null) return fail("10015", "礼品卡无效");
                changePoints(str(u, "userid"), value, "礼品卡");
                JsonObject data = new JsonObject();
                data.addProperty("value", value);
                return ok(data);
            }
            case "11314": // UseStatistic, refused with 100027 for a version below the minimum
                return older(str(base, "version"), minVersion) ? fail("100027", "当前版本已停用") : ok(new JsonObject());
            case "11312":
            case "11313":
            case "11277":
            case "11278":
            case "11253":
                return ok(samples(code));
            case "12001":
                return ok(categories());
            case "12004":
                return ok(anchors(str(param, "category")));
            case "12010":
                return ok(new JsonArray());
            default:
                return fail("404", "未知命令 " + code);
        }
    }

    // dotted versions compared part by part as numbers: "1.9" is older than "1.10"
    private static boolean older(String version, String minimum) {
        String[] a = version.split("\\."), b = minimum.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length && a[i].matches("\\d+") ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length && b[i].matches("\\d+") ? Integer.parseInt(b[i]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    private JsonObject grayControl() {
        JsonObject data = new JsonObject();
        data.addProperty("idleDelay", 600);
        data.addProperty("vipTextLimit", 20000);
        data.addProperty("textLimit", 3000);
        data.addProperty("wxPayShown", 1);
        data.addProperty("sensitiveWords", String.join("|", sensitiveWords));
        data.addProperty("labelWords", "abuse|porn|terrorism");
        data.addProperty("checkMask", 1);
        data.addProperty("anchorVersion", 1);
        data.addProperty("sampleVersion", 1);
        data.addProperty("chargeVersion", 1);
        data.addProperty("musicVersion", 1);
        return data;
    }

    private JsonArray products(String type) {
        String[][] rows = {
                {"101001", "101", "月度会员", "18.00", "30.00", "30"},
                {"101002", "101", "年度会员", "98.00", "198.00", "365"},
                {"103001", "103", "1000积分", "10.00", "10.00", "1000"},
                {"105001", "105", "10万字符包", "9.90", "19.90", "100000"},
        };
        JsonArray list = new JsonArray();
        for (String[] r : rows) {
            if (!type.isEmpty() && !type.equals(r[1])) continue;
            JsonObject p = new JsonObject();
            p.addProperty("productid", r[0]);
            p.addProperty("productpriceid", r[0] + "01");
            p.addProperty("producttype", r[1]);
            p.addProperty("isview", "1");
            p.addProperty("title", r[2]);
            p.addProperty("productname", "101".equals(r[1]) ? r[2] + "（viplife）" : r[2]);
            p.addProperty("appnote", r[2]);
            p.addProperty("quantity", r[5]);
            p.addProperty("realprice", r[3]);
            p.addProperty("orginalprice", r[4]);
            p.addProperty("issubscribe", "0");
            p.addProperty("textsize", r[5]);
            list.add(p);
        }
        return list;
    }

    private JsonArray coupons() {
        JsonArray list = new JsonArray();
        JsonObject c = new JsonObject();
        c.addProperty("coupoid", "C1");
        c.addProperty("desc", "会员立减10元");
        c.addProperty("price", "10");
        c.addProperty("endtime", String.valueOf(System.currentTimeMillis() + 86400000L));
        JsonArray pids = new JsonArray();
        pids.add("101001");
        c.add("productid", pids);
        list.add(c);
        return list;
    }

    private JsonObject order(JsonObject u, JsonObject param) {
        if (u == null) return fail("10002", "请先登录");
        JsonObject product = null;
        for (JsonElement p : products("")) {
            if (str(p.getAsJsonObject(), "productid").equals(str(param, "productid"))) product = p.getAsJsonObject();
        }
        if (product == null) return fail("10016", "商品不存在");
        // the coupon the app sends, where it applies to the product, comes off the price
        BigDecimal fee = new BigDecimal(str(product, "realprice"));
        for (JsonElement c : coupons()) {
            JsonObject coupon = c.getAsJsonObject();
            if (str(coupon, "coupoid").equals(str(param, "coupoid")) && coupon.getAsJsonArray("productid").contains(product.get("productid"))) {
                fee = fee.subtract(new BigDecimal(str(coupon, "price"))).max(BigDecimal.ZERO);
            }
        }
        String no = "T" + System.currentTimeMillis() + ids.incrementAndGet();
        JsonObject o = new JsonObject();
        o.addProperty("outtradeno", no);
        o.addProperty("userid", str(u, "userid"));
        o.addProperty("productid", str(product, "productid"));
        o.addProperty("title", str(product, "title"));
        o.addProperty("fee", fee.setScale(2).toPlainString());
        o.addProperty("paycode", str(param, "paycode"));
        o.addProperty("ordertime", now());
        o.addProperty("status", "0");
        orders.put(no, o);
        JsonObject data = new JsonObject();
        data.addProperty("outtradeno", no);
        data.addProperty("mchId", "1900000000");
        data.addProperty("nonceStr", Long.toHexString(random.nextLong()));
        data.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        data.addProperty("sign", Long.toHexString(random.nextLong()));
        data.addProperty("payAppId", "YOUR_APP_ID");
        JsonObject paydata = new JsonObject();
        paydata.addProperty("prepayId", "wx" + no);
        paydata.addProperty("body", "out_trade_no=" + no + "&total_amount=" + fee.setScale(2).toPlainString());
        data.add("paydata", paydata);
        return ok(data);
    }

    // ---------------------------------------------------------------- catalogues

    private String file(String name, String text) throws Exception {
        File f = new File(files, name);
        if (!f.isFile()) speak(text, f, new JsonObject());
        return baseUrl() + "/files/" + name;
    }

    private JsonObject samples(String code) throws Exception {
        JsonArray items = new JsonArray();
        String[] types = {"1", "2"};
        String[] names = {"促销", "节日"};
        for (int i = 0; i < types.length; i++) {
            JsonObject it = new JsonObject();
            switch (code) {
                case "11313":
                case "11278":
                    it.addProperty("typeId", types[i]);
                    it.addProperty("name", names[i]);
                    break;
                case "11312":
                    it.addProperty("id", String.valueOf(10 + i)); // numeric: the app parses sample ids as int
                    it.addProperty("title", names[i] + "录音");
                    it.addProperty("mp3url", file("record" + i + ".mp3", names[i] + "录音"));
                    it.addProperty("fee", "0");
                    it.addProperty("size", String.valueOf(new File(files, "record" + i + ".mp3").length()));
                    it.addProperty("typeId", types[i]);
                    break;
                case "11277":
                    it.addProperty("title", names[i] + "文案");
                    it.addProperty("text", "欢迎光临，" + names[i] + "活动正在进行。");
                    it.addProperty("bgname", "免费音乐");
                    it.addProperty("typeId", types[i]);
                    break;
                default: { // 11253 online music
                    it.addProperty("typeid", types[i]);
                    it.addProperty("typename", i == 0 ? "免费音乐" : names[i]);
                    JsonArray music = new JsonArray();
                    JsonObject m = new JsonObject();
                    m.addProperty("id", "m" + i);
                    m.addProperty("name", names[i] + "音乐");
                    m.addProperty("url", tone("music" + i + ".mp3", 440 + 110 * i));
                    m.addProperty("score", "0");
                    // in MB, as the list shows it ("已解锁0.01M")
                    m.addProperty("size", String.format(Locale.ROOT, "%.2f", new File(files, "music" + i + ".mp3").length() / 1048576.0));
                    music.add(m);
                    it.add("item", music);
                }
            }
            items.add(it);
        }
        JsonObject data = new JsonObject();
        data.add("items", items);
        data.addProperty("count", items.size());
        return data;
    }

    private JsonArray categories() {
        String[][] rows = {{"1", "通用", "general"}, {"2", "广告", "ad"}};
        JsonArray list = new JsonArray();
        for (String[] r : rows) {
            JsonObject c = new JsonObject();
            c.addProperty("id", r[0]);
            c.addProperty("elegantName", r[1]);
            c.addProperty("categoryName", r[2]);
            c.addProperty("categoryType", "1");
            c.addProperty("tag", r[1]);
            list.add(c);
        }
        return list;
    }

    private JsonObject anchors(String category) throws Exception {
        // id, name, category id, category name, svip, types ("9" = has emotion styles), gender
        String[][] rows = {{"sijia", "思佳", "1", "general", "0", "1", "1"}, {"xiaofeng", "小峰", "1", "general", "0", "1", "0"},
                {"laoma", "老马", "2", "ad", "1", "1", "0"}, {"xiaomei", "小美", "1", "general", "0", "1,9", "1"}};
        JsonArray list = new JsonArray();
        for (String[] r : rows) {
            if (!category.isEmpty() && !category.equals(r[2]) && !category.equals(r[3])) continue;
            JsonObject a = new JsonObject();
            a.addProperty("vaild", "1");
            a.addProperty("anchorid", r[0]);
            a.addProperty("name", r[1]);
            a.addProperty("type", r[5]);
            a.addProperty("gender", r[6]);
            a.addProperty("issvip", r[4]);
            a.addProperty("tag", r[3]);
            a.addProperty("icon", r[0] + ".png");
            a.addProperty("price", "1".equals(r[4]) ? "2" : "1");
            a.addProperty("lg", "zh_hans");
            JsonArray samples = new JsonArray();
            String[] styles = r[5].contains("9") ? new String[]{"默认", "开心", "悲伤"} : new String[]{"默认"};
            for (int i = 0; i < styles.length; i++) {
                JsonObject s = new JsonObject();
                s.addProperty("sampleurl", file(r[0] + i + ".mp3", "你好，我是" + r[1]));
                s.addProperty("name", r[1] + styles[i]);
                s.addProperty("style", styles[i]);
                s.addProperty("degree", "1");
                samples.add(s);
            }
            a.add("samples", samples);
            list.add(a);
        }
        JsonObject data = new JsonObject();
        data.addProperty("total", list.size());
        data.addProperty("avatarUrlPrefix", baseUrl() + "/files/");
        data.add("list", list);
        return data;
    }

    // ---------------------------------------------------------------- speech and audio

    private static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        readAll(p.getInputStream());
        if (p.waitFor() != 0) throw new IOException("failed: " + String.join(" ", cmd));
    }

    // speaks with the anchor's own espeak-ng variant (plain cmn for a voice not in anchors()) at the
    // app's speed: 0..100 is 0.6X..1.4X (SpeedActivity), and 1X is espeak-ng's 175 words a minute.
    // The emotion style moves the pitch from espeak-ng's 50 (开心 up, 悲伤 down) by 20 per degree.
    private void speak(String text, File mp3, JsonObject param) throws Exception {
        String speed = str(param, "speed");
        int rate = Math.round(175 * (0.6f + (speed.matches("\\d+") ? Integer.parseInt(speed) : 50) / 125f));
        String degree = str(param, "degree");
        int shift = "开心".equals(str(param, "style")) ? 20 : "悲伤".equals(str(param, "style")) ? -20 : 0;
        float times = degree.matches("\\d+(\\.\\d+)?") ? Float.parseFloat(degree) : 1;
        int pitch = Math.max(0, Math.min(99, Math.round(50 + shift * times)));
        String variant;
        switch (str(param, "anchor")) {
            case "sijia":
                variant = "+f2";
                break;
            case "xiaofeng":
                variant = "+m3";
                break;
            case "laoma":
                variant = "+m7";
                break;
            case "xiaomei":
                variant = "+f4";
                break;
            default:
                variant = "";
        }
        File wav = File.createTempFile("speak", ".wav", files);
        run("espeak-ng", "-v", "cmn" + variant, "-s", String.valueOf(rate), "-p", String.valueOf(pitch), "-w", wav.getPath(), text);
        run("ffmpeg", "-y", "-loglevel", "error", "-i", wav.getPath(), "-ar", "16000", "-ac", "1", mp3.getPath());
        wav.delete();
    }

    private String tone(String name, int hz) throws Exception {
        File f = new File(files, name);
        if (!f.isFile()) {
            run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "sine=frequency=" + hz + ":duration=3",
                    "-ar", "16000", "-ac", "1", f.getPath());
        }
        return baseUrl() + "/files/" + name;
    }

    private File local(String url) {
        return new File(files, url.substring(url.indexOf("/files/") + 7));
    }

    private static List<String> sentences(String text) {
        List<String> list = new ArrayList<>();
        for (String s : text.split("(?<=[。！？；.!?;\\n])")) {
            if (!s.trim().isEmpty()) list.add(s.trim());
        }
        return list;
    }

    // refuses a text without a valid user, or when the free quota and the points can't cover it
    private String charge(JsonObject base, String text) {
        JsonObject u = user(base);
        if (u == null) return "100047";
        int free = u.get("free").getAsInt();
        int need = Math.max(0, text.length() - free);
        u.addProperty("free", Math.max(0, free - text.length()));
        if (need > 0 && !"1".equals(str(u, "vipstatus"))) {
            int points = u.get("points").getAsInt();
            // no points at all: the character quota is used up; some, but too few: points are short
            if (!changePoints(str(u, "userid"), -need, "配音消耗")) return points > 0 ? "100056" : "100051";
        }
        return null;
    }

    private JsonObject synthData(String text, String prefix, JsonObject param) throws Exception {
        String name = prefix + ids.incrementAndGet() + ".mp3";
        speak(text.replaceAll("\\[[0-9.]+秒\\]", "，"), new File(files, name), param);
        JsonObject data = new JsonObject();
        data.addProperty("rawMp3Url", baseUrl() + "/files/" + name);
        data.addProperty("aigcMp3Path", baseUrl() + "/files/" + name);
        data.addProperty("currentMp3Url", baseUrl() + "/files/" + name);
        return data;
    }

    private JsonObject ttsOk(JsonObject data) {
        JsonObject r = new JsonObject();
        r.addProperty("code", "200");
        r.addProperty("message", "success");
        r.add("data", data);
        return r;
    }

    private JsonObject tts(String code, JsonObject base, JsonObject param) throws Exception {
        JsonObject data = command(code, base, param);
        if (data.has("error")) {
            JsonObject r = new JsonObject();
            r.addProperty("code", str(data, "error"));
            r.addProperty("message", str(data, "message"));
            return r;
        }
        return ttsOk(data);
    }

    // the legacy gateway answers the same commands flat, with status and descinfo
    private JsonObject gateway(String cmd, JsonObject param) throws Exception {
        JsonObject base = param.has("base") ? param.getAsJsonObject("base") : param;
        JsonObject data;
        switch (String.valueOf(cmd)) {
            case "1155":
                data = new JsonObject();
                break;
            case "syncRecord": {
                String id = str(param, "fileId");
                if (id.isEmpty() || user(base) == null) {
                    data = error("10002", "请先登录");
                } else {
                    JsonObject work = param.deepCopy();
                    work.remove("base");
                    work.addProperty("userid", str(base, "userid"));
                    // not exported until its export is paid for; a work synced again keeps its state
                    work.addProperty("state", works.containsKey(id) ? str(works.get(id), "state") : "0");
                    works.put(id, work);
                    data = new JsonObject();
                }
                break;
            }
            case "exportStatus": { // a work's export state, or an export order's status ("2" once paid)
                String id = str(param, "taskid");
                data = new JsonObject();
                data.addProperty("state", works.containsKey(id) ? str(works.get(id), "state")
                        : orders.containsKey(id) ? str(orders.get(id), "status") : "0");
                break;
            }
            case "cashOrder": {
                JsonObject u = user(base);
                if (u == null) {
                    data = error("10002", "请先登录");
                    break;
                }
                String no = "C" + System.currentTimeMillis() + ids.incrementAndGet();
                JsonObject o = new JsonObject();
                o.addProperty("outtradeno", no);
                o.addProperty("userid", str(u, "userid"));
                o.addProperty("title", "导出付费");
                o.addProperty("fee", str(param, "cash"));
                o.addProperty("ordertime", now());
                o.addProperty("status", "0");
                orders.put(no, o);
                data = new JsonObject();
                data.addProperty("partnerId", "1900000000");
                data.addProperty("prepayId", "wx" + no);
                data.addProperty("nonceStr", Long.toHexString(random.nextLong()));
                data.addProperty("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
                data.addProperty("packageValue", "Sign=WXPay");
                data.addProperty("orderId", no);
                data.addProperty("sign", Long.toHexString(random.nextLong()));
                break;
            }
            case "dailyState": {
                String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
                String key = str(base, "userid");
                data = new JsonObject();
                data.addProperty("first", !day.equals(dailySeen.put(key, day)));
                break;
            }
            case "consumeCoins": {
                JsonObject u = user(base);
                int spend = param.has("consumecoins") ? param.get("consumecoins").getAsInt() : 0;
                if (u == null) {
                    data = error("10002", "请先登录");
                } else if (spend < 0 || u.get("coins").getAsInt() < spend) {
                    data = error("100049", "金币不足");
                } else {
                    u.addProperty("coins", u.get("coins").getAsInt() - spend);
                    // coins spent on an export (type 4, described by the work's title) pay for that work
                    for (JsonObject w : works.values()) {
                        if ("4".equals(str(param, "consumetype")) && !str(param, "descinfo").isEmpty()
                                && str(param, "descinfo").equals(str(w, "title")) && str(u, "userid").equals(str(w, "userid"))) {
                            w.addProperty("state", "2");
                        }
                    }
                    data = new JsonObject();
                    data.addProperty("coins", u.get("coins").getAsString());
                }
                break;
            }
            case "login": {
                String name = str(param, "authname");
                String password = accounts.get(name);
                JsonObject found = null;
                for (JsonObject each : users.values()) {
                    if (name.equals(str(each, "email"))) found = each;
                }
                if (password == null || !password.equals(str(param, "authpassword")) || found == null) {
                    data = error("10019", "账号或密码错误");
                } else {
                    data = found.deepCopy();
                }
                break;
            }
            case "register": {
                String name = str(param, "authname");
                if (name.isEmpty() || str(param, "authpassword").isEmpty()) {
                    data = error("10017", "账号或密码为空");
                } else if (accounts.containsKey(name)) {
                    data = error("10018", "账号已注册");
                } else {
                    accounts.put(name, str(param, "authpassword"));
                    JsonObject u = newUser();
                    u.addProperty("email", name);
                    data = u.deepCopy();
                }
                break;
            }
            default:
                data = command(cmd, base, param);
        }
        JsonObject r = data.deepCopy();
        r.remove("error");
        r.remove("message");
        r.addProperty("status", data.has("error") ? str(data, "error") : "0");
        r.addProperty("descinfo", data.has("error") ? str(data, "message") : "成功");
        return r;
    }

    private JsonObject error(String code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("error", code);
        e.addProperty("message", message);
        return e;
    }

    private JsonObject command(String code, JsonObject base, JsonObject param) throws Exception {
        String text = str(param, "text");
        switch (code) {
            case "12001": { // synth
                if (text.isEmpty()) return error("400", "文本为空");
                String refused = charge(base, text);
                if (refused != null) return error(refused, "100056".equals(refused) ? "积分不足" : "配音额度不足");
                JsonObject data = synthData(text, "synth", param);
                data.addProperty("intactRawUrl", str(data, "rawMp3Url"));
                return data;
            }
            case "12012": { // splitText
                if (text.isEmpty()) return error("400", "文本为空");
                String refused = charge(base, text);
                if (refused != null) return error(refused, "100056".equals(refused) ? "积分不足" : "配音额度不足");
                String taskId = "task" + ids.incrementAndGet();
                List<String> parts = sentences(text);
                splitTasks.put(taskId, parts);
                JsonObject data = new JsonObject();
                JsonArray uris = new JsonArray();
                for (String s : parts) uris.add(s);
                data.add("serverUri", uris);
                data.addProperty("taskId", taskId);
                return data;
            }
            case "12014": { // synthV2, one frame of a split task
                List<String> parts = splitTasks.get(str(param, "taskId"));
                if (parts == null) return error("404", "任务不存在");
                int frame = param.has("currentFrame") ? param.get("currentFrame").getAsInt() : 0;
                if (frame < 0 || frame >= parts.size()) return error("400", "分段越界");
                JsonObject data = synthData(parts.get(frame), "frame", param);
                if (frame == parts.size() - 1) {
                    JsonObject whole = synthData(String.join("", parts), "intact", param);
                    data.addProperty("intactRawUrl", str(whole, "rawMp3Url"));
                    data.addProperty("intactOssUrl", str(whole, "rawMp3Url"));
                }
                return data;
            }
            case "12013": { // createLrc
                List<String> parts = sentences(text);
                StringBuilder lrc = new StringBuilder();
                for (int i = 0; i < parts.size(); i++) {
                    lrc.append(String.format("[%02d:%02d.000]%s\n", i * 3 / 60, i * 3 % 60, parts.get(i)));
                }
                File f = new File(files, "lrc" + ids.incrementAndGet() + ".lrc");
                Files.write(f.toPath(), lrc.toString().getBytes(StandardCharsets.UTF_8));
                JsonObject data = new JsonObject();
                data.addProperty("lrcUrl", baseUrl() + "/files/" + f.getName());
                return data;
            }
            case "12002": { // addMusic
                String music = str(param, "musicUrl");
                String voice = str(param, "textUrl");
                if (!music.contains("/files/") || !voice.contains("/files/")) return error("400", "音频地址无效");
                String name = "mix" + ids.incrementAndGet() + ".mp3";
                run("ffmpeg", "-y", "-loglevel", "error", "-i", local(voice).getPath(), "-stream_loop", "-1",
                        "-i", local(music).getPath(), "-filter_complex", "[1:a]volume=0.3[m];[0:a][m]amix=inputs=2:duration=first",
                        new File(files, name).getPath());
                JsonObject data = new JsonObject();
                data.addProperty("mixUrl", baseUrl() + "/files/" + name);
                data.addProperty("aigcPath", baseUrl() + "/files/" + name);
                return data;
            }
            default:
                return error("404", "未知命令 " + code);
        }
    }

    // ---------------------------------------------------------------- Aliyun Green

    private JsonObject greenScan(JsonObject request) {
        // Unlike the real Aliyun Green text scan, which requires requests signed with an
        // AccessKey, this stub reads no headers. Any body with a "tasks" array is scanned. The
        // real reply also carries a requestId, and each task a taskId, which this reply leaves
        // out.
        JsonArray data = new JsonArray();
        for (JsonElement t : request.getAsJsonArray("tasks")) {
            String content = str(t.getAsJsonObject(), "content");
            String hit = null;
            for (String w : sensitiveWords) {
                // A task is blocked only when its content contains one of the sensitiveWords as a
                // plain substring. The real service classifies text with its own models and can
                // also suggest "review", which this stub never returns.
                if (content.contains(w)) hit = w;
            }
            JsonObject result = new JsonObject();
            result.addProperty("scene", "antispam");
            result.addProperty("suggestion", hit == null ? "pass" : "block");
            result.addProperty("label", hit == null ? "normal" : "abuse");
            // The rate is fixed at 99.9 here, while the real service reports a confidence that
            // varies with the text.
            result.addProperty("rate", 99.9);
            JsonArray results = new JsonArray();
            results.add(result);
            JsonObject task = new JsonObject();
            task.addProperty("code", 200);
            task.addProperty("content", content);
            task.add("results", results);
            data.add(task);
        }
        JsonObject r = new JsonObject();
        r.addProperty("code", 200);
        r.addProperty("msg", "OK");
        r.add("data", data);
        return r;
    }
}
