/*
 * A stand-in for the lock vendor's cloud, for tests and runs here: a small working replacement of the server
 * that com.norbetro.ydbleapi.httpclient.HttpMethod calls, on the JDK's com.sun.net.httpserver, listening on
 * 127.0.0.1 only, with its state in memory (users, locks, BLE keys, relations, passwords, open-door history,
 * dark-bind tokens). One handler dispatches on verb and path and answers from that state with the
 * {"ErrNo", "ErrMsg", ...} envelope. Every call but check_accesstoken must carry a known access_token and
 * sign = md5(phone + ":" + token + ":/" + path); secrets go out AES/CBC/PKCS5Padding with key = IV = the
 * first 16 characters of the caller's access token, Base64, as util.AesUtil.cbcDecrypt reads them.
 *
 * The SDK finds it through the system property ydbleapi.server (see HttpUrl), which start() sets.
 * By hand: java lockserver.LockServer <port> [<token> <phone> <username> [<uuid> <transkey>]]
 */
package lockserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LockServer implements HttpHandler {
    /** The SDK's setting: scheme://host:port that replaces the host of HttpUrl's bases. */
    public static final String PROPERTY = "ydbleapi.server";

    public static class User { public int id; public String token, phone, username; }

    public static class Perm { public int status = 1; public long begin, end; }   // status 1 = permanent

    /** A BLE key of one user on one lock; token (32) and secret (16) are kept in plain text. */
    public static class Key {
        public int id, used = 2, is_default;   // used 1 = on the lock, 2 = to be added to the lock first
        public String uuid, phone, nickname, token, secret;
        public Perm permission = new Perm();
    }

    /** Field names as LockPasswordInfo's, so Gson reads the uploaded list; fetch_passwords adds "time". */
    public static class Password {
        public int id, status, is_default, pwd_state, operation, operation_stage, notify, permission_state;
        public String name, description, pwdValue, phonenumber;
        public long createTime;
        public Perm permission;
    }

    /** Field names as OpenDoorHistoryInfo's; time as uploaded (ms). */
    public static class Event { public int eventid, source, sourceid; public long time; }

    public static class Lock {
        public String uuid, transKey, owner, darkToken;   // owner: the owner's phone
        public boolean bound, registered, historySyncing;
        public int battery = 100;
        public long bleSyncTime, pwdSyncTime;
        public final Map<String, String> info = new LinkedHashMap<>();   // sn, mac, model, versions sent at register
        public final Map<String, Key> keys = new LinkedHashMap<>();      // by phone
        public final TreeMap<Integer, Password> passwords = new TreeMap<>();
        public final List<Event> events = new ArrayList<>();
        public final List<String> uploads = new ArrayList<>();          // each history upload's events, as sent
        public List<Integer> bleIds = new ArrayList<>();                 // key ids the lock reported
        int nextKeyId = 1;
    }

    static class Fail extends RuntimeException {
        final int no;
        Fail(int no, String msg) { super(msg); this.no = no; }
    }

    private static final String ALNUM = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String[] REGISTER_INFO = {"sn", "mac", "model", "app_version", "hardware_version",
            "zigbee_version", "protocol_version", "factory_state", "has_super"};

    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final Map<String, User> users = new LinkedHashMap<>();   // by access token
    private final Map<String, Lock> locks = new LinkedHashMap<>();   // by uuid
    private final List<String> requests = new ArrayList<>();
    private final HttpServer server;

    private LockServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    /**
     * Starts a server and points the SDK at it. HttpUrl reads the property once per class loader, so a
     * server started later in the same JVM takes the port the property already names (stop the old one first).
     */
    public static LockServer start() throws IOException {
        String named = System.getProperty(PROPERTY, "");
        int port = named.startsWith("http://127.0.0.1:") ? Integer.parseInt(named.substring(17)) : 0;
        LockServer s = new LockServer(port);
        System.setProperty(PROPERTY, s.url());
        return s;
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        LockServer s = new LockServer(Integer.parseInt(args[0]));
        if (args.length >= 4) s.addUser(args[1], args[2], args[3]);
        if (args.length >= 6) s.addLock(args[4], args[5], null);
        System.out.println("lock server on " + s.url() + "  (run the app with -D" + PROPERTY + "=" + s.url() + ")");
    }

    // ---- seeding and reading, for tests and the lock stand-in ----

    public synchronized User addUser(String token, String phone, String username) {
        User u = new User();
        u.id = users.size() + 1;
        u.token = token;
        u.phone = phone;
        u.username = username;
        users.put(token, u);
        return u;
    }

    /** Adds a lock; with an owner's phone it is bound to that user, who holds a key already on the lock. */
    public synchronized Lock addLock(String uuid, String transKey, String ownerPhone) {
        Lock l = new Lock();
        l.uuid = uuid;
        l.transKey = transKey;
        l.darkToken = random("0123456789abcdef", 32);
        locks.put(uuid, l);
        if (ownerPhone != null) {
            l.registered = true;
            bind(l, ownerPhone).used = 1;
        }
        return l;
    }

    public synchronized Lock lock(String uuid) { return locks.get(uuid); }

    public synchronized String transKey(String uuid) { return locks.get(uuid).transKey; }

    /** The key that user holds on that lock (plain token and secret), or null. */
    public synchronized Key key(String uuid, String phone) { return locks.get(uuid).keys.get(phone); }

    public synchronized Key ownerKey(String uuid) { Lock l = locks.get(uuid); return l.keys.get(l.owner); }

    /** The hex token the lock checks in a silent (dark) bind. */
    public synchronized String darkToken(String uuid) { return locks.get(uuid).darkToken; }

    /** "VERB /path" of every request so far. */
    public synchronized List<String> requests() { return new ArrayList<>(requests); }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = form(ex.getRequestURI().getRawQuery());
        p.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        JsonObject out;
        int status = 200;
        try {
            synchronized (this) {
                requests.add(route);
                out = answer(route, p);
            }
        } catch (Fail f) {
            out = reply(f.no, f.getMessage());
            status = f.no == 404 ? 404 : 200;
        } catch (RuntimeException e) {
            out = reply(4000, "bad request: " + e);
        }
        byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private JsonObject answer(String route, Map<String, String> p) {
        String token = p.get("access_token");
        User user = token == null ? null : users.get(token);
        if (user == null) {
            throw new Fail(4001, "access token invalid");
        }
        JsonObject o = reply(0, "ok");
        if (route.equals("GET /check_accesstoken")) {
            o.addProperty("username", user.username);
            o.addProperty("phone", user.phone);
            return o;
        }
        String path = route.substring(route.indexOf(' ') + 1).replaceFirst("^/(appapi/)?v1/", "");
        if (!md5(user.phone + ":" + token + ":/" + path).equalsIgnoreCase(String.valueOf(p.get("sign")))) {
            throw new Fail(4003, "sign invalid");
        }
        String key16 = token.substring(0, 16);
        Lock l;
        Key k;
        switch (route) {
            case "GET /appapi/v1/server_time":
                o.addProperty("time", System.currentTimeMillis());
                break;
            case "GET /v1/server_time":
                o.addProperty("time", String.valueOf(System.currentTimeMillis()));
                break;
            case "PUT /appapi/v1/device/gatewayless_lock":   // register a lock met over BLE
                l = free(p, user);
                for (String name : REGISTER_INFO) {
                    if (p.containsKey(name)) l.info.put(name, p.get(name));
                }
                // HttpMethod hands trans_secret to the SDK as it comes (ble/trans_secret's secret is the encrypted one)
                o.addProperty("uuid", l.uuid);
                o.addProperty("trans_secret", l.transKey);
                o.addProperty("trans_secret_key", l.transKey);
                break;
            case "PUT /appapi/v1/device/gatewayless_lock/register_state":
                l = free(p, user);
                l.registered = "ok".equals(p.get("state"));
                if (l.registered) bind(l, user.phone);
                break;
            case "POST /v1/gatewaylessbleapi/bind_user_device":
                bind(free(p, user), user.phone);
                break;
            case "PUT /appapi/v1/device/battery":   // a silent bind sends it before the lock is registered
                (lock(p).bound ? used(p, user) : lock(p)).battery = Integer.parseInt(p.get("battery"));
                break;
            case "POST /appapi/v1/ble/operations/reset_token":
                l = used(p, user);
                k = l.keys.containsKey(user.phone) ? l.keys.get(user.phone) : issue(l, user.phone);
                k.token = random(ALNUM, 32);
                k.secret = random(ALNUM, 16);
                k.used = 2;
                o.add("token", token(k, key16));
                break;
            case "GET /appapi/v1/ble/token":
                o.add("token", token(key(used(p, user), user), key16));
                break;
            case "GET /appapi/v1/ble/trans_secret":
                o.addProperty("secret", encrypt(used(p, user).transKey, key16));
                break;
            case "PUT /appapi/v1/ble/used_state":
                key(used(p, user), user).used = 1;
                break;
            case "PUT /appapi/v1/ble/user": {   // the owner gives a key to another user (slave_name = phone)
                l = owned(p, user);
                User slave = byId(p.get("slave_name"));
                k = l.keys.containsKey(slave.phone) ? l.keys.get(slave.phone) : issue(l, slave.phone);
                k.nickname = p.get("slave_nickname");
                if (p.get("permission") != null) k.permission = gson.fromJson(p.get("permission"), Perm.class);
                k.used = 2;
                break;
            }
            case "POST /appapi/v1/relation/operations/unbind_slave": {
                l = owned(p, user);
                User slave = byId(p.get("userid"));
                if (slave.phone.equals(l.owner) || l.keys.remove(slave.phone) == null) {
                    throw new Fail(4007, "user has no key on this lock");
                }
                break;
            }
            case "GET /appapi/v1/relation/list": {
                l = owned(p, user);
                JsonArray list = new JsonArray();
                for (Key s : l.keys.values()) {
                    if (s.phone.equals(l.owner)) continue;
                    User su = byId(s.phone);
                    JsonObject item = new JsonObject();
                    item.addProperty("userid", su.id);
                    item.addProperty("username", su.username);
                    item.addProperty("phone", su.phone);
                    item.addProperty("nickname", s.nickname);
                    item.addProperty("keyid", s.id);
                    item.addProperty("used", s.used);
                    item.add("permission", gson.toJsonTree(s.permission));
                    list.add(item);
                }
                o.addProperty("ble_synchronize_time", l.bleSyncTime);
                o.add("users", list);
                break;
            }
            case "GET /v1/gatewaylessbleapi/synchronize_ble_ids":
                l = used(p, user);
                l.bleIds = new ArrayList<>();
                for (JsonElement e : JsonParser.parseString(p.get("BLEIDs")).getAsJsonArray()) l.bleIds.add(e.getAsInt());
                l.bleSyncTime = System.currentTimeMillis();
                break;
            case "GET /v1/user_device_info": {
                l = used(p, user);
                JsonObject device = new JsonObject();
                device.addProperty("uuid", l.uuid);
                device.addProperty("owner", l.owner);
                device.addProperty("battery", l.battery);
                if (l.keys.containsKey(user.phone)) device.add("token", token(l.keys.get(user.phone), key16));   // the caller's current key
                JsonObject hardware = new JsonObject();
                JsonObject versions = new JsonObject();
                for (Map.Entry<String, String> e : l.info.entrySet()) {
                    (e.getKey().endsWith("_version") ? versions : hardware).addProperty(e.getKey(), e.getValue());
                }
                hardware.add("versions", versions);
                o.add("deviceinfo", device);
                o.add("hardware_info", hardware);
                break;
            }
            case "POST /appapi/v1/password/operations/synchronize":   // the lock's list replaces the server's
                l = used(p, user);
                l.passwords.clear();
                for (Password pw : gson.fromJson(p.get("passwords"), Password[].class)) l.passwords.put(pw.id, pw);
                l.pwdSyncTime = Long.parseLong(p.get("time"));
                break;
            case "POST /v1/delete_password":   // forced: the server drops its record, gone already or not
                owned(p, user).passwords.remove(Integer.parseInt(p.get("id")));
                break;
            case "GET /v1/fetch_passwords": {
                JsonObject list = new JsonObject();
                for (Password pw : used(p, user).passwords.values()) {
                    JsonObject item = gson.toJsonTree(pw).getAsJsonObject();
                    item.addProperty("time", pw.createTime);
                    list.add(String.valueOf(pw.id), item);
                }
                o.add("passwords", list);
                break;
            }
            case "POST /v1/add_password_without_center": {   // a new password for another user, to be written to the lock
                l = owned(p, user);
                Password pw = new Password();
                pw.id = l.passwords.isEmpty() ? 1 : l.passwords.lastKey() + 1;
                pw.name = p.get("name");
                pw.phonenumber = p.get("phonenumber");
                pw.pwdValue = random("0123456789", 6);
                pw.createTime = System.currentTimeMillis();
                pw.status = 2;
                pw.permission = new Perm();
                pw.permission.status = 2;
                pw.permission.begin = System.currentTimeMillis() / 1000;
                pw.permission.end = Long.parseLong(p.get("permission_end"));
                l.passwords.put(pw.id, pw);
                break;
            }
            case "GET /v1/get_lock_envents": {   // newest first, time <= end (end 0: all), then offset/count
                l = used(p, user);
                long end = Long.parseLong(p.get("end"));
                int offset = Integer.parseInt(p.get("offset"));
                int count = Integer.parseInt(p.get("count"));
                List<Event> list = new ArrayList<>();
                for (Event e : l.events) {
                    if (end <= 0 || e.time <= end) list.add(e);
                }
                list.sort(Comparator.comparingLong((Event e) -> e.time).reversed());
                list = list.subList(Math.min(offset, list.size()), count > 0 ? Math.min(offset + count, list.size()) : list.size());
                o.add("lock_events", gson.toJsonTree(list));
                break;
            }
            case "POST /appapi/v1/history/operations/synchronization_begin": {
                l = used(p, user);
                l.historySyncing = true;
                long latest = 0;
                for (Event e : l.events) latest = Math.max(latest, e.time);
                o.addProperty("time", latest);
                break;
            }
            case "POST /appapi/v1/history/operations/synchronize":
                l = used(p, user);
                l.uploads.add(p.get("events"));
                for (Event e : gson.fromJson(p.get("events"), Event[].class)) {
                    if (l.events.stream().noneMatch(x -> x.time == e.time && x.eventid == e.eventid
                            && x.source == e.source && x.sourceid == e.sourceid)) {
                        l.events.add(e);
                    }
                }
                break;
            case "POST /appapi/v1/history/operations/synchronization_end":
                used(p, user).historySyncing = false;
                break;
            case "GET /appapi/v1/ble/dark_bind_state":
                l = lock(p);
                o.addProperty("bind", l.bound);
                if (!l.bound) {
                    o.addProperty("auth_token", encrypt(l.darkToken, key16));
                    o.addProperty("time", System.currentTimeMillis());
                }
                break;
            default:
                throw new Fail(404, "no such method: " + route);
        }
        return o;
    }

    // ---- state rules ----

    private Lock lock(Map<String, String> p) {
        Lock l = locks.get(p.get("uuid"));
        if (l == null) throw new Fail(4004, "lock not found");
        return l;
    }

    /** A lock the caller may register or bind: unbound, or bound to the caller. */
    private Lock free(Map<String, String> p, User u) {
        Lock l = lock(p);
        if (l.bound && !u.phone.equals(l.owner)) throw new Fail(4002, "lock is bound to another user");
        return l;
    }

    private Lock owned(Map<String, String> p, User u) {
        Lock l = lock(p);
        if (!u.phone.equals(l.owner)) throw new Fail(4005, "not the owner of this lock");
        return l;
    }

    /** A lock the caller owns or holds a key of. */
    private Lock used(Map<String, String> p, User u) {
        Lock l = lock(p);
        if (!u.phone.equals(l.owner) && !l.keys.containsKey(u.phone)) throw new Fail(4005, "no right on this lock");
        return l;
    }

    private Key key(Lock l, User u) {
        Key k = l.keys.get(u.phone);
        if (k == null) throw new Fail(4006, "no ble key on this lock");
        return k;
    }

    /** The user with that id, phone or username. */
    private User byId(String id) {
        for (User u : users.values()) {
            if (String.valueOf(u.id).equals(id) || u.phone.equals(id) || u.username.equals(id)) return u;
        }
        throw new Fail(4007, "user not found");
    }

    private Key bind(Lock l, String phone) {
        l.owner = phone;
        l.bound = true;
        Key k = l.keys.containsKey(phone) ? l.keys.get(phone) : issue(l, phone);
        k.is_default = 1;
        k.permission = new Perm();
        return k;
    }

    private Key issue(Lock l, String phone) {
        Key k = new Key();
        k.id = l.nextKeyId++;
        k.uuid = l.uuid;
        k.phone = phone;
        k.token = random(ALNUM, 32);
        k.secret = random(ALNUM, 16);
        l.keys.put(phone, k);
        return k;
    }

    private JsonObject token(Key k, String key16) {
        JsonObject t = new JsonObject();
        t.addProperty("id", k.id);
        t.addProperty("token", encrypt(k.token, key16));
        t.addProperty("secret", encrypt(k.secret, key16));
        t.addProperty("used", k.used);
        t.addProperty("uuid", k.uuid);
        JsonObject perm = new JsonObject();
        perm.addProperty("status", k.permission.status);
        t.add("permission", perm);
        t.addProperty("permission_begin", k.permission.begin);
        t.addProperty("permission_end", k.permission.end);
        t.addProperty("is_default", k.is_default);
        return t;
    }

    // ---- helpers ----

    private static JsonObject reply(int no, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("ErrNo", no);
        o.addProperty("ErrMsg", msg);
        return o;
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String name = i < 0 ? pair : pair.substring(0, i);
            m.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** As the SDK signs: md5 as lower-case hex. */
    public static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** AES/CBC/PKCS5Padding, key = IV = key16's UTF-8 bytes, Base64: what util.AesUtil.cbcDecrypt undoes. */
    public static String encrypt(String plain, String key16) {
        try {
            byte[] key = key16.getBytes(StandardCharsets.UTF_8);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
            return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String random(String chars, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }
}
