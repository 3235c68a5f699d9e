// A small working stand-in for the app's backend, which can't be had here. Everything is kept in memory:
// accounts, sessions, devices, the free plan's flare quota, phone codes, family invites and health, remote
// commands and an email log. Tests start it in-process with start(8787); main runs it on its own.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.*;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendStub {
    static final int FREE_LIMIT = 1, FAMILY_SEATS = 5, MIN_PASSWORD = 8;
    static final SecureRandom RANDOM = new SecureRandom();
    static HttpServer server;
    static long nextId = 1;
    static final Map<String, Account> accounts = new HashMap<>(); // by lower-case email
    static final Map<String, Device> sessions = new HashMap<>(); // by token
    static final Map<String, Invite> invites = new HashMap<>(); // by token
    static final Map<Long, String[]> verifications = new HashMap<>(); // id -> {email, phone, code}
    static final Map<Long, JSONObject> acks = new HashMap<>();

    static final class Account {
        final String id = "acct-" + nextId++, email, password;
        String plan = "free", phone = "";
        boolean phoneVerified, reminders = true;
        int thresholdSeconds = 86400, soundStops;
        final List<Device> devices = new ArrayList<>();
        final List<JSONObject> flares = new ArrayList<>();
        final List<JSONObject> emails = new ArrayList<>();
        Account(String email, String password) { this.email = email; this.password = password; }
    }

    static final class Device {
        final long id = nextId++;
        final Account account;
        final String deviceId;
        final boolean member; // joined the owner's Family plan through an invite
        String label = "SignalFlare app", phone = "";
        long lastSeen = System.currentTimeMillis();
        final ArrayDeque<JSONObject> commands = new ArrayDeque<>();
        Device(Account account, String deviceId, boolean member) { this.account = account; this.deviceId = deviceId; this.member = member; }
    }

    static final class Invite {
        final String token, code;
        final Account owner;
        Invite(String token, String code, Account owner) { this.token = token; this.code = code; this.owner = owner; }
    }

    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Backend stub at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8787));
    }

    /** Starts the server once; later calls return the same base URL. */
    public static synchronized String start(int port) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
            server.createContext("/", BackendStub::handle);
            server.start();
        }
        return base();
    }

    static String base() { return "http://localhost:" + server.getAddress().getPort(); }

    // Test-only calls: billing and the ring web page are not part of the stand-in.
    public static synchronized void setPlan(String email, String plan) { account(email).plan = plan; }

    /** Queues an action for every device of the account; returns the command id. */
    public static synchronized long queueCommand(String email, String action) throws JSONException {
        long id = nextId++;
        for (Device d : account(email).devices) d.commands.add(new JSONObject().put("id", id).put("action", action));
        return id;
    }

    public static synchronized JSONObject ack(long id) { return acks.get(id); }

    public static synchronized int soundStops(String email) { return account(email).soundStops; }

    public static synchronized List<JSONObject> flares(String email) { return new ArrayList<>(account(email).flares); }

    static Account account(String email) {
        Account a = accounts.get(email.trim().toLowerCase(Locale.ROOT));
        if (a == null) throw new IllegalArgumentException("no account " + email);
        return a;
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject in = text.isBlank() ? new JSONObject() : new JSONObject(text);
            reply = route(ex.getRequestMethod() + " " + ex.getRequestURI().getPath(), in,
                    Objects.toString(ex.getRequestHeaders().getFirst("Authorization"), ""));
        } catch (Fail f) {
            status = f.status;
            reply = error(f.getMessage());
        } catch (JSONException e) {
            status = 400;
            reply = error("Bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            reply = error(e.toString());
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    static JSONObject error(String message) {
        try { return new JSONObject().put("error", message); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    static JSONObject route(String call, JSONObject in, String auth) throws JSONException {
        switch (call) {
            case "POST /api/app/register": return register(in);
            case "POST /api/app/login": return login(in);
            case "POST /api/app/family/enroll": return enroll(in);
        }
        Device d = sessions.get(auth.replaceFirst("^Bearer ", ""));
        if (d == null) throw new Fail(401, "Sign in required");
        d.lastSeen = System.currentTimeMillis();
        Account a = d.account;
        JSONObject ok = new JSONObject().put("ok", true);
        switch (call) {
            case "GET /api/app/entitlement": return entitlement(d);
            case "POST /api/flare":
                a.flares.add(in.put("received_at", System.currentTimeMillis()));
                return ok.put("used", used(a));
            case "POST /api/app/email/send": {
                JSONArray to = in.getJSONArray("to");
                if (to.length() == 0) throw new Fail(400, "No recipients");
                for (int i = 0; i < to.length(); i++) // newest first, a send's recipients in order
                    a.emails.add(i, new JSONObject().put("recipient", to.getString(i)).put("subject", in.optString("subject"))
                            .put("kind", in.optString("kind")).put("success", true).put("detail", "")
                            .put("sent_at", Instant.now().toString()));
                return new JSONObject().put("sent", to.length());
            }
            case "GET /api/app/email/log": return new JSONObject().put("entries", new JSONArray(a.emails));
            case "POST /api/app/phone/start": {
                String phone = in.optString("phone").trim();
                if (phone.isEmpty()) throw new Fail(400, "Enter a phone number");
                long id = nextId++;
                String code = String.format("%06d", RANDOM.nextInt(1_000_000));
                verifications.put(id, new String[] {a.email, phone, code});
                return new JSONObject().put("verification_id", id).put("phone", phone)
                        .put("message", "Your Signal Flare verification code is " + code);
            }
            case "POST /api/app/phone/verify": {
                String[] v = verifications.get(in.optLong("verification_id"));
                if (v == null || !v[0].equals(a.email)) throw new Fail(404, "Verification not found");
                if (!v[2].equals(in.optString("code").trim())) throw new Fail(400, "Wrong code");
                verifications.remove(in.optLong("verification_id"));
                a.phone = v[1];
                a.phoneVerified = true;
                return ok;
            }
            case "GET /api/app/phone/status": return new JSONObject().put("phone", a.phone).put("verified", a.phoneVerified);
            case "POST /api/app/device/label":
                d.label = in.optString("label").trim().isEmpty() ? d.label : in.optString("label").trim();
                return ok;
            case "POST /api/app/family/invite": return invite(d);
            case "GET /api/app/family/health": return health(d);
            case "POST /api/app/family/health": {
                owner(d);
                int seconds = in.optInt("threshold_seconds");
                if (seconds < 60) throw new Fail(400, "The threshold must be at least one minute");
                a.thresholdSeconds = seconds;
                a.reminders = in.optBoolean("reminders_enabled", a.reminders);
                return ok;
            }
            case "POST /api/app/family/device/remove": {
                owner(d);
                Device x = a.devices.stream().filter(it -> it.id == in.optLong("id")).findFirst()
                        .orElseThrow(() -> new Fail(404, "Device not found"));
                if (x == d) throw new Fail(400, "This device can't remove itself");
                a.devices.remove(x);
                sessions.values().removeIf(it -> it == x);
                return ok;
            }
            case "GET /api/app/commands/poll": {
                JSONObject c = d.commands.poll();
                return new JSONObject().put("command", c == null ? JSONObject.NULL : c);
            }
            case "POST /api/app/commands/ack": acks.put(in.getLong("id"), in); return ok;
            case "POST /api/app/commands/sound-stopped": a.soundStops++; return ok;
            default: throw new Fail(404, "Unknown call " + call);
        }
    }

    static JSONObject register(JSONObject in) throws JSONException {
        String email = in.optString("email").trim().toLowerCase(Locale.ROOT);
        if (!email.matches("[^@\\s]+@[^@\\s]+")) throw new Fail(400, "Enter a valid email address");
        if (in.optString("password").length() < MIN_PASSWORD) throw new Fail(400, "Password must be at least 8 characters");
        if (accounts.containsKey(email)) throw new Fail(409, "Email already registered");
        Account a = new Account(email, in.optString("password"));
        accounts.put(email, a);
        return signIn(a, in, false);
    }

    static JSONObject login(JSONObject in) throws JSONException {
        Account a = accounts.get(in.optString("email").trim().toLowerCase(Locale.ROOT));
        if (a == null || !a.password.equals(in.optString("password"))) throw new Fail(401, "Wrong email or password");
        return signIn(a, in, false);
    }

    static JSONObject enroll(JSONObject in) throws JSONException {
        String code = in.optString("code").trim();
        Invite inv = in.has("token") ? invites.get(in.optString("token"))
                : invites.values().stream().filter(i -> i.code.equalsIgnoreCase(code)).findFirst().orElse(null);
        if (inv == null) throw new Fail(404, "This invite is not valid or was already used");
        if (in.optString("password").length() < MIN_PASSWORD) throw new Fail(400, "Password must be at least 8 characters");
        if (inv.owner.devices.size() >= FAMILY_SEATS) throw new Fail(400, "All Family plan seats are taken");
        invites.remove(inv.token);
        return signIn(inv.owner, in, true);
    }

    /** Finds or adds the caller's device in the account and opens a new session for it. */
    static JSONObject signIn(Account a, JSONObject in, boolean member) throws JSONException {
        String deviceId = in.optString("device_id");
        Device d = a.devices.stream().filter(it -> it.deviceId.equals(deviceId)).findFirst().orElse(null);
        if (d == null) a.devices.add(d = new Device(a, deviceId, member));
        if (!in.optString("device_name").isBlank()) d.label = in.optString("device_name").trim();
        if (member) d.phone = in.optString("phone").trim();
        String token = UUID.randomUUID().toString().replace("-", "") + Long.toHexString(RANDOM.nextLong());
        sessions.put(token, d);
        return new JSONObject().put("token", token).put("webhook_url", base() + "/api/flare").put("account_id", a.id)
                .put("email", a.email).put("plan", a.plan).put("pro", !a.plan.equals("free"))
                .put("phone", member ? d.phone : a.phone);
    }

    /** Non-test flares received this calendar month (UTC). */
    static int used(Account a) {
        YearMonth now = YearMonth.now(ZoneOffset.UTC);
        return (int) a.flares.stream().filter(f -> !f.optBoolean("is_test")
                && YearMonth.from(Instant.ofEpochMilli(f.optLong("received_at")).atZone(ZoneOffset.UTC)).equals(now)).count();
    }

    static JSONObject entitlement(Device d) throws JSONException {
        Account a = d.account;
        boolean free = a.plan.equals("free"), family = a.plan.equals("family");
        int used = used(a);
        return new JSONObject().put("plan", a.plan).put("used", used)
                .put("limit", free ? FREE_LIMIT : JSONObject.NULL).put("locked", free && used >= FREE_LIMIT)
                .put("seats_used", family ? a.devices.size() : 0).put("seats_limit", family ? FAMILY_SEATS : JSONObject.NULL)
                .put("family_owner", family && !d.member).put("alert_email", a.email);
    }

    static void owner(Device d) {
        if (d.member) throw new Fail(403, "Only the Family plan owner can do this");
    }

    static JSONObject invite(Device d) throws JSONException {
        owner(d);
        Account a = d.account;
        if (!a.plan.equals("family")) throw new Fail(403, "Invites need the Family plan");
        if (a.devices.size() >= FAMILY_SEATS) throw new Fail(400, "All Family plan seats are taken");
        String token = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE), alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) code.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        invites.put(token, new Invite(token, code.toString(), a));
        return new JSONObject().put("url", "https://app-backend.example/join/" + token).put("code", code.toString())
                .put("used", a.devices.size()).put("limit", FAMILY_SEATS);
    }

    static JSONObject health(Device d) throws JSONException {
        Account a = d.account;
        long now = System.currentTimeMillis();
        JSONArray list = new JSONArray();
        for (Device x : a.devices)
            list.put(new JSONObject().put("id", x.id).put("label", x.label).put("current", x == d)
                    .put("healthy", now - x.lastSeen <= a.thresholdSeconds * 1000L)
                    .put("last_seen", Instant.ofEpochMilli(x.lastSeen).toString()).put("phone", x.phone));
        return new JSONObject().put("threshold_seconds", a.thresholdSeconds).put("reminders_enabled", a.reminders)
                .put("owner", !d.member).put("devices", list);
    }
}
