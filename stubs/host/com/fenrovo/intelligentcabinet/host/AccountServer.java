/*
 * A small stand-in for the app's account server (the HTTP server behind GlobalData.SERVER /
 * SERVER2, which can't be had). JDK only, state kept in memory, bound to 127.0.0.1.
 *
 * Requests are POSTs with application/x-www-form-urlencoded UTF-8 form fields (what Volley sends
 * for getParams()); answers are HTTP 200 with JSON {"result":{...}} in UTF-8, carrying the field
 * names the app reads (actionResultCode "1" = success, as a string; message; verCode; nickName;
 * headPic; usedCount; firmWareDownloadURL). Paths under /api/services/app/AppUser/:
 *   Registe(Mobile, UserPwd)              -> actionResultCode, message (new user id, or why not)
 *   Login(Mobile, UserPwd)                -> actionResultCode, message (user id, or why not)
 *   SendVerificationCode(Mobile, UserPwd) -> actionResultCode, message, verCode (6 digits)
 *   ResetPassword(Mobile, UserPwd)        -> actionResultCode, message (user id, or why not)
 *   GetUserInfo(Id)                       -> actionResultCode, message, nickName, headPic
 *                                            (Id YOUR_APP_USER_ID: nickName = latest app version)
 *   SaveNickName(UserId, NickName, HeadPic) -> actionResultCode, message
 *   SetBuletoothLocation(BluetoothId|bluetoothId, City|city, DetailInfo, longitude, latitude,
 *                        deviceType)      -> actionResultCode, message
 *   GetUsedCount(BluetoothId)             -> actionResultCode, message, usedCount (number)
 *   SetUsedCount(BluetoothId, UsedCount)  -> actionResultCode, message, usedCount (number)
 *   GetFirmWarePath(SSID)                 -> actionResultCode, message, firmWareDownloadURL
 * GET /firmware/<name> answers firmwareBytes(name) (1 KiB, deterministic). Anything else: 404.
 *
 * Run standalone: java com.fenrovo.intelligentcabinet.host.AccountServer [port [latestVersion]]
 * (defaults 8091 and "1.0").
 */
package com.fenrovo.intelligentcabinet.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AccountServer {

    /** Path prefix of every API call. */
    public static final String API = "/api/services/app/AppUser/";
    /** The GetUserInfo id whose nickName is the latest app version. */
    public static final String VERSION_ID = "YOUR_APP_USER_ID";
    /** Size of every served firmware file. */
    public static final int FIRMWARE_SIZE = 1024;

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final class User {
        final String id;
        final String mobile;
        String password;
        String nickName = "";
        String headPic = "";

        User(String id, String mobile, String password) {
            this.id = id;
            this.mobile = mobile;
            this.password = password;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, User> usersByMobile = new LinkedHashMap<>();
    private final Map<String, User> usersById = new LinkedHashMap<>();
    private final Map<String, String> verCodes = new HashMap<>();
    private final Map<String, Integer> usedCounts = new HashMap<>();
    private final List<Map<String, String>> locations = new ArrayList<>();
    private int nextId = 10001;
    private String latestAppVersion;
    private String firmwarePath; // null: the default /firmware/<SSID>.bin URL
    private String brokenReply; // null: the real answers

    /** Binds 127.0.0.1:port (0 = any free port); start() begins serving. */
    public AccountServer(int port, String latestAppVersion) {
        this.latestAppVersion = latestAppVersion == null ? "" : latestAppVersion;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot bind 127.0.0.1:" + port, e);
        }
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            private int n;

            @Override
            public synchronized Thread newThread(Runnable r) {
                Thread t = new Thread(r, "account-server-" + (++n));
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>" */
    public String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    // ---------------------------------------------------------------- state for tests

    /** Copy of the SetBuletoothLocation records, oldest first. Keys (only those sent):
     *  BluetoothId, City, DetailInfo, longitude, latitude, deviceType (both spellings folded). */
    public synchronized List<Map<String, String>> locations() {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> m : locations) {
            copy.add(new LinkedHashMap<>(m));
        }
        return copy;
    }

    /** Creates a user (or, for a known phone, sets its password); returns the user id. */
    public synchronized String addUser(String mobile, String password) {
        User u = usersByMobile.get(mobile);
        if (u != null) {
            u.password = password;
            return u.id;
        }
        return newUser(mobile, password).id;
    }

    /** The id of the user with that phone, or null. */
    public synchronized String idOf(String mobile) {
        User u = usersByMobile.get(mobile);
        return u == null ? null : u.id;
    }

    /** The nickName stored for that id, or null for an unknown id. */
    public synchronized String nickNameOf(String id) {
        User u = usersById.get(id);
        return u == null ? null : u.nickName;
    }

    /** Sets a user's nickName and headPic directly (as SaveNickName would). */
    public synchronized void setUserInfo(String id, String nickName, String headPic) {
        User u = usersById.get(id);
        if (u == null) {
            throw new IllegalArgumentException("unknown user id " + id);
        }
        u.nickName = nickName == null ? "" : nickName;
        u.headPic = normalizeHead(headPic);
    }

    /** The last verCode sent for that phone, or null. */
    public synchronized String lastVerCode(String mobile) {
        return verCodes.get(mobile);
    }

    /** The stored use count of a Bluetooth id (0 if never set). */
    private int usedCount(String bluetoothId) {
        Integer c = usedCounts.get(bluetoothId);
        return c == null ? 0 : c;
    }

    public synchronized void setLatestAppVersion(String version) {
        latestAppVersion = version == null ? "" : version;
    }

    /** Overrides GetFirmWarePath's answer (e.g. "" or a URL that gives 404); null restores the
     *  default http://127.0.0.1:<port>/firmware/<SSID>.bin. */
    public synchronized void setFirmwarePath(String url) {
        firmwarePath = url;
    }

    /** Makes every API call answer body as it is, or 404 for "" (a broken server); null restores
     *  the real answers. */
    public synchronized void setBrokenReply(String body) {
        brokenReply = body;
    }

    /** The bytes served at /firmware/<name>: FIRMWARE_SIZE bytes, a function of name only. */
    public static byte[] firmwareBytes(String name) {
        byte[] out = new byte[FIRMWARE_SIZE];
        byte[] head = ("FW:" + name + "\n").getBytes(UTF8);
        int seed = name.hashCode();
        for (int i = 0; i < out.length; i++) {
            if (i < head.length) {
                out[i] = head[i];
            } else {
                seed = seed * 1103515245 + 12345;
                out[i] = (byte) (seed >>> 16);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/firmware/") && ("GET".equals(method) || "HEAD".equals(method))) {
                String name = decode(path.substring("/firmware/".length()));
                if (name.isEmpty() || name.indexOf('/') >= 0) {
                    notFound(ex);
                    return;
                }
                byte[] data = firmwareBytes(name);
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                if ("HEAD".equals(method)) {
                    ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
                    ex.sendResponseHeaders(200, -1);
                } else {
                    ex.sendResponseHeaders(200, data.length);
                    OutputStream os = ex.getResponseBody();
                    os.write(data);
                    os.close();
                }
                return;
            }
            if (path.startsWith(API) && "POST".equals(method)) {
                Map<String, String> form = new HashMap<>();
                parseForm(ex.getRequestURI().getRawQuery(), form);
                parseForm(new String(body, UTF8), form);
                String json = api(path.substring(API.length()), form);
                if (json == null) {
                    notFound(ex);
                    return;
                }
                byte[] out = json.getBytes(UTF8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.sendResponseHeaders(200, out.length);
                OutputStream os = ex.getResponseBody();
                os.write(out);
                os.close();
                return;
            }
            notFound(ex);
        } catch (RuntimeException e) {
            e.printStackTrace();
            byte[] out = ("{\"error\":" + quote(String.valueOf(e)) + "}").getBytes(UTF8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(500, out.length);
            ex.getResponseBody().write(out);
        } finally {
            ex.close();
        }
    }

    private static void notFound(HttpExchange ex) throws IOException {
        byte[] out = "Not Found".getBytes(UTF8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(404, out.length);
        ex.getResponseBody().write(out);
    }

    // ---------------------------------------------------------------- API

    /** Answers one API call, or null (404) for an unknown name. */
    private synchronized String api(String name, Map<String, String> f) {
        if (brokenReply != null) {
            return brokenReply.isEmpty() ? null : brokenReply;
        }
        switch (name) {
            case "Registe": {
                String mobile = field(f, "Mobile");
                String pwd = field(f, "UserPwd");
                if (mobile.isEmpty() || pwd.isEmpty()) {
                    return fail("手机号和密码不能为空");
                }
                if (usersByMobile.containsKey(mobile)) {
                    return fail("该手机号已注册");
                }
                return ok(newUser(mobile, pwd).id);
            }
            case "Login": {
                User u = usersByMobile.get(field(f, "Mobile"));
                if (u == null || !u.password.equals(field(f, "UserPwd"))) {
                    return fail("账号或密码错误");
                }
                return ok(u.id);
            }
            case "SendVerificationCode": {
                String mobile = field(f, "Mobile");
                String previous = verCodes.get(mobile);
                String code;
                do {
                    code = String.format("%06d", random.nextInt(1000000));
                } while (code.equals(previous));
                verCodes.put(mobile, code);
                return result("actionResultCode", "1", "message", "验证码已发送", "verCode", code);
            }
            case "ResetPassword": {
                String pwd = field(f, "UserPwd");
                User u = usersByMobile.get(field(f, "Mobile"));
                if (u == null) {
                    return fail("该手机号未注册");
                }
                if (pwd.isEmpty()) {
                    return fail("密码不能为空");
                }
                u.password = pwd;
                return ok(u.id);
            }
            case "GetUserInfo": {
                String id = field(f, "Id");
                if (VERSION_ID.equals(id)) {
                    return result("actionResultCode", "1", "message", "",
                            "nickName", latestAppVersion, "headPic", "");
                }
                User u = usersById.get(id);
                if (u == null) {
                    return result("actionResultCode", "0", "message", "用户不存在",
                            "nickName", "", "headPic", "");
                }
                return result("actionResultCode", "1", "message", "",
                        "nickName", u.nickName, "headPic", u.headPic);
            }
            case "SaveNickName": {
                User u = usersById.get(field(f, "UserId"));
                if (u == null) {
                    return fail("用户不存在");
                }
                u.nickName = field(f, "NickName");
                u.headPic = normalizeHead(f.get("HeadPic"));
                return ok("保存成功");
            }
            case "SetBuletoothLocation": {
                Map<String, String> rec = new LinkedHashMap<>();
                copy(f, rec, "BluetoothId", "BluetoothId", "bluetoothId");
                copy(f, rec, "City", "City", "city");
                copy(f, rec, "DetailInfo", "DetailInfo", "detailInfo");
                copy(f, rec, "longitude", "longitude", "Longitude");
                copy(f, rec, "latitude", "latitude", "Latitude");
                copy(f, rec, "deviceType", "deviceType", "DeviceType");
                locations.add(rec);
                return ok("");
            }
            case "GetUsedCount": {
                int count = usedCount(bluetoothId(f));
                return result("actionResultCode", "1", "message", "", "usedCount", count);
            }
            case "SetUsedCount": {
                String id = bluetoothId(f);
                int count;
                try {
                    count = Integer.parseInt(field(f, "UsedCount").trim());
                } catch (NumberFormatException e) {
                    return result("actionResultCode", "0", "message", "UsedCount 不是整数",
                            "usedCount", usedCount(id));
                }
                usedCounts.put(id, count);
                return result("actionResultCode", "1", "message", "", "usedCount", count);
            }
            case "GetFirmWarePath": {
                String url = firmwarePath;
                if (url == null) {
                    url = baseUrl() + "/firmware/" + encodeSegment(field(f, "SSID")) + ".bin";
                }
                return result("actionResultCode", "1", "message", "", "firmWareDownloadURL", url);
            }
            default:
                return null;
        }
    }

    private User newUser(String mobile, String password) {
        User u = new User(String.valueOf(nextId++), mobile, password);
        usersByMobile.put(mobile, u);
        usersById.put(u.id, u);
        return u;
    }

    /** The app sends HeadPic "null" when it has no picture; keep that as "". */
    private static String normalizeHead(String head) {
        return head == null || head.equals("null") ? "" : head;
    }

    private static String field(Map<String, String> f, String name) {
        String v = f.get(name);
        return v == null ? "" : v;
    }

    private static String bluetoothId(Map<String, String> f) {
        return f.containsKey("BluetoothId") ? f.get("BluetoothId") : field(f, "bluetoothId");
    }

    private static void copy(Map<String, String> from, Map<String, String> to, String key,
                             String... names) {
        for (String n : names) {
            if (from.containsKey(n)) {
                to.put(key, from.get(n));
                return;
            }
        }
    }

    private static String ok(String message) {
        return result("actionResultCode", "1", "message", message);
    }

    private static String fail(String message) {
        return result("actionResultCode", "0", "message", message);
    }

    // ---------------------------------------------------------------- JSON and form helpers

    /** {"result":{k1:v1,...}}; String values are quoted, Numbers written as is, null as null. */
    private static String result(Object... keyValues) {
        StringBuilder b = new StringBuilder("{\"result\":{");
        for (int i = 0; i < keyValues.length; i += 2) {
            if (i > 0) {
                b.append(',');
            }
            b.append(quote((String) keyValues[i])).append(':');
            Object v = keyValues[i + 1];
            if (v instanceof Number) {
                b.append(v);
            } else {
                b.append(quote(v == null ? null : v.toString()));
            }
        }
        return b.append("}}").toString();
    }

    /** A JSON string literal (or null). */
    static String quote(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder b = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                case '\b': b.append("\\b"); break;
                case '\f': b.append("\\f"); break;
                default:
                    if (c < 0x20 || c == 0x7f || c == '\u2028' || c == '\u2029') {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
            }
        }
        return b.append('"').toString();
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String encodeSegment(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- standalone

    /** args: [port (default 8091) [latest app version (default "1.0")]]; runs until killed. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        String version = args.length > 1 ? args[1] : "1.0";
        final AccountServer s = new AccountServer(port, version);
        s.start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("AccountServer listening on " + s.baseUrl() + " (latest app version "
                + version + ")");
        new CountDownLatch(1).await();
    }
}
