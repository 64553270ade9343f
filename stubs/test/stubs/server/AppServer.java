// Stand-in for the app's own server (the origin that print.example, printhub.example and the
// other placeholder hosts stand for), which is not available here. One process on 127.0.0.1,
// plain http, state in memory, routed on /api/index.php?r=<path> as the app's client sends it.
// It holds accounts and phone sessions, the free plan with its monthly pages, billing that always
// answers unpaid, devices and printers, first-open presence, printer reports, legal documents,
// pairing and the private job queue (its envelopes by HTTPS, or by the relay's WebSocket once
// startRelay ran). The paired computers' side is in Computer.
// Start alone: mvn -q -B test-compile exec:java -Dexec.classpathScope=test
//   -Dexec.mainClass=stubs.server.AppServer -Dexec.args="8080 [email:password]"
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppServer {
    public static final int FREE_PAGES = 10;
    static final ZoneId ZONE = ZoneId.of("Europe/Bucharest");
    static final String UUID_RE = "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}";
    static final Pattern ITEM = Pattern.compile(
            "/(v1/devices|v2/private/jobs/by-key|v2/private/jobs|v2/lan/jobs|v2/lan/hints)/([a-f0-9-]{32,36})(/[a-z]+)?");
    static final SecureRandom RANDOM = new SecureRandom();

    /** Public site of the legal documents (the app opens them in a browser). */
    public String site = "https://print.example";
    public final String origin;
    public final List<Computer> computers = new ArrayList<>();
    public final List<JSONObject> reports = new ArrayList<>();
    final HttpServer http;
    final Map<String, User> users = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, String> bootstrapTokens = new HashMap<>();
    final Map<String, String> presence = new HashMap<>();
    final Map<String, Job> jobs = new HashMap<>();
    final Map<String, Computer.Pairing> pairings = new HashMap<>();
    final Map<String, JSONObject> hints = new HashMap<>();
    /** Relay tickets given out -> their job; relayUrl is set once startRelay ran. */
    final Map<String, Job> tickets = new HashMap<>();
    public volatile String relayUrl;
    MockWebServer relay;
    /** A status every API call answers with while set (a server outage), 0 for none. */
    public volatile int outage;

    public static final class User {
        public final String id = hex(16);
        String email = "", passwordHash = "", defaultPrinter = "";
        final LinkedHashSet<Computer> devices = new LinkedHashSet<>();
    }

    public static final class Installation {
        public final String id = hex(16);
        String name = "", version = "";
        final Map<String, Integer> used = new HashMap<>();
    }

    public static final class Session {
        public final String token = "iqu_" + hex(32);
        public final User user;
        public final Installation installation = new Installation();
        Session(User user) { this.user = user; }
    }

    static final class Job {
        final JSONObject json;
        final Session owner;
        Job(JSONObject json, Session owner) { this.json = json; this.owner = owner; }
    }

    static final class Fail extends Exception {
        final int status;
        Fail(int status, String code) { super(code); this.status = status; }
    }

    public AppServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/index.php", this::handle);
        http.createContext("/computer/pair", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
        origin = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        try {
            if (relay != null) relay.shutdown();
        } catch (IOException ignored) {
        }
    }

    /** Pages already printed this month on the installation of the phone with this token. */
    public synchronized void usePages(String token, int pages) {
        sessions.get(token).installation.used.merge(month(), pages, Integer::sum);
    }

    /** Starts the relay (a WebSocket server); from then on claimed jobs get relay descriptors. */
    public synchronized String startRelay() throws IOException {
        relay = new MockWebServer();
        relay.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                String auth = String.valueOf(request.getHeader("Authorization"));
                Job job;
                synchronized (AppServer.this) { job = tickets.remove(auth.replaceFirst("^Bearer ", "")); }
                return job == null || !"/v1/relay".equals(request.getPath()) ? new MockResponse().setResponseCode(401)
                        : new MockResponse().withWebSocketUpgrade(new RelaySession(job));
            }
        });
        relay.start(InetAddress.getLoopbackAddress(), 0);
        return relayUrl = "ws://127.0.0.1:" + relay.getPort() + "/v1/relay";
    }

    /** The computer's end of one relay session: ready, the envelope's bytes, then {"type":"end"}: it opens and prints it. */
    final class RelaySession extends WebSocketListener {
        final Job job;
        final Buffer received = new Buffer();

        RelaySession(Job job) { this.job = job; }

        @Override public void onOpen(WebSocket ws, Response response) { ws.send("{\"type\":\"ready\"}"); }

        @Override public void onMessage(WebSocket ws, ByteString bytes) { received.write(bytes); }

        @Override public void onMessage(WebSocket ws, String text) {
            try {
                if (!"end".equals(new JSONObject(text).optString("type"))) throw new Fail(400, "relay_message_invalid");
                synchronized (AppServer.this) {
                    envelope(job.owner, job, job.json.getString("private_attempt_id"), received.readString(StandardCharsets.US_ASCII));
                }
                ws.close(1000, "received");
            } catch (Exception e) {
                ws.close(4000, String.valueOf(e.getMessage()));
            }
        }
    }

    /** An e-mail account, as a computer's user would have registered it. */
    public synchronized User addAccount(String email, String password) {
        User user = new User();
        user.email = email;
        user.passwordHash = sha256(password);
        users.put(user.id, user);
        return user;
    }

    /** A computer on this server, signed in to the given account (or none, waiting for a pairing). */
    public synchronized Computer addComputer(User owner, String name, String... printers) throws Exception {
        Computer computer = new Computer(this, name, printers);
        computers.add(computer);
        if (owner != null) computer.link(owner);
        return computer;
    }

    public synchronized Session session(String token) { return sessions.get(token); }

    void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject out;
        try (InputStream in = ex.getRequestBody()) {
            byte[] raw = in.readNBytes(31_000_000);
            String query = ex.getRequestURI().getRawQuery(), path = "";
            for (String part : query == null ? new String[0] : query.split("&"))
                if (part.startsWith("r=")) path = URLDecoder.decode(part.substring(2), StandardCharsets.UTF_8);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            Session session = auth != null && auth.startsWith("Bearer ") ? session(auth.substring(7)) : null;
            if (auth != null && session == null) throw new Fail(401, "unauthorized");
            if (outage != 0) throw new Fail(outage, "server_unavailable");
            synchronized (this) {
                if (ex.getHttpContext().getPath().equals("/computer/pair")) out = computers.get(0).startPairing().toJson();
                else out = route(ex.getRequestMethod() + " " + path, raw, session, ex.getRequestHeaders().getFirst("X-QRI-Attempt"));
            }
        } catch (Exception e) {
            status = e instanceof Fail ? ((Fail) e).status : 400;
            out = new JSONObject(Map.of("error", e instanceof Fail ? Map.of("code", e.getMessage())
                    : Map.of("code", "bad_request", "message", String.valueOf(e))));
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    JSONObject route(String call, byte[] raw, Session s, String attempt) throws Exception {
        JSONObject b = raw.length == 0 || call.endsWith("/envelope") ? new JSONObject()
                : new JSONObject(new String(raw, StandardCharsets.UTF_8));
        switch (call) {
            case "POST /v2/mobile/bootstrap": return bootstrap(b);
            case "POST /v1/auth/login": return login(b);
            case "POST /v1/installation":
                need(s).installation.name = b.getString("name");
                s.installation.version = b.getString("version");
                return plan(s);
            case "GET /v1/entitlement": return plan(need(s));
            case "GET /v1/devices": return devices(need(s));
            case "GET /v1/printers/default": return printers(need(s));
            case "POST /v1/printers/default": return setDefault(need(s), b.getString("printer_id"));
            case "GET /v1/jobs": need(s); return new JSONObject().put("jobs", new JSONArray()); // legacy uploads are refused
            case "POST /v1/mobile-presence": return presence(s, b);
            case "GET /v1/mobile/access-code":
                need(s);
                return new JSONObject().put("access_code", new JSONObject().put("available", true));
            case "POST /v1/mobile/access-code": need(s); throw new Fail(403, "access_code_invalid"); // it makes no codes: every code is wrong
            case "GET /v1/billing/play/config": return billing(need(s));
            case "POST /v1/billing/play/verify":
            case "POST /v1/billing/play/restore/prepare": need(s); throw new Fail(400, "billing_purchase_invalid");
            case "POST /v1/printer-reports": return report(need(s), b);
            case "GET /v1/legal":
                return new JSONObject().put("published", true).put("terms_url", site + "/terms").put("privacy_url", site + "/privacy");
            case "POST /v2/private/pairing/key": return pairing(b).keyMaterial();
            case "POST /v1/pairing/request": return pairing(b).request(s, b);
            case "POST /v1/pairing/mobile-poll": return pairing(b).poll(b.getString("client_nonce"));
            case "POST /v2/private/pairing/manual/lookup": return lookup(b.getString("lookup_hash"));
            case "POST /v2/private/jobs": return createJob(need(s), b);
            case "POST /v2/lan/hints/requests": return hint(need(s), b);
        }
        Matcher m = ITEM.matcher(call.substring(call.indexOf(' ') + 1));
        if (!m.matches()) throw new Fail(404, "not_found");
        String kind = m.group(1), id = m.group(2), op = m.group(3) == null ? "" : m.group(3), method = call.substring(0, call.indexOf(' '));
        need(s);
        if (kind.equals("v1/devices") && op.equals("/revoke")) return revoke(s, id);
        if (kind.equals("v2/lan/jobs") && op.equals("/begin") && remaining(s) <= 0) throw new Fail(402, "quota_exceeded");
        if (kind.equals("v2/lan/jobs") && op.equals("/begin")) return plan(s).put("may_submit", true);
        if (kind.equals("v2/lan/hints") && op.isEmpty()) {
            JSONObject hint = hints.get(s.installation.id + "/" + id);
            if (hint == null) throw new Fail(404, "not_found");
            return hint;
        }
        if (kind.equals("v2/private/jobs/by-key")) {
            for (Job job : jobs.values())
                if (job.owner.installation == s.installation && job.json.getString("idempotency_key").equals(id)) return view(job);
            throw new Fail(404, "not_found");
        }
        Job job = jobs.get(id);
        if (!kind.equals("v2/private/jobs") || job == null || job.owner.installation != s.installation) throw new Fail(404, "not_found");
        switch (method + " " + op) {
            case "GET ": return view(job);
            case "POST /cancel": return cancel(job);
            case "POST /retarget": return retarget(s, job, b);
            case "POST /relay": return relay(job);
            case "PUT /envelope": return envelope(s, job, attempt, new String(raw, StandardCharsets.US_ASCII));
        }
        throw new Fail(404, "not_found");
    }

    static Session need(Session s) throws Exception {
        if (s == null) throw new Fail(401, "unauthorized");
        return s;
    }

    JSONObject bootstrap(JSONObject b) throws Exception {
        String proof = b.getString("proof");
        if (!proof.matches("[a-f0-9]{64}")) throw new Fail(422, "setup_proof_invalid");
        // The phone keeps its proof, so a retried bootstrap gets the same account back.
        Session s = sessions.get(bootstrapTokens.get(proof));
        if (s == null) {
            s = newSession(new User());
            s.installation.name = b.getString("name");
            s.installation.version = b.getString("version");
            bootstrapTokens.put(proof, s.token);
        }
        return account(s);
    }

    JSONObject login(JSONObject b) throws Exception {
        for (User user : users.values())
            if (!user.email.isEmpty() && user.email.equalsIgnoreCase(b.getString("email").trim())) {
                if (!user.passwordHash.equals(sha256(b.getString("password")))) break;
                return account(newSession(user));
            }
        throw new Fail(401, "invalid_credentials");
    }

    Session newSession(User user) {
        users.put(user.id, user);
        Session s = new Session(user);
        sessions.put(s.token, s);
        return s;
    }

    JSONObject account(Session s) throws Exception {
        return plan(s).put("user", user(s.user)).put("token", s.token);
    }

    /** The user as the calls that return it give it: its id, and its e-mail where it has one. */
    static JSONObject user(User user) throws Exception {
        return new JSONObject().put("id", user.id).putOpt("email", user.email.isEmpty() ? null : user.email);
    }

    static String month() { return YearMonth.now(ZONE).toString(); }

    int remaining(Session s) {
        return Math.max(0, FREE_PAGES - s.installation.used.getOrDefault(month(), 0));
    }

    /** The entitlement document: the plan stays free, billing is never available. */
    JSONObject plan(Session s) throws Exception {
        YearMonth month = YearMonth.now(ZONE);
        return new JSONObject()
                .put("installation", new JSONObject().put("id", s.installation.id).put("version", s.installation.version))
                .put("entitlement", new JSONObject().put("plan", "free").put("source", "free").put("billing_available", false))
                .put("usage", new JSONObject().put("month", month.toString()).put("timezone", ZONE.getId())
                        .put("reset_at", month.plusMonths(1).atDay(1).atStartOfDay(ZONE).toInstant().toString())
                        .put("limit", FREE_PAGES).put("used_pages", s.installation.used.getOrDefault(month.toString(), 0))
                        .put("reserved_pages", 0).put("remaining_pages", remaining(s)));
    }

    JSONObject billing(Session s) throws Exception {
        return new JSONObject().put("billing", new JSONObject().put("available", false)
                .put("product_id", "qri_premium").put("base_plan_id", "monthly")
                .put("obfuscated_account_id", sha256(s.user.id)).put("obfuscated_profile_id", sha256(s.installation.id))
                .put("privacy_url", site + "/privacy").put("terms_url", site + "/terms"));
    }

    JSONObject presence(Session s, JSONObject b) throws Exception {
        String proof = b.getString("proof");
        if (!proof.matches("[a-f0-9]{64}") || b.getString("name").isEmpty() || b.getString("version").isEmpty())
            throw new Fail(422, "presence_invalid");
        return new JSONObject().put("ok", true).put("linked", s != null).put("id", presence.computeIfAbsent(proof, p -> hex(16)));
    }

    JSONObject report(Session s, JSONObject b) throws Exception {
        if (!b.optBoolean("consent")) throw new Fail(422, "consent_required");
        String id = hex(16);
        reports.add(new JSONObject(b.toString()).put("report_id", id).put("account_id", s.user.id));
        return new JSONObject().put("ok", true).put("report_id", id);
    }

    JSONObject devices(Session s) throws Exception {
        JSONArray list = new JSONArray();
        for (Computer c : s.user.devices) {
            JSONArray printers = new JSONArray();
            for (Computer.Printer p : c.printers) printers.put(p.toJson(s.user.defaultPrinter));
            list.put(new JSONObject().put("id", c.id).put("canonical_device_id", c.id).put("version", c.version)
                    .put("name", c.name).put("online", c.online).put("printers", printers));
        }
        return new JSONObject().put("devices", list);
    }

    JSONObject printers(Session s) throws Exception {
        JSONArray list = new JSONArray();
        String chosen = "", computerDefault = "";
        for (Computer c : s.user.devices)
            for (Computer.Printer p : c.printers) {
                list.put(p.toJson(s.user.defaultPrinter));
                if (p.id.equals(s.user.defaultPrinter)) chosen = p.id;
                if (p.isDefault && computerDefault.isEmpty()) computerDefault = p.id;
            }
        JSONObject out = new JSONObject().put("printers", list);
        String id = chosen.isEmpty() ? computerDefault : chosen;
        return id.isEmpty() ? out : out.put("printer_id", id);
    }

    JSONObject setDefault(Session s, String printerId) throws Exception {
        printer(s, printerId);
        s.user.defaultPrinter = printerId;
        return new JSONObject().put("ok", true).put("printer_id", printerId);
    }

    Computer.Printer printer(Session s, String printerId) throws Exception {
        for (Computer c : s.user.devices)
            for (Computer.Printer p : c.printers) if (p.id.equals(printerId)) return p;
        throw new Fail(404, "printer_not_found");
    }

    JSONObject revoke(Session s, String deviceId) throws Exception {
        Computer c = device(s, deviceId);
        s.user.devices.remove(c);
        c.users.remove(s.user);
        for (Session other : sessions.values()) if (other.user == s.user) c.grants.remove(other.installation.id);
        return new JSONObject().put("ok", true);
    }

    Computer device(Session s, String deviceId) throws Exception {
        for (Computer c : s.user.devices) if (c.id.equals(deviceId)) return c;
        throw new Fail(403, "grant_revoked");
    }

    Computer.Pairing pairing(JSONObject b) throws Exception {
        Computer.Pairing p = pairings.get(b.getString("pairing_id"));
        if (p == null) throw new Fail(404, "pairing_not_found");
        if (b.has("qr_secret") && !p.secret.equals(b.getString("qr_secret"))) throw new Fail(403, "pairing_secret_invalid");
        return p;
    }

    JSONObject lookup(String lookupHash) throws Exception {
        for (Computer.Pairing p : pairings.values())
            if (lookupHash.equals(sha256("qri-manual-v1:" + p.code)) && p.live()) return new JSONObject().put("ticket", p.ticket());
        throw new Fail(404, "manual_code_not_found");
    }

    /** Creates a private job toward a paired computer (idempotent on the phone's local id). */
    JSONObject createJob(Session s, JSONObject b) throws Exception {
        String key = b.getString("idempotency_key");
        if (!key.matches(UUID_RE)) throw new Fail(422, "idempotency_key_invalid");
        for (Job job : jobs.values())
            if (job.owner.installation == s.installation && job.json.getString("idempotency_key").equals(key)) return view(job);
        JSONObject json = new JSONObject();
        for (String field : new String[]{"idempotency_key", "device_id", "printer_id", "sender_kid", "recipient_kid", "copies", "color", "duplex", "paper"})
            json.put(field, b.get(field));
        target(s, json);
        int copies = b.getInt("copies");
        if (copies < 1 || copies > 99 || !b.getString("color").matches("mono|color") || !b.getString("duplex").matches("simplex|long_edge|short_edge"))
            throw new Fail(422, "options_invalid");
        if (remaining(s) <= 0) throw new Fail(402, "quota_exceeded");
        json.put("id", hex(16)).put("installation_id", s.installation.id).put("status", "queued")
                .put("private_attempt_id", JSONObject.NULL).put("resubmit_count", 0);
        Job job = new Job(json, s);
        jobs.put(json.getString("id"), job);
        return new JSONObject().put("job", touch(job));
    }

    /** Checks that the job's device, printer, options and keys belong to this phone's pairing. */
    Computer target(Session s, JSONObject job) throws Exception {
        Computer c = device(s, job.getString("device_id"));
        JSONObject grant = c.grants.get(s.installation.id);
        if (grant == null || !grant.getString("sender_kid").equals(job.getString("sender_kid"))) throw new Fail(403, "grant_revoked");
        if (!c.kid.equals(job.getString("recipient_kid"))) throw new Fail(409, "private_key_changed");
        Computer.Printer p = c.printer(job.getString("printer_id"));
        if (p == null) throw new Fail(404, "printer_not_found");
        if (!p.supports(job.getString("paper"), job.getString("color"), job.getString("duplex"))) throw new Fail(422, "options_invalid");
        return c;
    }

    static JSONObject touch(Job job) throws Exception {
        job.json.put("updated_at", Instant.now().toString());
        return job.json;
    }

    /** The job as the phone reads it; the computer claims queued jobs on its printers when online. */
    JSONObject view(Job job) throws Exception {
        Computer c = null;
        for (Computer each : computers) if (each.id.equals(job.json.getString("device_id"))) c = each;
        if (c != null && "queued".equals(job.json.getString("status")) && c.claims(job.json.getString("printer_id")))
            touch(job).put("status", "claimed").put("private_attempt_id", UUID.randomUUID().toString());
        job.json.put("can_retarget", "queued".equals(job.json.getString("status")) && job.json.getInt("resubmit_count") == 0);
        return new JSONObject().put("job", new JSONObject(job.json.toString()));
    }

    JSONObject cancel(Job job) throws Exception {
        if (!job.json.getString("status").matches("queued|claimed")) throw new Fail(409, "job_not_cancellable");
        touch(job).put("status", "cancelled").put("private_attempt_id", JSONObject.NULL);
        return view(job);
    }

    JSONObject retarget(Session s, Job job, JSONObject b) throws Exception {
        JSONObject j = job.json;
        if (!"queued".equals(j.getString("status")) || j.getInt("resubmit_count") != 0
                || !j.getString("device_id").equals(b.getString("expected_device_id"))
                || !j.getString("printer_id").equals(b.getString("expected_printer_id"))
                || !j.getString("recipient_kid").equals(b.getString("expected_recipient_kid")))
            throw new Fail(409, "target_move_not_allowed");
        JSONObject moved = new JSONObject(j.toString());
        for (String field : new String[]{"device_id", "printer_id", "sender_kid", "recipient_kid"}) moved.put(field, b.getString(field));
        try {
            target(s, moved);
        } catch (Fail f) {
            throw new Fail(409, f.status == 403 ? "grant_revoked" : "target_move_not_allowed");
        }
        for (String field : new String[]{"device_id", "printer_id", "sender_kid", "recipient_kid"}) j.put(field, b.getString(field));
        touch(job).put("resubmit_count", 1);
        return view(job);
    }

    JSONObject relay(Job job) throws Exception {
        if (!"claimed".equals(job.json.getString("status"))) throw new Fail(409, "attempt_not_active");
        Instant now = Instant.now();
        if (relayUrl != null) {
            String ticket = hex(8) + "." + hex(8) + "." + hex(8);
            tickets.put(ticket, job);
            return new JSONObject().put("relay_url", relayUrl).put("ticket", ticket).put("job_id", job.json.getString("id"))
                    .put("private_attempt_id", job.json.getString("private_attempt_id"))
                    .put("expires_at", now.plusSeconds(100).toString()).put("lease_expires_at", now.plusSeconds(300).toString());
        }
        return new JSONObject().put("transport", "buffered_https_v1").put("job_id", job.json.getString("id"))
                .put("private_attempt_id", job.json.getString("private_attempt_id"))
                .put("expires_at", now.plusSeconds(120).toString()).put("lease_expires_at", now.plusSeconds(300).toString());
    }

    /** The uploaded envelope goes to the computer, which opens it and prints it: the job becomes submitted. */
    JSONObject envelope(Session s, Job job, String attempt, String compact) throws Exception {
        if (!"claimed".equals(job.json.getString("status")) || !job.json.getString("private_attempt_id").equals(attempt))
            throw new Fail(409, "attempt_not_active");
        Computer c = target(s, job.json);
        int pages = c.print(compact) * job.json.getInt("copies");
        if (pages > remaining(s)) {
            touch(job).put("status", "failed").put("error_code", "quota_exceeded");
        } else {
            s.installation.used.merge(month(), pages, Integer::sum);
            touch(job).put("status", "submitted");
        }
        return new JSONObject().put("ok", true).put("status", "received");
    }

    JSONObject hint(Session s, JSONObject b) throws Exception {
        Computer c = device(s, b.getString("device_id"));
        JSONObject grant = c.grants.get(s.installation.id);
        if (grant == null) throw new Fail(403, "grant_revoked");
        JSONObject answer = c.answerHint(b.getString("envelope"), grant, b.getString("request_id"), s.installation.id);
        hints.put(s.installation.id + "/" + b.getString("request_id"), answer);
        return answer;
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) out.append(String.format("%02x", value & 255));
        return out.toString();
    }

    static String sha256(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Arguments: [port (0 = any)] [email:password ...]. Prints the origin; GET /computer/pair gives a pairing QR and code. */
    public static void main(String[] args) throws Exception {
        AppServer server = new AppServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        User owner = null;
        for (int i = 1; i < args.length; i++) {
            int colon = args[i].indexOf(':');
            owner = server.addAccount(args[i].substring(0, colon), args[i].substring(colon + 1));
        }
        server.addComputer(owner, "Windows PC", "Office Laser", "Photo Inkjet");
        System.out.println("server: " + server.origin + "  (pairing QR and code: " + server.origin + "/computer/pair)");
    }
}
