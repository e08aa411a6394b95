/*
 * Stand-in for the operator's back end (config, sign-in, anti-addiction, billing, coupons, notices),
 * for tests and the example only; it is not part of the SDK. A plain local HTTP server on
 * 127.0.0.1 with a free port, started in-process. Point the SDK at it with sdk_ext.properties:
 * sdk_api_domain=baseUrl(), sdk_anti_heartbeat_url=heartbeatUrl(), sdk_crash_report_url=crashReportUrl().
 * Every answer is computed from the request and the state kept here (users made by their first
 * login, game accounts, tokens, real names, roles, orders...). The envelope is the SDK's:
 * {"code": 0 | error, "message": text, "result": {..}}, the heartbeat's code is 200 when fine.
 * The billing side answers "not paid": only a test's own setPaid(orderId) makes an order paid.
 * conf.json holds the config a known game gets, texts.json the texts of popups and labels,
 * users.json the users it holds from the start (a name and password, a real name).
 */
package com.mivaria.stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackendServer {
    public static final String GAME_ID = "10001";
    public static final int E_NONE = 1;              // nothing to show / not so
    public static final int E_GAME = 100001;         // unknown game id
    public static final int E_PARAM = 100400;        // bad or missing parameter
    public static final int E_TOKEN = 100401;        // login token unknown or expired
    public static final int E_LOGIN = 100403;        // wrong account, password or code
    public static final int E_CODE_EXPIRED = 100103; // a client-login code that is not (or no longer) valid
    public static final int E_TOO_OFTEN = 100429;
    public static final int KICKED = -904;
    public static final int SMS_INTERVAL = 60;
    public static final int MAX_ACCOUNTS = 5;
    public static final String NOT_PAID = "Not paid";

    interface Handler {
        JSONObject answer(Call c) throws Exception;
    }

    interface GameHandler {
        JSONObject answer(Call c, String game) throws Exception;
    }

    interface SessionHandler {
        JSONObject answer(Call c, Session s) throws Exception;
    }

    interface SchemesHandler {
        JSONObject answer(Call c, List<JSONObject> schemes) throws Exception;
    }

    /** One request: its endpoint ("conf", "passport/sms-send"), query and form parameters, headers. */
    public static class Call {
        public final String endpoint;
        public final String apiUrl;
        public final Map<String, String> params;
        public final com.sun.net.httpserver.Headers headers;
        public final JSONObject device;

        Call(String endpoint, String apiUrl, Map<String, String> params, com.sun.net.httpserver.Headers headers) {
            this.endpoint = endpoint;
            this.apiUrl = apiUrl;
            this.params = params;
            this.headers = headers;
            JSONObject d;
            try {
                d = new JSONObject(p("device"));
            } catch (Exception e) {
                d = new JSONObject();
            }
            device = d;
        }

        public String p(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }

        /** The platform token (the MTOKEN header, any case). */
        public String mtoken() {
            String v = headers.getFirst("MTOKEN");
            return v == null ? "" : v;
        }
    }

    public static class User {
        public String uid, login, password = "", nick, realName = "", idCard = "", antiToken;
        public long minorSeconds;
        /** The ID number the user's channel account holds (realname-channel copies it); popups queued for the next heartbeats. */
        public String channelIdCard = "";
        public final List<String> antiPopups = new ArrayList<>();
        public final Map<String, List<Account>> accounts = new HashMap<>();
        public final List<JSONObject> coupons = new ArrayList<>();
        public final Set<String> readNotices = new HashSet<>();
    }

    public static class Account {
        public String name, alias, gameToken = "";
        public long createAt, lastLoginAt;
        public boolean registered, isDefault;
        public final Map<String, JSONObject> roles = new LinkedHashMap<>();
    }

    public static class Session {
        public final User user;
        public final String game;

        Session(User user, String game) {
            this.user = user;
            this.game = game;
        }
    }

    public static class Order {
        public String id, uid, commodity, channel;
        public double money;
        public boolean paid;
    }

    public final HttpServer http;
    public final Map<String, Handler> routes = new HashMap<>();
    /** The config of a known game ("${base}" and "${api}" are put in when served); tests may change blocks. */
    public final JSONObject conf;
    public final JSONObject texts;
    public final Set<String> games = new HashSet<>();
    public final Map<String, User> users = new HashMap<>();          // by login name (mobile or username)
    public final Map<String, Session> sessions = new HashMap<>();    // by platform token
    public final Map<String, Account> gameTokens = new HashMap<>();  // every game token handed out
    public final Map<String, String> smsCodes = new HashMap<>();     // mobile -> last code sent
    public final Map<String, Long> smsSentAt = new HashMap<>();
    public final Map<String, User> loginCodes = new HashMap<>();     // one-time client-login codes
    public final Map<String, Order> orders = new LinkedHashMap<>();
    public final Map<String, String> notices = new LinkedHashMap<>(); // type -> text
    public final Set<String> acceptedAgreements = new HashSet<>();    // "<uid or device>@<version>"
    public final List<Map<String, String>> actions = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> events = new CopyOnWriteArrayList<>();
    public final List<Call> calls = new CopyOnWriteArrayList<>();
    /** Chat media uploaded, by the url handed back. */
    public final Map<String, byte[]> uploads = new LinkedHashMap<>();
    /** The day ages are counted on; the seconds of play a minor has (summed from the heartbeats). */
    public LocalDate today = LocalDate.now();
    public long minorAllowanceSeconds = 3600;
    /** The next heartbeats that fail with a server error, as when the anti service is down. */
    public int heartbeatFailures;
    /** While set, no request gets an answer (the client times out), as when the network is down. */
    public volatile boolean offline;
    /** A newer version of the game, when the server was told there is one. */
    public JSONObject upgrade;
    public byte[] upgradeApk;
    public final SecureRandom random = new SecureRandom();
    public int serial = 1000;

    public BackendServer() throws Exception {
        conf = new JSONObject(load("conf.json"));
        texts = new JSONObject(load("texts.json"));
        JSONArray seeds = new JSONArray(load("users.json")); // users it holds from the start
        for (int i = 0; i < seeds.length(); i++) {
            seed(seeds.getJSONObject(i));
        }
        for (java.util.Iterator<String> types = texts.getJSONObject("notices").keys(); types.hasNext(); ) {
            String type = types.next();
            notices.put(type, texts.getJSONObject("notices").getString(type)); // every user's unread notices at start
        }
        games.add(GAME_ID);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::handle);
        routes.put("conf", known(this::conf));
        routes.put("game-upgrade", known(this::gameUpgrade));
        routes.put("report-action", c -> record(actions, c));
        routes.put("report-tracker", c -> record(events, c));
        routes.put("oauth-check", signedIn(this::oauthCheck));
        routes.put("label-single", this::labelSingle);
        routes.put("gameAgreement-index", this::agreementIndex);
        routes.put("gameAgreement-saveLog", this::agreementSaveLog);
        routes.put("passport/sms-send", known(this::smsSend));
        routes.put("passport/sms-login", known(this::smsLogin));
        routes.put("passport/password-login", known(this::passwordLogin));
        routes.put("passport/onekey-login", known(this::onekeyLogin));
        routes.put("passport/client-grant", known(this::clientGrant));
        routes.put("passport/client-login", known(this::clientLogin));
        routes.put("passport/client-code", signedIn(this::clientCode));
        routes.put("info/user-detail", signedIn(this::userDetail));
        routes.put("passport/game-accounts", signedIn(this::gameAccounts));
        routes.put("passport/game-login", signedIn(this::gameLogin));
        routes.put("passport/game-create", signedIn(this::gameCreate));
        routes.put("passport/game-setDefault", signedIn(this::gameSetDefault));
        routes.put("oauth-setRole", signedIn(this::setRole));
        routes.put("heartbeat", this::heartbeat);
        routes.put("oauth-isAdult", signedIn(this::isAdult));
        routes.put("info/realname-edit", signedIn(this::realnameEdit));
        routes.put("info/realname-channel", signedIn(this::realnameChannel));
        routes.put("coupon-popup", signedIn(this::couponPopup));
        routes.put("pay-order", signedIn(this::payOrder));
        routes.put("pay-query", signedIn(this::payQuery));
        routes.put("notice-reddot", signedIn(this::noticeRedDot));
        routes.put("notice-read", signedIn(this::noticeRead));
        routes.put("game-exitPopup", known((c, game) -> ok(texts.getJSONObject("exit_popup"))));
        routes.put("tool-conf", withSchemes(this::toolConf));
        routes.put("tool-scheme-save", withSchemes(this::toolSchemeSave));
        routes.put("tool-scheme-delete", withSchemes(this::toolSchemeDelete));
        routes.put("im-token", signedIn(this::imToken));
        http.createContext("/upload", this::upload);
        http.createContext("/report-crash", this::reportCrash);
        http.createContext("/store/", this::store);
    }

    public static BackendServer start() throws Exception {
        BackendServer server = new BackendServer();
        server.http.start();
        return server;
    }

    public static BackendServer shared;

    /** One stand-in for the whole test JVM: the SDK copies the API base into constants when its classes load. */
    public static synchronized BackendServer shared() throws Exception {
        if (shared == null) {
            shared = start();
        }
        return shared;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The value of sdk_api_domain. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The value of sdk_anti_heartbeat_url. */
    public String heartbeatUrl() {
        return baseUrl() + "/heartbeat";
    }

    /** The value of sdk_crash_report_url. */
    public String crashReportUrl() {
        return baseUrl() + "/report-crash";
    }

    // ---- what only a test (or the device's owner) does ----

    /** The last code texted to this phone. */
    public synchronized String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    /** A user that logs in with a name and password. */
    public synchronized User addUser(String login, String password) {
        User user = user(login);
        user.password = password;
        return user;
    }

    /** A user of users.json: a name and password, and the real name it holds if any. */
    public void seed(JSONObject u) throws Exception {
        User user = addUser(u.getString("login"), u.getString("password"));
        user.realName = u.optString("real_name");
        user.idCard = u.optString("id_card");
    }

    /** A one-time code the store app would hand to the SDK for this user (client-login, client-grant). */
    public synchronized String storeAppCode(String login) {
        return newLoginCode(user(login));
    }

    public synchronized void setPaid(String orderId) {
        orders.get(orderId).paid = true;
    }

    /** Tells the server there is a newer version; the apk is served at /download/CODE.apk. */
    public synchronized void setUpgrade(String versionName, long versionCode, boolean force, byte[] apk) throws Exception {
        upgradeApk = apk;
        upgrade = new JSONObject().put("version_name", versionName).put("version_code", versionCode)
                .put("description", "Version " + versionName + " is out.").put("force_update", force)
                .put("apk", new JSONObject().put("url", baseUrl() + "/download/" + versionCode + ".apk")
                        .put("md5", md5(apk)).put("size", apk.length));
    }

    public synchronized void addCoupon(String login, String name, int quota, int minRecharge) throws Exception {
        User user = user(login);
        user.coupons.add(new JSONObject().put("id", ++serial).put("type", 1).put("quota", quota).put("name", name)
                .put("min_recharge_txt", "For orders from " + minRecharge).put("expire_time_txt", "Valid for 7 days")
                .put("icon_type", 1).put("icon_title", "Game").put("button", "Use").put("status", 1));
    }

    public synchronized void addNotice(String type, String text) {
        notices.put(type, text);
    }

    /** Queues texts.json anti_popups.NAME (bubble, loading, manual_check) for this user's next heartbeat. */
    public synchronized void queueAntiPopup(String login, String name) throws Exception {
        if (!texts.getJSONObject("anti_popups").has(name)) {
            throw new IllegalArgumentException("no anti popup " + name);
        }
        user(login).antiPopups.add(name);
    }

    /** The next count heartbeats fail (HTTP 500). */
    public synchronized void failHeartbeats(int count) {
        heartbeatFailures = count;
    }

    /** The user's channel account holds a real name with this ID number. */
    public synchronized void setChannelRealName(String login, String idCard) {
        user(login).channelIdCard = idCard;
    }

    /** Ends the user's platform logins: their tokens are unknown from now on. */
    public synchronized void expireSessions(String login) {
        sessions.values().removeIf(s -> s.user.login.equals(login));
    }

    /** Ends the game session of this account: its next kick check answers KICKED. */
    public synchronized void kick(String accountName) {
        for (Account account : gameTokens.values()) {
            if (account.name.equals(accountName)) {
                account.gameToken = "";
            }
        }
    }

    // ---- transport ----

    public void handle(HttpExchange exchange) throws IOException {
        if (offline) { // left unanswered: the client times out
            return;
        }
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            if (path.startsWith("/page/")) {
                type = "text/html; charset=utf-8";
                String name = path.substring(6);
                body = (name.equals("pay") ? load("pay.html")
                        : "<!DOCTYPE html><html><body><h3>" + name + "</h3></body></html>").getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/download/") && upgradeApk != null) {
                type = "application/vnd.android.package-archive";
                body = upgradeApk;
            } else {
                Map<String, String> params = new LinkedHashMap<>();
                parseForm(exchange.getRequestURI().getRawQuery(), params);
                parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
                // "/v1.0/passport/sms-send" -> "passport/sms-send"; "/heartbeat" -> "heartbeat"
                String endpoint = path.matches("/v[^/]+/.+") ? path.substring(path.indexOf('/', 1) + 1) : path.substring(1);
                String apiUrl = baseUrl() + path.substring(0, path.length() - endpoint.length());
                Call call = new Call(endpoint, apiUrl, params, exchange.getRequestHeaders());
                calls.add(call);
                Handler handler = routes.get(endpoint);
                JSONObject answer;
                if (handler == null) {
                    status = 404;
                    answer = fail(E_PARAM, "No such api: " + endpoint);
                } else {
                    synchronized (this) {
                        answer = handler.answer(call);
                    }
                }
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            body = ("{\"code\":500,\"message\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static JSONObject ok(Object result) throws Exception {
        return new JSONObject().put("code", 0).put("message", "success").put("result", result);
    }

    public static JSONObject fail(int code, String message) throws Exception {
        return new JSONObject().put("code", code).put("message", message);
    }

    public static JSONObject answer(int code, String message, Object result) throws Exception {
        return fail(code, message).put("result", result);
    }

    // ---- lookups ----

    /** For a known game only (game_key or the device's GAME_KEY); else E_GAME. */
    public Handler known(GameHandler h) {
        return c -> {
            String game = c.params.containsKey("game_key") ? c.p("game_key") : c.device.optString("GAME_KEY");
            return games.contains(game) ? h.answer(c, game) : fail(E_GAME, "Unknown game: " + game);
        };
    }

    /** For a game account's token only (the posted token), with its clicker schemes; else E_TOKEN. */
    public Handler withSchemes(SchemesHandler h) {
        return c -> {
            Account account = gameTokens.get(c.p("token"));
            return account == null ? fail(E_TOKEN, "Game login expired")
                    : h.answer(c, toolSchemes.computeIfAbsent(account.name, k -> new ArrayList<>()));
        };
    }

    /** For a signed-in user only (the MTOKEN header); else E_TOKEN. */
    public Handler signedIn(SessionHandler h) {
        return c -> {
            Session s = sessions.get(c.mtoken());
            return s == null ? fail(E_TOKEN, "Login expired") : h.answer(c, s);
        };
    }

    public User user(String login) {
        User user = users.get(login);
        if (user == null) {
            user = new User();
            user.uid = String.valueOf(++serial);
            user.login = login;
            user.nick = login.matches("1\\d{10}") ? mask(login) : login;
            user.antiToken = "anti-" + user.uid + "-" + token();
            users.put(login, user);
        }
        return user;
    }

    public List<Account> accounts(Session s) {
        return s.user.accounts.computeIfAbsent(s.game, k -> new ArrayList<>());
    }

    public Account account(Session s, String name) {
        for (Account account : accounts(s)) {
            if (account.name.equals(name)) {
                return account;
            }
        }
        return null;
    }

    public Account newAccount(Session s) {
        List<Account> list = accounts(s);
        Account account = new Account();
        account.name = "g" + (++serial);
        account.alias = "Account " + (list.size() + 1);
        account.createAt = System.currentTimeMillis() / 1000;
        account.registered = list.isEmpty();
        list.add(account);
        return account;
    }

    public String token() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    public String newLoginCode(User user) {
        String code = "c" + token();
        loginCodes.put(code, user);
        return code;
    }

    /** A new platform login for the game of the user with this login name; a new name registers. */
    public JSONObject login(String login, String game) throws Exception {
        boolean register = !users.containsKey(login);
        User user = user(login);
        String token = "pt-" + token();
        sessions.put(token, new Session(user, game));
        return ok(new JSONObject().put("token", token).put("uid", user.uid).put("register", register ? 1 : 0));
    }

    /** Birth date of a valid 18-character ID number (check digit and date), else null. */
    public LocalDate birthDate(String id) {
        if (!id.matches("\\d{17}[\\dX]")) {
            return null;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        if ("10X98765432".charAt(sum % 11) != id.charAt(17)) {
            return null;
        }
        try {
            LocalDate birth = LocalDate.parse(id.substring(6, 14),
                    DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT));
            return birth.isAfter(today) ? null : birth;
        } catch (Exception e) {
            return null;
        }
    }

    public boolean adult(User user) {
        LocalDate birth = user.idCard.isEmpty() ? null : birthDate(user.idCard);
        return birth != null && !birth.plusYears(18).isAfter(today);
    }

    // ---- init ----

    public JSONObject conf(Call c, String game) throws Exception {
        if (c.p("func").equals("customer")) {
            return ok(new JSONObject().put("customer", fill(texts.getJSONObject("customer"), c)));
        }
        return ok(fill(conf, c).put("game_id", game));
    }

    public JSONObject fill(JSONObject template, Call c) throws Exception {
        return new JSONObject(template.toString().replace("${api}", c.apiUrl).replace("${base}", baseUrl()));
    }

    public JSONObject gameUpgrade(Call c, String game) throws Exception {
        if (upgrade == null || upgrade.getLong("version_code") <= c.device.optLong("GAME_VERSION_CODE")) {
            return fail(E_NONE, "Up to date");
        }
        return ok(upgrade);
    }

    public JSONObject record(List<Map<String, String>> list, Call c) throws Exception {
        list.add(c.params);
        return ok(new JSONObject());
    }

    /** Passes while the game token is the account's current one; else the kick-off notice. */
    public JSONObject oauthCheck(Call c, Session s) throws Exception {
        Account account = gameTokens.get(c.p("token"));
        if (account == null || !account.gameToken.equals(c.p("token"))) {
            return answer(KICKED, "Logged in elsewhere", texts.getJSONObject("kickoff"));
        }
        return ok(new JSONObject().put("account", account.name));
    }

    public JSONObject labelSingle(Call c) throws Exception {
        JSONObject label = texts.getJSONObject("labels").optJSONObject(c.p("key"));
        return label == null ? fail(E_PARAM, "Unknown label: " + c.p("key")) : ok(label);
    }

    /** The agreement, unless this user (or device before login) accepted its version: then code 1. */
    public JSONObject agreementIndex(Call c) throws Exception {
        JSONObject info = texts.getJSONObject("agreement");
        if (acceptedAgreements.contains(who(c) + "@" + info.getString("version"))) {
            return fail(E_NONE, "Already accepted");
        }
        return ok(new JSONObject().put("info", info));
    }

    public JSONObject agreementSaveLog(Call c) throws Exception {
        if (c.p("type").equals("1") && c.p("id").equals(texts.getJSONObject("agreement").getString("id"))) {
            acceptedAgreements.add(who(c) + "@" + c.p("version"));
        }
        return ok(new JSONObject());
    }

    public String who(Call c) {
        String uid = c.device.optString("UID");
        return uid.isEmpty() ? c.device.optString("DEVICE_IDENTIFIER") : uid;
    }

    // ---- login ----

    public JSONObject smsSend(Call c, String game) throws Exception {
        String mobile = c.p("mobile");
        long now = System.currentTimeMillis();
        Long last = smsSentAt.get(mobile);
        if (!mobile.matches("1\\d{10}")) {
            return fail(E_PARAM, "Enter a valid mobile number");
        }
        if (last != null && now - last < SMS_INTERVAL * 1000L) {
            return fail(E_TOO_OFTEN, "Try again in " + (SMS_INTERVAL - (now - last) / 1000) + " s");
        }
        smsCodes.put(mobile, String.format("%06d", random.nextInt(1000000)));
        smsSentAt.put(mobile, now);
        return answer(0, "Code sent", new JSONObject().put("interval", SMS_INTERVAL));
    }

    /** The code last texted to the number logs it in; a new number is registered. */
    public JSONObject smsLogin(Call c, String game) throws Exception {
        String mobile = c.p("mobile");
        if (c.p("code").isEmpty() || !c.p("code").equals(smsCodes.get(mobile))) {
            return fail(E_LOGIN, "Wrong code");
        }
        smsCodes.remove(mobile);
        return login(mobile, game);
    }

    public JSONObject passwordLogin(Call c, String game) throws Exception {
        User user = users.get(c.p("username"));
        if (user == null || user.password.isEmpty() || !user.password.equals(c.p("password"))) {
            return fail(E_LOGIN, "Wrong account or password");
        }
        return login(user.login, game);
    }

    /** The carrier's pair (see com.m.onekey.CarrierAuth): uid = the number, token "onekey." + number. */
    public JSONObject onekeyLogin(Call c, String game) throws Exception {
        String mobile = c.p("uid");
        if (!mobile.matches("1\\d{10}") || !c.p("access_token").equals("onekey." + mobile)) {
            return fail(E_LOGIN, "One-key login failed");
        }
        return login(mobile, game);
    }

    /** The store app's grant: a code from storeAppCode for the user named by uid. */
    public JSONObject clientGrant(Call c, String game) throws Exception {
        User user = loginCodes.get(c.p("access_token"));
        if (user == null || !(user.uid.equals(c.p("uid")) || user.login.equals(c.p("uid")))) {
            return fail(E_LOGIN, "App login failed");
        }
        loginCodes.remove(c.p("access_token"));
        return login(user.login, game);
    }

    /** way 1/2: a store-app code, 3: a code stored on the device by client-code. Each works once. */
    public JSONObject clientLogin(Call c, String game) throws Exception {
        User user = loginCodes.remove(c.p("code"));
        if (user == null || !c.p("way").matches("[123]")) {
            return fail(E_CODE_EXPIRED, "Login expired, please log in again");
        }
        return login(user.login, game);
    }

    public JSONObject clientCode(Call c, Session s) throws Exception {
        return ok(new JSONObject().put("code", newLoginCode(s.user)));
    }

    public JSONObject userDetail(Call c, Session s) throws Exception {
        String mobile = s.user.login.matches("1\\d{10}") ? mask(s.user.login) : "";
        return ok(new JSONObject().put("nick", s.user.nick).put("avatar", "").put("mobile", mobile).put("mobile_encrypt", mobile));
    }

    /** The user's game accounts; a user's first visit to a game makes its first account. */
    public JSONObject gameAccounts(Call c, Session s) throws Exception {
        if (accounts(s).isEmpty()) {
            newAccount(s);
        }
        JSONArray list = new JSONArray();
        for (Account a : accounts(s)) {
            list.put(new JSONObject().put("alias", a.alias).put("account", a.name).put("label", a.isDefault ? "Default" : "")
                    .put("enable", 1).put("create_at", a.createAt).put("last_login_at", a.lastLoginAt)
                    .put("register", a.registered ? 1 : 0).put("default", a.isDefault ? 1 : 0)
                    .put("roles", new JSONArray(a.roles.values())));
        }
        return ok(new JSONObject().put("list", list));
    }

    /** A new game token for one of the user's accounts; the account's older tokens are kicked. */
    public JSONObject gameLogin(Call c, Session s) throws Exception {
        Account account = account(s, c.p("account"));
        if (account == null) {
            return fail(E_PARAM, "No such game account");
        }
        account.gameToken = "gt-" + token();
        account.lastLoginAt = System.currentTimeMillis() / 1000;
        accounts(s).remove(account);
        accounts(s).add(0, account); // the list goes last played first: the SDK takes the first as the last entered
        gameTokens.put(account.gameToken, account);
        return ok(new JSONObject().put("account", account.name).put("token", account.gameToken));
    }

    public JSONObject gameCreate(Call c, Session s) throws Exception {
        if (accounts(s).size() >= MAX_ACCOUNTS) {
            return fail(E_PARAM, "At most " + MAX_ACCOUNTS + " game accounts");
        }
        return ok(new JSONObject().put("account", newAccount(s).name));
    }

    public JSONObject gameSetDefault(Call c, Session s) throws Exception {
        Account account = account(s, c.p("accountId"));
        boolean set = !c.p("action").equals("cancel");
        if (account == null) {
            return fail(E_PARAM, "No such game account");
        }
        for (Account a : accounts(s)) {
            a.isDefault = set && a == account;
        }
        return ok(new JSONObject().put("account", account.name).put("default", set ? 1 : 0));
    }

    /** Keeps the role as sent, on the game account whose current token is posted. */
    public JSONObject setRole(Call c, Session s) throws Exception {
        Account account = gameTokens.get(c.p("token"));
        if (account == null || !account.gameToken.equals(c.p("token")) || !account.name.equals(c.p("guid"))) {
            return fail(E_TOKEN, "Game login expired");
        }
        JSONObject role = new JSONObject();
        for (String key : new String[]{"serverId", "serverName", "roleId", "roleName", "roleLevel", "roleCE",
                "roleStage", "roleRechargeAmount", "roleGuild"}) {
            role.put(key, c.p(key));
        }
        role.put("nick", c.p("roleName")).put("serve", c.p("serverName"));
        account.roles.put(c.p("serverId") + "/" + c.p("roleId"), role);
        return ok(role);
    }

    // ---- anti-addiction ----

    /**
     * 401 for a game, uid or access token the server does not know; a server error while
     * failHeartbeats counts down. No real name: 201 with the real-name popup, or the sync popup when
     * the channel holds one (texts.json anti.popups: each reaches the others and the guest notice by
     * its buttons). Adult: 200 with no result, so the SDK asks oauth-isAdult. Minor: the play time
     * sent (duration) is summed against minorAllowanceSeconds; a check without the anti token (login,
     * after a real-name step) gets the AGA notice counting down the time left, with a bubble (201);
     * a heartbeat, once less than warn_before_sec is left, the delay notice, the forced-exit popup
     * following when it ends (202); from the limit on, the forced-exit popup (203). A popup queued
     * for the user (queueAntiPopup) comes with the next answer.
     */
    public JSONObject heartbeat(Call c) throws Exception {
        if (heartbeatFailures > 0) {
            heartbeatFailures--;
            throw new IOException("anti service down");
        }
        Session s = sessions.get(c.p("access_token"));
        if (!games.contains(c.p("gid")) || s == null || !s.user.uid.equals(c.p("uid"))) {
            return answer(401, "Bad parameters", new JSONObject()); // a result, so the SDK handles the code
        }
        User u = s.user;
        boolean adult = adult(u);
        JSONObject anti = texts.getJSONObject("anti");
        JSONObject result = new JSONObject().put("token", u.antiToken).put("interval", conf.getJSONObject("anti").optInt("interval", 60));
        int code = 200;
        if (u.idCard.isEmpty()) {
            code = 201;
            boolean onChannel = !u.channelIdCard.isEmpty();
            result.put("status", 0).put("sub_status", 0).put("popups", anti.getJSONObject("popups"))
                    .put(onChannel ? "sync" : "auth_dialog", anti.getJSONObject("popups").getJSONObject(onChannel ? "sync" : "auth"));
        } else if (!adult) {
            u.minorSeconds += Long.parseLong("0" + c.p("duration").replaceAll("\\D", ""));
            long left = minorAllowanceSeconds - u.minorSeconds;
            result.put("status", 1).put("sub_status", 2);
            if (left <= 0) {
                code = 203;
                result.put("aga_dialog", anti.getJSONObject("limit"));
            } else if (c.p("token").isEmpty()) {
                code = 201;
                result.put("aga_dialog", new JSONObject(anti.getJSONObject("notice").toString())
                        .put("current_sec", left).put("total_sec", minorAllowanceSeconds))
                        .put("bubble", minutesLeft(anti.getJSONObject("bubble"), left));
            } else if (left <= anti.getLong("warn_before_sec")) {
                code = 202;
                result.put("delay_dialog", minutesLeft(anti.getJSONObject("delay"), left)).put("count_down", left).put("delay_extra", "limit")
                        .put("popups", new JSONObject().put("limit", new JSONObject(anti.getJSONObject("limit").toString()).put("popup_type", "aga_dialog")));
            }
        }
        if (u.antiPopups.isEmpty()) {
            // an adult's answer carries no result
            return !adult ? answer(code, code == 200 ? "success" : "Anti-addiction", result) : fail(code, "success");
        }
        JSONObject queued = texts.getJSONObject("anti_popups").getJSONObject(u.antiPopups.remove(0));
        JSONObject popups = result.optJSONObject("popups");
        for (String key : queued.getJSONObject("result").keySet()) {
            result.put(key, queued.getJSONObject("result").get(key));
        }
        if (popups != null && queued.getJSONObject("result").has("popups")) {
            for (String key : popups.keySet()) {
                result.getJSONObject("popups").put(key, popups.get(key));
            }
        }
        return answer(Math.max(code, queued.getInt("code")), "Anti-addiction", result);
    }

    /** A copy of the template with ${minutes} (the minutes left, rounded up) filled in. */
    public static JSONObject minutesLeft(JSONObject template, long leftSec) throws Exception {
        return new JSONObject(template.toString().replace("${minutes}", String.valueOf((leftSec + 59) / 60)));
    }

    public JSONObject isAdult(Call c, Session s) throws Exception {
        if (!adult(s.user)) {
            return fail(E_NONE, s.user.idCard.isEmpty() ? "No real name" : "Minor");
        }
        return ok(new JSONObject().put("adult", true));
    }

    /** Adult or minor is decided by the birth date in the ID number. */
    public JSONObject realnameEdit(Call c, Session s) throws Exception {
        String name = c.p("realname").trim();
        String id = c.p("idcard").trim().toUpperCase();
        if (!s.user.idCard.isEmpty()) {
            return fail(E_PARAM, "Real name already given");
        }
        if (name.length() < 2 || birthDate(id) == null) {
            return fail(E_PARAM, "Name or ID number is not valid");
        }
        s.user.realName = name;
        s.user.idCard = id;
        return ok(new JSONObject().put("adult", adult(s.user)));
    }

    /** The real name the user's channel account holds (setChannelRealName) becomes the user's. */
    public JSONObject realnameChannel(Call c, Session s) throws Exception {
        if (s.user.idCard.isEmpty() && s.user.channelIdCard.isEmpty()) {
            return fail(E_NONE, "No real name on channel " + c.p("channel"));
        }
        if (s.user.idCard.isEmpty()) {
            s.user.idCard = s.user.channelIdCard;
        }
        return ok(new JSONObject().put("adult", adult(s.user)));
    }

    // ---- coupons, pay, notices, tools ----

    /** The user's coupons not shown yet, once. */
    public JSONObject couponPopup(Call c, Session s) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject coupon : s.user.coupons) {
            if (!coupon.optBoolean("shown")) {
                list.put(coupon.put("shown", true));
            }
        }
        if (list.length() == 0) {
            return fail(E_NONE, "No coupon");
        }
        return ok(new JSONObject().put("config", texts.getJSONObject("coupon_config")).put("list", list));
    }

    /** The store app's package (conf.json vending_app.apk_download_url): GET or HEAD /store/PACKAGE.apk; else 404. */
    public void store(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/store/".length());
        byte[] body = name.matches("[A-Za-z0-9_.]+\\.apk")
                ? ("stand-in package " + name).getBytes(StandardCharsets.UTF_8) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, head || body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(head ? new byte[0] : body);
        }
    }

    /** The pay page's order: a new unpaid order of the logged-in user. */
    public JSONObject payOrder(Call c, Session s) throws Exception {
        double money = c.p("money").matches("\\d+(\\.\\d+)?") ? Double.parseDouble(c.p("money")) : 0;
        if (money <= 0 || !c.p("channel").matches("[A-Za-z0-9_]+")) {
            return fail(E_PARAM, "Bad amount or channel");
        }
        Order order = new Order();
        order.id = "o" + (++serial);
        order.uid = s.user.uid;
        order.money = money;
        order.commodity = c.p("commodity");
        order.channel = c.p("channel");
        orders.put(order.id, order);
        return ok(new JSONObject().put("order_id", order.id).put("channel", order.channel)
                .put("money", c.p("money")).put("commodity", order.commodity));
    }

    /** status 0 paid, 3 not paid. */
    public JSONObject payQuery(Call c, Session s) throws Exception {
        Order order = orders.get(c.p("order_id"));
        if (order == null || !order.uid.equals(s.user.uid)) {
            return fail(E_PARAM, "No such order");
        }
        return ok(new JSONObject().put("order_id", order.id).put("status", order.paid ? 0 : 3)
                .put("message", order.paid ? "Paid" : NOT_PAID));
    }

    /** The first notice the user has not read; with IM on, the chat entry (ahead of notices) too. */
    public JSONObject noticeRedDot(Call c, Session s) throws Exception {
        JSONObject result = new JSONObject();
        if (conf.getJSONObject("im").optBoolean("enabled")) {
            result.put("chat_switch", new JSONObject().put("switch", 1).put("order", 0)
                    .put("text", "New chat mention").put("enter_url", baseUrl() + "/page/chat"));
        }
        for (Map.Entry<String, String> notice : notices.entrySet()) {
            if (!s.user.readNotices.contains(notice.getKey())) {
                return ok(result.put("type", notice.getKey()).put("text", notice.getValue())
                        .put("enter_url", fill(conf, c).getJSONObject("page").getString("url") + "#notice").put("order", 1));
            }
        }
        return result.length() > 0 ? ok(result) : fail(E_NONE, "No notice");
    }

    public JSONObject noticeRead(Call c, Session s) throws Exception {
        s.user.readNotices.add(c.p("type"));
        return ok(new JSONObject().put("type", c.p("type")));
    }

    /**
     * The game tools' config (texts.json "tool_conf", for the posted game token) with the clicker's
     * settings page and the account's schemes, or one tool's part of it.
     */
    public JSONObject toolConf(Call c, List<JSONObject> schemes) throws Exception {
        JSONObject tools = new JSONObject(texts.getJSONObject("tool_conf").toString());
        tools.getJSONObject("clicker").put("tool_url", baseUrl() + "/page/clicker")
                .put("schemes", new JSONArray(schemes));
        return ok(c.p("tool_type").isEmpty() ? tools : tools.getJSONObject(c.p("tool_type")));
    }

    /** The clicker schemes of each game account (by its name), latest saved or used first. */
    public final Map<String, List<JSONObject>> toolSchemes = new HashMap<>();

    /**
     * Stores the posted scheme (JSON) as the account's latest: one with a stored id replaces that
     * one, any other is new and gets an id, and a name when it has none. Answers it as stored.
     */
    public JSONObject toolSchemeSave(Call c, List<JSONObject> schemes) throws Exception {
        JSONObject scheme;
        try {
            scheme = new JSONObject(c.p("scheme"));
        } catch (Exception e) {
            return fail(E_PARAM, "Bad scheme");
        }
        JSONObject stored = null;
        for (JSONObject s : schemes) {
            if (s.getInt("id") == scheme.optInt("id")) {
                stored = s;
            }
        }
        if (stored == null) {
            scheme.put("id", ++serial);
        } else {
            schemes.remove(stored);
        }
        if (scheme.optString("name").isEmpty()) {
            scheme.put("name", stored != null ? stored.optString("name") : "Scheme " + (schemes.size() + 1));
        }
        schemes.add(0, scheme);
        return ok(scheme);
    }

    /** Deletes the account's scheme with the posted scheme_id. */
    public JSONObject toolSchemeDelete(Call c, List<JSONObject> schemes) throws Exception {
        for (JSONObject s : schemes) {
            if (String.valueOf(s.getInt("id")).equals(c.p("scheme_id"))) {
                schemes.remove(s);
                return ok(new JSONObject().put("scheme_id", s.getInt("id")));
            }
        }
        return fail(E_PARAM, "No such scheme: " + c.p("scheme_id"));
    }

    // ---- IM ----

    /** The IM identity of the signed-in user (the posted uid must be its own): uid and a new IM token. */
    public JSONObject imToken(Call c, Session s) throws Exception {
        if (!s.user.uid.equals(c.p("uid"))) {
            return fail(E_PARAM, "Not the signed-in user: " + c.p("uid"));
        }
        return ok(new JSONObject().put("uid", s.user.uid).put("token", "imt-" + token()));
    }

    /** Chat media upload (multipart, part "file") by the signed-in user (X-Client-Token); kept in uploads by url. */
    public void upload(HttpExchange exchange) throws IOException {
        String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String delimiter = "--" + type.substring(type.indexOf("boundary=") + 9);
        int head = raw.indexOf(delimiter);
        int start = raw.indexOf("\r\n\r\n", head);
        int end = raw.indexOf("\r\n" + delimiter, start);
        java.util.regex.Matcher name = java.util.regex.Pattern.compile("filename=\"([^\"]+)\"").matcher(raw.substring(0, Math.max(start, 0)));
        JSONObject answer;
        try {
            synchronized (this) {
                Session s = sessions.get(exchange.getRequestHeaders().getFirst("X-Client-Token"));
                if (s == null) {
                    answer = fail(E_TOKEN, "Login expired");
                } else if (!type.contains("boundary=") || head < 0 || start < 0 || end < 0 || !name.find()) {
                    answer = fail(E_PARAM, "No file");
                } else {
                    byte[] data = raw.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
                    String url = baseUrl() + "/uploads/" + s.user.uid + "/" + (++serial) + "/" + name.group(1);
                    uploads.put(url, data);
                    answer = ok(new JSONObject().put("url", url).put("name", name.group(1)).put("size", data.length).put("md5", md5(data)));
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * A crash record as CrashInterceptor uploads it: "key=value" lines, error_msg (the stack trace)
     * last and over several lines. Kept in calls as endpoint "report-crash".
     */
    public void reportCrash(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        String key = "";
        for (String line : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
            int eq = line.indexOf('=');
            if (!key.equals("error_msg") && eq > 0) {
                key = line.substring(0, eq);
                params.put(key, line.substring(eq + 1));
            } else {
                params.merge(key, "\n" + line, String::concat);
            }
        }
        calls.add(new Call("report-crash", baseUrl() + "/", params, exchange.getRequestHeaders()));
        boolean valid = params.containsKey("error_msg"); // else 400: the SDK keeps the file
        byte[] body = (valid ? "{\"code\":0,\"message\":\"success\"}" : "{\"code\":100400,\"message\":\"No error_msg\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(valid ? 200 : 400, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- helpers ----

    public static String mask(String mobile) {
        return mobile.substring(0, 3) + "****" + mobile.substring(7);
    }

    public static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** A data file next to this class, from the class path. */
    public static String load(String name) throws IOException {
        try (InputStream stream = BackendServer.class.getResourceAsStream(name)) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
