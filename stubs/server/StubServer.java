/*
 * StubServer: a small local stand-in for the intercom API (/api/...), the identity server
 * (/authorize, /token, /revoke), the user-info service (/user/user) and the snapshot server
 * (/devices/{MAC}/snapshot/0/data) with the TV screen's banner (/atv/intercom-picture/baner.jpg),
 * all on one loopback port. Not a test; not for production.
 *
 * Run from the repository root with the JDK's single-file launcher:
 *     java stubs/server/StubServer.java [port] [data file]
 * Defaults: port 8080, data stubs/server/data.json. Listens on 127.0.0.1 only.
 * Every answer is computed from the data file and the in-memory state (tokens, codes, devices).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class StubServer {
    static final java.nio.charset.Charset UTF8 = StandardCharsets.UTF_8;
    static final DateTimeFormatter ISAPI = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter ARCH = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    static final String[] FLAGS = {"ARCHIVE", "CALL", "VIDEO", "OPEN_BUTTON"};
    static final SecureRandom RND = new SecureRandom();
    static final byte[] JWT_KEY = new byte[32];
    static final long STARTED = System.currentTimeMillis();

    static Map<String, Object> settings;
    static List<Object> users, entrances, clients;
    static ZoneId zone;

    // In-memory state
    record TdToken(String token, Map<String, Object> user, long begin, long end, String deviceId) {}
    record Code(Map<String, Object> user, String clientId, String redirect, String challenge, String method, long exp) {}
    static final class Grant {
        String jti, refresh, clientId; Map<String, Object> user; long exp, refreshExp; boolean revoked;
    }
    record ArchiveSession(String token, String uid, long from, long to, long exp) {}
    /**
     * Every issued token, code, archive session and registered device lives only in these maps,
     * and nothing is written back to the data file, so a restart logs every client out and forgets
     * every registration.
     */
    static final Map<String, TdToken> tdTokens = new HashMap<>();
    static final Map<String, Code> codes = new HashMap<>();
    static final Map<String, Grant> grantsByJti = new HashMap<>(), grantsByRefresh = new HashMap<>();
    static final Map<String, ArchiveSession> archives = new HashMap<>();
    static final Map<Object, Map<String, Object>> devicesByUser = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path file = Path.of(args.length > 1 ? args[1] : "stubs/server/data.json");
        if (args.length < 2 && !Files.exists(file)) file = Path.of("data.json");
        Map<String, Object> data = M(Json.parse(Files.readString(file, UTF8)));
        settings = M(data.get("settings"));
        users = L(data.get("users"));
        entrances = L(data.get("entrances"));
        clients = L(data.get("clients"));
        String tz = S(settings, "timeZone");
        zone = tz == null || tz.isEmpty() ? ZoneId.systemDefault() : ZoneId.of(tz);
        for (Object u : users) {
            for (Object uid : L(M(u).get("entrances")))
                if (entrance(uid.toString()) == null) throw new IllegalStateException("unknown entrance " + uid);
            for (Object c : L(M(u).get("calls")))
                if (entrance(S(M(c), "entrance")) == null) throw new IllegalStateException("call at unknown entrance " + c);
        }
        for (Object e : entrances)
            if (L(M(e).get("devices")).isEmpty()) throw new IllegalStateException("entrance without devices " + S(M(e), "uid"));
        // The signing key is drawn anew at each start and never stored, so an access JWT from an
        // earlier run no longer passes the HMAC check in grant().
        RND.nextBytes(JWT_KEY);
        System.setProperty("java.awt.headless", "true");

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", StubServer::handle);
        server.start(); // default executor: one request at a time, so the state needs no locks
        System.out.println("StubServer listening on http://127.0.0.1:" + server.getAddress().getPort()
                + " (data " + file + ", time zone " + zone + ")");
    }

    // ---------------------------------------------------------------- HTTP plumbing

    static final class Req {
        final HttpExchange x; final String method, path, body, host, remote;
        final Map<String, String> query;
        Req(HttpExchange x) throws java.io.IOException {
            this.x = x;
            method = x.getRequestMethod();
            path = x.getRequestURI().getPath();
            query = form(x.getRequestURI().getRawQuery());
            body = new String(x.getRequestBody().readAllBytes(), UTF8);
            String h = x.getRequestHeaders().getFirst("Host");
            host = h != null ? h : "127.0.0.1:" + x.getLocalAddress().getPort();
            remote = x.getRemoteAddress().getAddress().getHostAddress();
        }
        String header(String n) { return x.getRequestHeaders().getFirst(n); }
        String base() { return "http://" + host; }
        String bearer() {
            String a = header("Authorization");
            return a != null && a.regionMatches(true, 0, "Bearer ", 0, 7) ? a.substring(7).trim() : null;
        }
        boolean isJson() {
            String t = header("Content-Type");
            return t != null ? t.contains("json") : body.trim().startsWith("{");
        }
        /** Form or JSON body, flattened to strings. */
        Map<String, String> params() {
            if (!isJson()) return form(body);
            Map<String, String> r = new LinkedHashMap<>();
            M(Json.parse(body)).forEach((k, v) -> { if (v != null) r.put(k, v.toString()); });
            return r;
        }
    }

    static final class Resp {
        int code; String type; byte[] body; final Map<String, String> headers = new LinkedHashMap<>();
        Resp(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
        Resp h(String k, String v) { headers.put(k, v); return this; }
    }

    static Resp json(int code, Object o) { return new Resp(code, "application/json; charset=utf-8", Json.write(o).getBytes(UTF8)); }
    static Resp empty(int code) { return new Resp(code, null, null); }
    static Resp err(int code, String msg) {
        return json(code, obj("name", reason(code), "message", msg, "code", 0, "status", code));
    }
    static Resp oauthErr(int code, String error, String desc) { return json(code, obj("error", error, "error_description", desc)); }
    static String reason(int c) {
        return switch (c) {
            case 400 -> "Bad Request"; case 401 -> "Unauthorized"; case 403 -> "Forbidden";
            case 404 -> "Not Found"; default -> "Error";
        };
    }

    static void handle(HttpExchange x) {
        Resp r;
        String what = x.getRequestMethod() + " " + x.getRequestURI();
        try {
            Req q = new Req(x);
            try {
                r = route(q);
            } catch (IllegalArgumentException | IndexOutOfBoundsException | ClassCastException e) {
                r = err(400, "Malformed request: " + e.getMessage());
            }
            String dev = q.header("X-Device-Id");
            System.out.println(what + " -> " + r.code + (dev != null ? " [device " + dev + "]" : ""));
        } catch (Exception e) {
            e.printStackTrace();
            r = err(500, e.toString());
        }
        try {
            r.headers.forEach(x.getResponseHeaders()::set);
            if (r.type != null) x.getResponseHeaders().set("Content-Type", r.type);
            boolean none = r.body == null || r.code == 204 || x.getRequestMethod().equals("HEAD");
            x.sendResponseHeaders(r.code, none ? -1 : r.body.length);
            if (!none) x.getResponseBody().write(r.body);
        } catch (Exception e) {
            System.out.println(what + " failed to answer: " + e);
        } finally {
            x.close();
        }
    }

    static Resp route(Req q) throws Exception {
        String p = q.path, m = q.method;
        if (p.startsWith("/api/")) return api(q, p.substring(5));
        if (p.equals("/authorize") && m.equals("GET")) return authorizePage(q.query, null, 200);
        if (p.equals("/authorize") && m.equals("POST")) return authorizeSubmit(q);
        if (p.equals("/token") && m.equals("POST")) return token(q);
        if (p.equals("/revoke") && m.equals("POST")) return revoke(q);
        if (p.equals("/user/user") && m.equals("GET")) return userInfo(q);
        String[] s = p.split("/");
        if (s.length == 6 && s[1].equals("devices") && s[3].equals("snapshot") && s[5].equals("data") && m.equals("GET"))
            return snapshot(q, s[2], s[4]);
        if (s.length == 4 && s[1].equals("archive") && m.equals("GET")) return archiveFile(q, s[2], s[3]);
        if (p.equals("/atv/intercom-picture/baner.jpg") && m.equals("GET")) return banner();
        return err(404, "No route for " + m + " " + p);
    }

    // ---------------------------------------------------------------- intercom (TD) API

    static Resp api(Req q, String p) {
        String m = q.method;
        String[] s = p.split("/");
        if (p.equals("auth") && m.equals("POST")) return partnerLogin(q);
        if (p.equals("get-cloud-access") && m.equals("POST")) return cloudAccess(q);
        TdToken t = tdToken(q.bearer());
        if (t == null) return err(401, "Your request was made with invalid credentials.");
        Map<String, Object> u = t.user();
        if (p.equals("auth")) {
            switch (m) {
                case "GET": return json(200, authJson(t));
                case "PUT": tdTokens.remove(t.token()); return json(202, authJson(issueTd(u, q)));
                case "DELETE": tdTokens.remove(t.token()); return empty(204);
            }
        }
        if (m.equals("GET") && p.equals("entrances")) {
            List<Object> list = new ArrayList<>();
            for (Object uid : L(u.get("entrances"))) list.add(entranceJson(entrance(uid.toString()), q.base()));
            return json(200, list);
        }
        if (m.equals("GET") && s[0].equals("entrances") && s.length >= 2 && s.length <= 3) {
            Map<String, Object> e = entrance(s[1]);
            if (e == null) return err(404, "Entrance " + s[1] + " not found.");
            if (!owns(u, e)) return err(403, "Entrance " + s[1] + " is not available to this user.");
            if (s.length == 2) return json(200, entranceJson(e, q.base()));
            if (s[2].equals("rtsp"))
                return ok(e, "VIDEO") ? json(200, rtsp(e, q.base())) : err(403, "Video is blocked: " + flag(e, "VIDEO"));
            if (s[2].equals("archive")) return archive(q, e);
        }
        if (m.equals("POST") && s[0].equals("open") && (s.length == 2 || s.length == 3)) {
            Map<String, Object> e;
            if (s.length == 2) {
                e = entrance(s[1]);
                if (e == null) return err(404, "Entrance " + s[1] + " not found.");
            } else {
                Map<String, Object> d = device(s[1]);
                if (d == null) return err(404, "Device " + s[1] + " not found.");
                if (!L(d.get("relays")).contains(parseLong(s[2])))
                    return err(404, "Device " + s[1] + " has no relay " + s[2] + ".");
                e = entranceOf(d);
            }
            if (!owns(u, e)) return err(403, "Entrance " + S(e, "uid") + " is not available to this user.");
            if (!ok(e, "OPEN_BUTTON")) return err(403, "Opening is blocked: " + flag(e, "OPEN_BUTTON"));
            // No door or relay is driven: once the ownership and OPEN_BUTTON checks pass, the stub
            // only prints the opening and answers 204.
            System.out.println("  opened " + S(e, "uid") + " (" + S(e, "title") + ") for user " + u.get("id"));
            return empty(204);
        }
        if (m.equals("GET") && s[0].equals("device") && s.length == 3 && s[2].equals("permission")) {
            Map<String, Object> d = device(s[1]);
            if (d == null) return err(404, "Device " + s[1] + " not found.");
            Map<String, Object> e = entranceOf(d);
            if (!owns(u, e)) return err(403, "Device " + s[1] + " is not available to this user.");
            return json(200, entranceJson(e, q.base()));
        }
        if (m.equals("GET") && p.equals("call-log")) return callLog(q, u);
        if (m.equals("GET") && p.equals("sip-account")) {
            List<Object> list = new ArrayList<>();
            for (Object a : L(u.get("sip"))) {
                Map<String, Object> sa = M(a);
                list.add(obj("LOGIN", S(sa, "LOGIN"), "PASSWORD", S(sa, "PASSWORD"), "DOMAIN", S(sa, "DOMAIN"), "PORT", S(sa, "PORT")));
            }
            return json(200, list);
        }
        if (m.equals("GET") && p.equals("should-show-banner")) return json(200, obj("result", Boolean.TRUE.equals(u.get("banner"))));
        if (m.equals("PUT") && p.equals("user-device")) {
            if (!q.isJson()) return err(400, "A JSON body is expected.");
            Map<String, Object> d = M(Json.parse(q.body));
            Object id = d.get("deviceId") != null ? d.get("deviceId") : q.header("X-Device-Id");
            if (id == null || d.get("pushToken") == null) return err(400, "deviceId and pushToken are required.");
            if (d.get("userId") != null && !String.valueOf(d.get("userId")).equals(String.valueOf(u.get("id"))))
                return err(403, "userId does not match the token.");
            // The registered push tokens only feed the count in the answer; nothing in the stub
            // ever sends a push to them.
            Map<String, Object> mine = devicesByUser.computeIfAbsent(u.get("id"), k -> new LinkedHashMap<>());
            boolean isNew = mine.put(id.toString(), d) == null;
            return json(isNew ? 201 : 200, "Device " + id + (isNew ? " added" : " updated") + "; user " + u.get("id") + " has " + mine.size() + " device(s)");
        }
        return err(404, "No route for " + m + " /api/" + p);
    }

    static Resp partnerLogin(Req q) {
        Map<String, String> f = q.params();
        String buyer = f.get("BUYER_ID"), login = f.get("LOGIN"), pass = f.get("PASS");
        if (buyer == null || login == null || pass == null) return err(400, "BUYER_ID, LOGIN and PASS are required.");
        for (Object o : users) {
            Map<String, Object> u = M(o);
            if (L(u.get("realms")).contains("td") && login.equals(S(u, "login")) && pass.equals(S(u, "password"))
                    && buyer.equals(S(u, "buyerId")))
                return json(200, authJson(issueTd(u, q)));
        }
        return err(401, "Wrong login or password.");
    }

    static Resp cloudAccess(Req q) {
        Map<String, String> f = q.params();
        Grant g = grant(f.get("jwt"));
        if (g == null) return err(401, "The identity token is unknown, expired or revoked.");
        if (!String.valueOf(f.get("buyerId")).equals(S(g.user, "buyerId")))
            return err(403, "The user does not belong to buyer " + f.get("buyerId") + ".");
        return json(200, authJson(issueTd(g.user, q)));
    }

    static TdToken issueTd(Map<String, Object> u, Req q) {
        long now = System.currentTimeMillis();
        TdToken t = new TdToken(randomHex(20), u, now, now + N(settings, "tdTokenDays", 30) * 86_400_000L, q.header("X-Device-Id"));
        tdTokens.put(t.token(), t);
        return t;
    }

    static TdToken tdToken(String token) {
        TdToken t = token == null ? null : tdTokens.get(token);
        if (t != null && t.end() < System.currentTimeMillis()) { tdTokens.remove(token); t = null; }
        return t;
    }

    static Map<String, Object> authJson(TdToken t) {
        Map<String, Object> u = t.user();
        return obj("TOKEN", t.token(), "ACCESS_BEGIN", local(t.begin()), "ACCESS_END", local(t.end()),
                "USER_ID", u.get("id"), "BUYER_ID", u.get("buyerId"), "LOGIN", S(u, "login"));
    }

    static Map<String, Object> entranceJson(Map<String, Object> e, String base) {
        Map<String, Object> o = obj("ENTRANCE_UID", S(e, "uid"), "TITLE", S(e, "title"), "ADDRESS", S(e, "address"));
        Map<String, Object> comments = M(e.get("comments"));
        for (String f : FLAGS) {
            String c = S(comments, f);
            o.put(f, obj("access", ok(e, f), "reason", flag(e, f), "comment", c == null ? "" : c));
        }
        o.put("RTSP", ok(e, "VIDEO") ? rtsp(e, base) : List.of());
        List<Object> snaps = new ArrayList<>();
        for (Object d : L(e.get("devices"))) snaps.add(snapshotUrl(base, S(M(d), "mac")));
        o.put("SNAPSHOT_URLS", snaps);
        o.put("ARCHIVE_ACCESS", ok(e, "ARCHIVE") && N(e, "archiveDays", 0) > 0);
        return o;
    }

    static List<Object> rtsp(Map<String, Object> e, String base) {
        List<Object> l = new ArrayList<>();
        // No RTSP service runs here. The URL names this HTTP host and port, and route() has no
        // /live path, so a player that opens it gets no stream.
        for (Object d : L(e.get("devices"))) l.add("rtsp://" + base.substring(7) + "/devices/" + S(M(d), "mac") + "/live/0");
        return l;
    }

    static String snapshotUrl(String base, String mac) {
        return base + "/devices/" + mac + "/snapshot/0/data?width=480&height=300";
    }

    static Resp archive(Req q, Map<String, Object> e) {
        long days = N(e, "archiveDays", 0), now = System.currentTimeMillis();
        if (days <= 0) return err(404, "Entrance " + S(e, "uid") + " keeps no archive.");
        if (!ok(e, "ARCHIVE")) return err(403, "Archive is blocked: " + flag(e, "ARCHIVE"));
        Long from = parseTime(q.query.get("START_TIME"));
        if (from == null) return err(400, "START_TIME must look like dd.MM.yyyy HH:mm");
        Long to = q.query.get("STOP_TIME") == null ? (Long) (from + 30 * 60_000L) : parseTime(q.query.get("STOP_TIME"));
        if (to == null || to <= from) return err(400, "STOP_TIME must look like dd.MM.yyyy HH:mm and be after START_TIME");
        if (from < now - days * 86_400_000L || from >= now)
            return err(404, "No archive for that time; entrance " + S(e, "uid") + " keeps " + days + " day(s).");
        String sid = randomHex(8), tok = randomHex(16);
        archives.put(sid, new ArchiveSession(tok, S(e, "uid"), from, Math.min(to, now), now + N(settings, "archiveTokenSeconds", 3600) * 1000));
        return json(200, obj("TOKEN", tok, "ARCHIVE", q.base() + "/archive/" + sid + "/index.m3u8"));
    }

    static Resp callLog(Req q, Map<String, Object> u) {
        Long from = parseTime(q.query.get("START_TIME")), to = parseTime(q.query.get("END_TIME"));
        if (from == null || to == null) return err(400, "START_TIME and END_TIME must look like yyyy-MM-dd HH:mm:ss");
        int perPage = (int) Math.max(1, Math.min(100, parseLong(q.query.getOrDefault("per-page", "20"))));
        List<Map<String, Object>> found = new ArrayList<>();
        for (Object c : L(u.get("calls"))) {
            Map<String, Object> call = M(c);
            long start = callStart(call);
            if (start >= from && start <= to) found.add(call);
        }
        found.sort(Comparator.comparingLong(c -> -callStart(c)));
        int pages = (found.size() + perPage - 1) / perPage;
        int page = (int) Math.max(1, parseLong(q.query.getOrDefault("page", "1")));
        List<Object> out = new ArrayList<>();
        for (int i = (page - 1) * perPage; i < Math.min(found.size(), page * perPage); i++) {
            Map<String, Object> c = found.get(i), e = entrance(S(c, "entrance"));
            long start = callStart(c);
            out.add(obj("ENTRANCES", List.of(obj("entranceUid", S(e, "uid"), "title", S(e, "title"), "address", S(e, "address"))),
                    "START", utc(start), "END", utc(start + N(c, "seconds", 30) * 1000),
                    "OPEN_TYPE", S(c, "open"), "CALL_TYPE", S(c, "type"),
                    "IMG", snapshotUrl(q.base(), S(M(L(e.get("devices")).get(0)), "mac"))));
        }
        return json(200, out).h("X-Pagination-Total-Count", "" + found.size()).h("X-Pagination-Page-Count", "" + pages)
                .h("X-Pagination-Current-Page", "" + page).h("X-Pagination-Per-Page", "" + perPage);
    }

    /** A call's start: minutesAgo before the server start, or daysAgo at "at" (local time). */
    static long callStart(Map<String, Object> c) {
        // Call times are not stored. They are placed relative to the server's start, so the same
        // data file gives a log that shifts with each restart. For example, minutesAgo 90 puts the
        // call 5,400,000 ms before STARTED.
        if (c.get("minutesAgo") != null) return STARTED - N(c, "minutesAgo", 0) * 60_000L;
        LocalDateTime day = Instant.ofEpochMilli(STARTED).atZone(zone).toLocalDate().minusDays(N(c, "daysAgo", 0))
                .atTime(LocalTime.parse(S(c, "at")));
        return day.atZone(zone).toInstant().toEpochMilli();
    }

    // ---------------------------------------------------------------- snapshots and archive files

    static Resp snapshot(Req q, String mac, String camera) throws Exception {
        Map<String, Object> d = device(mac);
        if (d == null || !camera.equals("0")) return err(404, "No camera " + camera + " on device " + mac + ".");
        int w = (int) Math.max(1, Math.min(1920, parseLong(q.query.getOrDefault("width", "480"))));
        int h = (int) Math.max(1, Math.min(1080, parseLong(q.query.getOrDefault("height", "300"))));
        // No camera is read. The image is a flat colour picked from the hash of the normalised
        // MAC, so each device keeps its own hue across requests. Width is clamped to 1..1920 and
        // height to 1..1080.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((normMac(mac).hashCode() & 0xffff) / 65536f, 0.45f, 0.75f));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(255, 255, 255, 90)); // a band that moves with the clock, so refreshes differ
        g.fillRect((int) (System.currentTimeMillis() / 1000 % 60 * w / 60), 0, Math.max(1, w / 30), h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Resp(200, "image/png", out.toByteArray()).h("Cache-Control", "no-store");
    }

    /** The TV "no intercom" screen's banner: a plain placeholder, one solid shape on a ground. */
    static Resp banner() throws Exception {
        BufferedImage img = new BufferedImage(960, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x26, 0x32, 0x38));
        g.fillRect(0, 0, 960, 300);
        g.setColor(new Color(0x4f, 0xc3, 0xf7));
        g.fillOval(380, 50, 200, 200);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return new Resp(200, "image/jpeg", out.toByteArray());
    }

    static Resp archiveFile(Req q, String sid, String name) {
        ArchiveSession a = archives.get(sid);
        if (a == null || a.exp() < System.currentTimeMillis()) return err(404, "Unknown or expired archive session.");
        if (!a.token().equals(q.bearer()) && !a.token().equals(q.query.get("token")))
            return err(401, "The archive TOKEN is expected as Authorization: Bearer.");
        if (!name.equals("index.m3u8")) return err(404, "The stub serves playlists only, no video segments.");
        // The playlist is built from the session alone: one entry per 10 seconds from its start to
        // its end, with the last entry shorter. For example, a 95-second session gives ten entries
        // named uid-0.ts to uid-9.ts, the last one #EXTINF:5.000. archiveFile answers 404 to every
        // segment name, so a player sees the timeline but gets no video.
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        b.append("#EXT-X-PROGRAM-DATE-TIME:").append(Instant.ofEpochMilli(a.from())).append('\n');
        for (long t = a.from(), n = 0; t < a.to(); t += 10_000, n++)
            b.append(String.format(Locale.ROOT, "#EXTINF:%.3f,\n%s-%d.ts\n", Math.min(10_000, a.to() - t) / 1000.0, a.uid(), n));
        b.append("#EXT-X-ENDLIST\n");
        return new Resp(200, "application/vnd.apple.mpegurl", b.toString().getBytes(UTF8));
    }

    // ---------------------------------------------------------------- identity server and user info

    static final String[] OAUTH_PARAMS = {"client_id", "redirect_uri", "response_type", "scope", "state", "code_challenge", "code_challenge_method", "nonce"};

    /** Checks the authorization request; null when it is acceptable, else an error text. */
    static String checkAuthorize(Map<String, String> p) {
        Map<String, Object> c = client(p.get("client_id"));
        if (c == null) return "Unknown client_id.";
        if (!L(c.get("redirects")).contains(p.get("redirect_uri"))) return "redirect_uri is not registered for this client.";
        if (!"code".equals(p.get("response_type"))) return "Only response_type=code is supported.";
        String m = p.getOrDefault("code_challenge_method", "plain");
        if (p.get("code_challenge") != null && !m.equals("S256") && !m.equals("plain")) return "Unsupported code_challenge_method.";
        return null;
    }

    static Resp authorizePage(Map<String, String> p, String message, int code) {
        String bad = checkAuthorize(p);
        if (bad != null) return new Resp(400, "text/html; charset=utf-8", page("<p>" + esc(bad) + "</p>").getBytes(UTF8));
        StringBuilder f = new StringBuilder("<form method=\"post\" action=\"/authorize\">\n");
        for (String k : OAUTH_PARAMS)
            if (p.get(k) != null) f.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(esc(p.get(k))).append("\">\n");
        f.append("<p><label>Login<br><input name=\"login\" autocomplete=\"username\" autofocus></label></p>\n")
         .append("<p><label>Password<br><input name=\"password\" type=\"password\" autocomplete=\"current-password\"></label></p>\n")
         .append("<p><button type=\"submit\">Sign in</button></p>\n</form>");
        String msg = message == null ? "" : "<p style=\"color:#c00\">" + esc(message) + "</p>\n";
        return new Resp(code, "text/html; charset=utf-8", page(msg + f).getBytes(UTF8));
    }

    static String page(String body) {
        return "<!doctype html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>Sign in</title></head>\n<body style=\"font-family:sans-serif;margin:2em\">\n<h1>Sign in</h1>\n" + body + "\n</body></html>\n";
    }

    static Resp authorizeSubmit(Req q) {
        Map<String, String> p = form(q.body);
        if (checkAuthorize(p) != null) return authorizePage(p, null, 400);
        Map<String, Object> u = null;
        for (Object o : users) {
            Map<String, Object> c = M(o);
            if (L(c.get("realms")).contains("id") && S(c, "login").equals(p.get("login")) && S(c, "password").equals(p.get("password"))) u = c;
        }
        if (u == null) return authorizePage(p, "Wrong login or password.", 401);
        String code = randomToken();
        String challenge = p.get("code_challenge");
        codes.put(code, new Code(u, p.get("client_id"), p.get("redirect_uri"), challenge,
                challenge == null ? null : p.getOrDefault("code_challenge_method", "plain"),
                System.currentTimeMillis() + N(settings, "codeSeconds", 300) * 1000));
        String r = p.get("redirect_uri");
        String loc = r + (r.contains("?") ? "&" : "?") + "code=" + enc(code) + (p.get("state") != null ? "&state=" + enc(p.get("state")) : "");
        return empty(302).h("Location", loc);
    }

    static Resp token(Req q) throws Exception {
        Map<String, String> f = q.params();
        String basic = q.header("Authorization");
        if (basic != null && basic.regionMatches(true, 0, "Basic ", 0, 6)) {
            String[] cs = new String(Base64.getDecoder().decode(basic.substring(6).trim()), UTF8).split(":", 2);
            f.putIfAbsent("client_id", URLDecoder.decode(cs[0], UTF8));
            if (cs.length > 1) f.putIfAbsent("client_secret", URLDecoder.decode(cs[1], UTF8));
        }
        String type = String.valueOf(f.get("grant_type"));
        Map<String, Object> c = client(f.get("client_id"));
        String secret = f.get("client_secret");
        if (c == null || (secret == null ? !type.equals("authorization_code") : !secret.equals(S(c, "secret"))))
            return oauthErr(401, "invalid_client", "Unknown client or wrong client_secret.");
        String clientId = S(c, "id");
        long now = System.currentTimeMillis();
        switch (type) {
            case "authorization_code": {
                Code code = f.get("code") == null ? null : codes.remove(f.get("code"));
                if (code == null || code.exp() < now || !code.clientId().equals(clientId)
                        || (f.get("redirect_uri") != null && !f.get("redirect_uri").equals(code.redirect())))
                    return oauthErr(400, "invalid_grant", "The code is unknown, used, expired or for another client/redirect_uri.");
                if (code.challenge() != null) {
                    String v = f.get("code_verifier");
                    String expect = v == null ? null : code.method().equals("S256")
                            ? b64(MessageDigest.getInstance("SHA-256").digest(v.getBytes(StandardCharsets.US_ASCII))) : v;
                    if (!code.challenge().equals(expect)) return oauthErr(400, "invalid_grant", "PKCE code_verifier does not match.");
                }
                return issueGrant(code.user(), clientId);
            }
            case "ip": {
                for (Object o : users) if (L(M(o).get("ips")).contains(q.remote)) return issueGrant(M(o), clientId);
                return oauthErr(401, "access_denied", "No user is configured for address " + q.remote + ".");
            }
            case "refresh_token": {
                Grant g = f.get("refresh_token") == null ? null : grantsByRefresh.get(f.get("refresh_token"));
                if (g == null || g.revoked || g.refreshExp < now || !g.clientId.equals(clientId))
                    return oauthErr(401, "invalid_grant", "The refresh token is unknown, expired or revoked.");
                g.revoked = true; // rotation: the old pair ends
                return issueGrant(g.user, clientId);
            }
            default:
                return oauthErr(400, "unsupported_grant_type", "grant_type " + type + " is not supported.");
        }
    }

    static Resp issueGrant(Map<String, Object> u, String clientId) {
        long now = System.currentTimeMillis(), ttl = N(settings, "accessTokenSeconds", 3600);
        Grant g = new Grant();
        g.jti = UUID.randomUUID().toString(); g.refresh = randomToken(); g.user = u; g.clientId = clientId;
        g.exp = now + ttl * 1000; g.refreshExp = now + N(settings, "refreshTokenDays", 30) * 86_400_000L;
        grantsByJti.put(g.jti, g); grantsByRefresh.put(g.refresh, g);
        String jwt = jwt(obj("jti", g.jti, "sub", S(u, "id"), "aud", clientId, "iat", now / 1000, "exp", g.exp / 1000));
        return json(200, obj("access_token", jwt, "refresh_token", g.refresh, "expires_in", ttl,
                "tokenType", "Bearer", "token_type", "Bearer")).h("Cache-Control", "no-store");
    }

    /** A live grant from a jti, a whole access JWT (signature checked) or, if allowRefresh, a refresh token. */
    static Grant grant(String t, boolean allowRefresh) {
        if (t == null) return null;
        Grant g = grantsByJti.get(t);
        String[] p = t.split("\\.");
        if (g == null && p.length == 3) {
            try {
                if (MessageDigest.isEqual(hmac(p[0] + "." + p[1]), Base64.getUrlDecoder().decode(p[2])))
                    g = grantsByJti.get(S(M(Json.parse(new String(Base64.getUrlDecoder().decode(p[1]), UTF8))), "jti"));
            } catch (RuntimeException e) { return null; }
        }
        if (g == null && allowRefresh) g = grantsByRefresh.get(t);
        if (g == null || g.revoked) return null;
        return allowRefresh || g.exp >= System.currentTimeMillis() ? g : null;
    }
    static Grant grant(String t) { return grant(t, false); }

    static Resp revoke(Req q) {
        Grant g = grant(q.params().get("token"), true);
        if (g != null) g.revoked = true;
        return json(200, obj("result", g != null));
    }

    static Resp userInfo(Req q) {
        Grant g = grant(q.bearer());
        if (g == null) return err(401, "A valid access token (its jti) is expected as Authorization: Bearer.");
        return json(200, obj("shortFio", S(g.user, "shortFio"), "USER_ID", S(g.user, "id")));
    }

    static String jwt(Map<String, Object> claims) {
        String hp = b64(Json.write(obj("alg", "HS256", "typ", "JWT")).getBytes(UTF8)) + "." + b64(Json.write(claims).getBytes(UTF8));
        return hp + "." + b64(hmac(hp));
    }

    static byte[] hmac(String s) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(JWT_KEY, "HmacSHA256"));
            return mac.doFinal(s.getBytes(UTF8));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    // ---------------------------------------------------------------- data look-ups and small helpers

    static Map<String, Object> client(String id) {
        for (Object o : clients) if (S(M(o), "id").equals(id)) return M(o);
        return null;
    }
    static Map<String, Object> entrance(String uid) {
        for (Object o : entrances) if (S(M(o), "uid").equals(uid)) return M(o);
        return null;
    }
    static String normMac(String mac) { return mac.replaceAll("[:\\-.]", "").toUpperCase(Locale.ROOT); }
    static Map<String, Object> device(String mac) {
        for (Object e : entrances)
            for (Object d : L(M(e).get("devices"))) if (normMac(S(M(d), "mac")).equals(normMac(mac))) return M(d);
        return null;
    }
    static Map<String, Object> entranceOf(Map<String, Object> device) {
        for (Object e : entrances) if (L(M(e).get("devices")).contains(device)) return M(e);
        return null;
    }
    static boolean owns(Map<String, Object> u, Map<String, Object> e) { return L(u.get("entrances")).contains(S(e, "uid")); }
    static String flag(Map<String, Object> e, String f) { String v = S(M(e.get("access")), f); return v == null ? "OK" : v; }
    static boolean ok(Map<String, Object> e, String f) { return flag(e, f).equals("OK"); }

    static String local(long ms) { return ISAPI.format(Instant.ofEpochMilli(ms).atZone(zone)); }
    static String utc(long ms) { return ISAPI.format(Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC)); }
    /** Local wall time in either of the app's formats (yyyy-MM-dd HH:mm:ss or dd.MM.yyyy HH:mm). */
    static Long parseTime(String s) {
        if (s == null) return null;
        for (DateTimeFormatter f : new DateTimeFormatter[]{ISAPI, ARCH}) {
            try { return LocalDateTime.parse(s.trim(), f).atZone(zone).toInstant().toEpochMilli(); } catch (Exception ignored) { }
        }
        return null;
    }
    static long parseLong(String s) {
        try { return Long.parseLong(s.trim()); } catch (Exception e) { throw new IllegalArgumentException("not a number: " + s); }
    }

    static Map<String, String> form(String s) {
        Map<String, String> r = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return r;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (kv.isEmpty()) continue;
            r.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF8));
        }
        return r;
    }
    static String enc(String s) { return URLEncoder.encode(s, UTF8); }
    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
    static String b64(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }
    static String randomToken() { byte[] b = new byte[24]; RND.nextBytes(b); return b64(b); }
    static String randomHex(int bytes) { byte[] b = new byte[bytes]; RND.nextBytes(b); return HexFormat.of().formatHex(b); }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
    @SuppressWarnings("unchecked") static Map<String, Object> M(Object o) {
        if (o != null && !(o instanceof Map)) throw new IllegalArgumentException("a JSON object is expected");
        return o == null ? new LinkedHashMap<>() : (Map<String, Object>) o;
    }
    @SuppressWarnings("unchecked") static List<Object> L(Object o) { return o instanceof List ? (List<Object>) o : List.of(); }
    static String S(Map<String, Object> m, String k) { Object v = m.get(k); return v == null ? null : v.toString(); }
    static long N(Map<String, Object> m, String k, long d) { return m.get(k) instanceof Number n ? n.longValue() : d; }

    /** A tiny JSON reader (objects, arrays, strings, numbers, true/false/null) and writer. */
    static final class Json {
        final String s; int i;
        Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            if (j.i != s.length()) throw j.bad();
            return v;
        }
        IllegalArgumentException bad() { return new IllegalArgumentException("bad JSON at offset " + i); }
        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        boolean eat(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
        void expect(char c) { if (!eat(c)) throw bad(); }

        Object value() {
            ws();
            if (i >= s.length()) throw bad();
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do { ws(); String k = string(); expect(':'); m.put(k, value()); } while (eat(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            for (Object lit : new Object[]{true, false, null})
                if (s.startsWith(String.valueOf(lit), i)) { i += String.valueOf(lit).length(); return lit; }
            int st = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            if (n.isEmpty()) throw bad();
            return n.matches("-?\\d{1,18}") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        String string() {
            if (i >= s.length() || s.charAt(i) != '"') throw bad();
            StringBuilder b = new StringBuilder();
            for (i++; ; ) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> b.append(e);
                }
            }
        }

        static String write(Object o) { StringBuilder b = new StringBuilder(); write(b, o); return b.toString(); }
        static void write(StringBuilder b, Object o) {
            if (o == null) b.append("null");
            else if (o instanceof Map<?, ?> m) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : m.entrySet()) { b.append(sep); quote(b, e.getKey().toString()); b.append(':'); write(b, e.getValue()); sep = ","; }
                b.append('}');
            } else if (o instanceof Collection<?> l) {
                b.append('[');
                String sep = "";
                for (Object v : l) { b.append(sep); write(b, v); sep = ","; }
                b.append(']');
            } else if (o instanceof Number || o instanceof Boolean) b.append(o);
            else quote(b, o.toString());
        }
        static void quote(StringBuilder b, String s) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
