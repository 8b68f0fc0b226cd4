// API stand-in: a small working replacement of the app's server (DiscountsApi.php and the four image
// scripts) for this machine's runs and tests. The real server can't be had here. State (accounts,
// coupons, adverts, images...) is seeded from standin/seed.json and changed by the app's requests.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ApiStandIn implements HttpHandler {
    private static final long DAY = 86400000L;
    /** Keys every coupon object carries (PointsActions.JsonToCouponsAll stops at the first missing one). */
    private static final String[] COUPON_KEYS = {"name", "description", "keywords", "contact", "color", "www",
            "zip", "contactPhone", "contactEmail", "validityDays"};
    private static final String[] FILE_KEYS = {"imageViewUrl", "imageViewName", "imageViewHeaderText", "imageOpenUrl"};

    private final HttpServer server;
    private JSONObject settings;
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>();   // login -> account
    private final Map<String, String> tokens = new HashMap<>();               // token -> login
    private final Map<Integer, JSONObject> items = new LinkedHashMap<>();     // coupons, adverts, where, howWork, home
    private final Map<Integer, JSONObject> bought = new LinkedHashMap<>();    // bought coupons by their own id
    private final Map<String, JSONObject> files = new HashMap<>();            // file id -> file
    private final Map<String, byte[]> images = new HashMap<>();               // sha1 -> PNG bytes
    private final Map<String, JSONObject> pending = new HashMap<>();          // "reg:"/"reset:" + login -> request waiting for its code
    private final Map<String, String> smsCodes = new HashMap<>();             // login -> last code "sent by SMS"
    private final Map<String, List<JSONObject>> recorded = new HashMap<>();   // options -> requests
    private final SecureRandom random = new SecureRandom();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
    private int nextId = 1001, advertSeq;

    private ApiStandIn(int port) throws IOException {
        try (InputStream in = ApiStandIn.class.getResourceAsStream("/standin/seed.json")) {
            if (in == null) throw new IOException("standin/seed.json is not on the class path");
            load(new JSONObject(new String(readAll(in), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException("seed.json: " + e.getMessage(), e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Loads standin/seed.json from the class path and serves on 127.0.0.1 on a free port. */
    public static ApiStandIn start() {
        try {
            return new ApiStandIn(0);
        } catch (IOException e) {
            throw new IllegalStateException("API stand-in did not start: " + e.getMessage(), e);
        }
    }

    /** "http://127.0.0.1:PORT", no trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs by itself (optional argument: the port), prints the base URL and serves until killed. */
    public static void main(String[] args) throws IOException {
        ApiStandIn s = new ApiStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("API stand-in: " + s.baseUrl());
    }

    // ---- what a test reads or drives -------------------------------------------------------

    /** The last code "sent by SMS" to that login (registration or password reset), or null. */
    public synchronized String smsCode(String login) {
        return smsCodes.get(login);
    }

    /** The balance as the app shows it, e.g. "1 234.00"; null for an unknown login. */
    public synchronized String points(String login) {
        JSONObject a = accounts.get(login);
        return a == null ? null : group(a.optLong("cents"));
    }

    /** A copy of the account (password, zip, acceptMarketing, acceptReg, blocked, pin, cents, history,
     *  opened adverts, ...) plus "points" (text) and "bought" (its bought coupons); null if unknown. */
    public synchronized JSONObject account(String login) {
        JSONObject a = accounts.get(login);
        if (a == null) return null;
        try {
            JSONObject c = new JSONObject(a.toString()).put("points", group(a.optLong("cents")));
            JSONArray b = new JSONArray();
            for (JSONObject x : bought.values()) if (login.equals(x.optString("login"))) b.put(new JSONObject(x.toString()));
            return c.put("bought", b);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy of a stored coupon, advert, where-to-get-points or how-it-works entry (e.g. its stock "available"). */
    public synchronized JSONObject item(int id) {
        JSONObject i = items.get(id);
        return i == null ? null : copy(i);
    }

    /** The requests received with that "options" value, oldest first. */
    public synchronized List<JSONObject> recorded(String options) {
        List<JSONObject> l = recorded.get(options);
        return l == null ? new ArrayList<JSONObject>() : new ArrayList<>(l);
    }

    /** Issues a session token for the login as a successful login would (for tests that start past the login). */
    public synchronized String tokenFor(String login) {
        return accounts.containsKey(login) ? newToken(login) : null;
    }

    /** Changes a setting of seed.json's "settings" (newLoginVisibility, orderCallVisibility, newVersionAvailable, sessionUrl, ...). */
    public synchronized void setting(String key, Object value) {
        try {
            settings.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Adds an advert newer than every account's last look at the adverts; returns its id. */
    public synchronized int addAdvert(String name, String description, double pointsForOpen) {
        try {
            JSONObject a = new JSONObject().put("id", nextId++).put("kind", "advert").put("name", name)
                    .put("description", description).put("pointsForOpen", pointsForOpen).put("color", "#1565C0")
                    .put("imageSha1", images.keySet().iterator().next()).put("seq", ++advertSeq);
            items.put(a.getInt("id"), a);
            return a.getInt("id");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- seed ------------------------------------------------------------------------------

    private void load(JSONObject seed) throws JSONException {
        settings = seed.getJSONObject("settings");
        Map<String, String> shaByName = new HashMap<>();
        JSONObject imgs = seed.getJSONObject("images");
        for (Iterator<String> it = imgs.keys(); it.hasNext(); ) {
            String name = it.next();
            byte[] png = Base64.getDecoder().decode(imgs.optString(name));
            shaByName.put(name, sha1(png));
            images.put(sha1(png), png);
        }
        for (String kind : new String[]{"coupon", "advert", "where", "howWork", "home"}) {
            JSONArray a = seed.getJSONArray(kind);
            for (int i = 0; i < a.length(); i++) {
                JSONObject it = a.getJSONObject(i).put("kind", kind);
                it.put("imageSha1", shaByName.get(it.optString("image"))).remove("image");
                if (kind.equals("advert")) it.put("seq", ++advertSeq);
                JSONArray fl = it.optJSONArray("files");
                for (int j = 0; fl != null && j < fl.length(); j++) {
                    JSONObject f = fl.getJSONObject(j);
                    f.put("imageSha1", shaByName.get(f.optString("image"))).remove("image");
                    files.put(f.optString("id"), f);
                }
                items.put(it.getInt("id"), it);
            }
        }
        JSONArray acc = seed.getJSONArray("accounts");
        for (int i = 0; i < acc.length(); i++) {
            JSONObject a = acc.getJSONObject(i);
            a.put("cents", cents(a.optDouble("points", 0))).remove("points");
            a.put("seen", advertSeq).put("opened", new JSONObject());
            JSONArray h = a.optJSONArray("history"), hist = new JSONArray();
            for (int j = 0; h != null && j < h.length(); j++) {
                JSONObject e = h.getJSONObject(j);
                hist.put(historyEntry(daysAgo(e.optInt("daysAgo")), e.optString("description"), cents(e.getDouble("points"))));
            }
            a.put("history", hist);
            JSONArray b = a.optJSONArray("bought");
            a.remove("bought");
            for (int j = 0; b != null && j < b.length(); j++) {
                JSONObject e = b.getJSONObject(j);
                JSONObject x = buy(a.optString("login"), items.get(e.getInt("coupon")), daysAgo(e.optInt("daysAgo")));
                if (e.has("usedDaysAgo")) x.put("activeStatus", 1).put("realizationDate", date(daysAgo(e.getInt("usedDaysAgo"))));
            }
            accounts.put(a.optString("login"), a);
            if (a.optBoolean("demo")) tokens.put("DEMO", a.optString("login"));
        }
    }

    // ---- HTTP ------------------------------------------------------------------------------

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/DiscountsApi.php")) {
                String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                String out;
                synchronized (this) {
                    out = answer(body).toString();
                }
                send(ex, 200, "application/json; charset=utf-8", ascii(out).getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/Show(Buy)?Coupons(Details)?Image\\.php")) {
                Map<String, String> q = new HashMap<>();
                String query = ex.getRequestURI().getRawQuery();
                for (String p : (query == null ? "" : query).split("&")) {
                    int eq = p.indexOf('=');
                    if (eq > 0) q.put(p.substring(0, eq), java.net.URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
                }
                byte[] png;
                synchronized (this) {
                    png = image(q.get("hash"), q.get("fileId"), q.get("couponId"));
                }
                if (png == null) send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "image/png", png);
            } else {
                send(ex, 404, "text/plain", "not here".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    // ---- DiscountsApi.php ------------------------------------------------------------------

    private JSONObject answer(String body) throws JSONException {
        JSONObject rq;
        try {
            rq = new JSONObject(body);
        } catch (JSONException e) {
            return reply(false, "Nieprawidłowe zapytanie.");
        }
        String op = rq.optString("options");
        if (!recorded.containsKey(op)) recorded.put(op, new ArrayList<JSONObject>());
        recorded.get(op).add(rq);
        boolean div = rq.optBoolean("pointDivider", false);
        switch (op) {
            case "login":
                return login(rq, div);
            case "getVisibilityOptions":
                return reply(true, "").put("newLoginVisibility", settings.optBoolean("newLoginVisibility"))
                        .put("orderCallVisibility", settings.optBoolean("orderCallVisibility"));
            case "getDemoSearchAndOptionsText":
                return reply(true, settings.optString("DemoSearchAndOptionsClickText"));
            case "demoLoginSendEmail":
            case "saveNotificationGet":
                return reply(true, "");
            case "userRegister":
                return register(rq);
            case "userRegisterCode":
                return registerCode(rq);
            case "userPasswordReset":
                return passwordReset(rq);
            case "userResetPasswordCode":
                return passwordResetCode(rq);
        }
        JSONObject acc = accounts.get(tokens.get(rq.optString("accessToken")));
        if (acc == null)
            return reply(false, settings.optString("sessionInfo")).put("url", settings.optString("sessionUrl"));
        JSONObject r = reply(true, "");
        switch (op) {
            case "saveUsersHistoryTabsClick":
            case "saveUsersHistoryOptionsMenuClick":
                break;
            case "checkNotifications":
                r.put("newAdvertAvailable", advertSeq > acc.optInt("seen"));
                break;
            case "getAdvertPointsForOpen": {
                int n = 0;
                for (JSONObject i : items.values()) if (i.optString("kind").equals("advert") && openActive(acc, i)) n++;
                r.put("myAdvertPointsForOpenActive", n);
                break;
            }
            case "orderCall":
                r.put("info", "Dziękujemy! Zadzwonimy na numer " + acc.optString("login") + " najszybciej, jak to możliwe.");
                break;
            case "getUserOptions":
                r.put("zip", acc.optString("zip")).put("acceptMarketing", acc.optBoolean("acceptMarketing"));
                break;
            case "saveUserOptions": {
                String zip = rq.optString("userZIP");
                if (acc.optBoolean("demo")) r.put("saveStatus", false).put("info", settings.optString("demoActionInfo"));
                else if (zip.length() > 0 && !zip.matches("\\d{2}-\\d{3}"))
                    r.put("saveStatus", false).put("info", "Podaj poprawny kod pocztowy, np. 00-950.");
                else {
                    if (zip.length() > 0) acc.put("zip", zip);
                    acc.put("acceptMarketing", rq.optBoolean("acceptMarketing"));
                    r.put("saveStatus", true).put("info", "Zmiany zostały zapisane.");
                }
                break;
            }
            case "getActivityHome":
                homeReply(r, acc, div);
                break;
            case "getActiveAdvert":
                acc.put("seen", advertSeq);
                r.put("couponsAll", list("advert", acc, div));
                break;
            case "getActiveCouponsAll":
                r.put("couponsAll", list("coupon", acc, div));
                break;
            case "getActiveWherePoints":
                r.put("couponsAll", list("where", acc, div)).put("DemoSearchAndOptionsClickText", settings.optString("DemoSearchAndOptionsClickText"));
                break;
            case "getActiveHowWork":
                r.put("couponsAll", list("howWork", acc, div));
                break;
            case "getCouponsMy": {
                JSONArray a = new JSONArray();
                List<JSONObject> mine = new ArrayList<>();
                for (JSONObject b : bought.values()) if (b.optString("login").equals(acc.optString("login"))) mine.add(0, b);
                for (JSONObject b : mine) a.put(boughtJson(b, acc, div));
                r.put("couponsAll", a);
                break;
            }
            case "getPointsHistory": {
                JSONArray h = acc.getJSONArray("history"), a = new JSONArray();
                for (int i = h.length() - 1; i >= 0; i--) {
                    JSONObject e = h.getJSONObject(i);
                    long c = e.getLong("cents");
                    a.put(new JSONObject().put("addDate", e.optString("addDate")).put("description", e.optString("description"))
                            .put("point", div ? (c < 0 ? "-" : "+") + group(Math.abs(c)) : (Object) (c / 100))
                            .put("validDate", e.optString("validDate"))
                            .put("color", settings.optString(c < 0 ? "colorMinus" : "colorPlus")));
                }
                r.put("pointsHistory", a);
                break;
            }
            case "getActiveCouponsAllById":
            case "getActiveCouponsWhereById":
            case "getActiveHowWorkById":
            case "getActiveAdvertById":
            case "getActiveCouponsMyById":
            case "getNotActiveCouponsMyById": {
                int id = toInt(rq.optString("couponId"));
                JSONObject b = bought.get(id), i = items.get(id);
                JSONArray a = new JSONArray();
                if (op.contains("My") && b != null && b.optString("login").equals(acc.optString("login"))) a.put(boughtJson(b, acc, div));
                else if (!op.contains("My") && i != null) a.put(couponJson(i, acc, div, false));
                else r.put("info", "Nie znaleziono kuponu.");
                r.put("couponsAll", a);
                break;
            }
            case "buyCoupons":
                buyCoupons(r, acc, items.get(toInt(rq.optString("couponsId"))));
                break;
            case "realizeCoupons": {
                JSONObject b = bought.get(toInt(rq.optString("couponsId")));
                String err = b == null || !b.optString("login").equals(acc.optString("login")) ? "Nie znaleziono kuponu."
                        : b.optInt("activeStatus") != 0 ? "Kupon został już wykorzystany " + pl(b.optString("realizationDate")) + "."
                        : b.optString("availableDate").compareTo(date(System.currentTimeMillis())) < 0 ? "Kupon stracił ważność." : null;
                if (err == null) {
                    b.put("activeStatus", 1).put("realizationDate", date(System.currentTimeMillis()));
                    r.put("realizeStatus", true).put("info", "Kupon został zrealizowany.");
                } else r.put("realizeStatus", false).put("info", err);
                break;
            }
            case "sendComplaint": {
                String cid = rq.optString("couponsId", "0");
                JSONObject b = bought.get(toInt(cid));
                String err = rq.optString("complaintText").trim().isEmpty() ? "Wpisz treść zgłoszenia."
                        : !rq.optBoolean("acceptReg") ? "Zaakceptuj regulamin programu."
                        : !cid.equals("0") && (b == null || !b.optString("login").equals(acc.optString("login"))) ? "Nie znaleziono kuponu." : null;
                r.put("sendStatus", err == null).put("info", err != null ? err : cid.equals("0")
                        ? "Wiadomość została wysłana. Odpowiemy najszybciej, jak to możliwe."
                        : "Reklamacja została przyjęta. Odpowiemy najszybciej, jak to możliwe.");
                break;
            }
            case "addPointsForOpen": {
                JSONObject ad = items.get(toInt(rq.optString("couponsId")));
                boolean ok = ad != null && ad.optString("kind").equals("advert") && !acc.optBoolean("demo") && openActive(acc, ad);
                if (ok) {
                    acc.getJSONObject("opened").put(ad.optString("id"), date(System.currentTimeMillis()));
                    change(acc, cents(ad.optDouble("pointsForOpen")), "Punkty za otwarcie ogłoszenia: " + ad.optString("name"));
                }
                r.put("addStatus", ok).put("info", ok ? "Dodano " + group(cents(ad.optDouble("pointsForOpen"))) + " pkt."
                        : acc.optBoolean("demo") ? settings.optString("demoActionInfo")
                        : ad == null ? "Nie znaleziono ogłoszenia." : "Punkty za to ogłoszenie zostały już przyznane.");
                break;
            }
            case "getCouponsFilesBlobById":
            case "getCouponsBlobBySha1":
            case "getMyCouponsBlobBySha1":
            case "getCouponsFilesBlobBySha1": {
                String key = rq.optString(op.endsWith("ById") ? "couponId" : "couponSha1");
                byte[] png = op.endsWith("ById") ? image(null, key, null)
                        : image(key, op.contains("Files") ? key : null, op.contains("Files") ? null : key);
                r.put("imageBlob", png == null ? "" : Base64.getEncoder().encodeToString(png));
                if (png == null) r.put("info", "Brak obrazu.");
                break;
            }
            default:
                return reply(true, "Nieznana operacja: " + op);
        }
        if (!r.has("userPoints")) r.put("userPoints", points(acc, div));
        return r.put("userLogin", acc.optString("login"));
    }

    private JSONObject login(JSONObject rq, boolean div) throws JSONException {
        JSONObject a = accounts.get(rq.optString("login"));
        if (a == null || a.optBoolean("demo") || !a.optString("password").equals(rq.optString("password")))
            return reply(false, "Błędne dane logowania");
        if (a.optBoolean("blocked"))
            return reply(false, "Konto zablokowane.").put("blocked", true).put("blockedInfo", a.optString("blockedInfo"));
        String pin = a.optString("pin");
        if (pin.length() > 0 && !rq.has("loginPIN"))
            return reply(true, "Podaj kod PIN do konta " + a.optString("login")).put("pinRequired", true);
        if (pin.length() > 0 && !pin.equals(rq.optString("loginPIN")))
            return reply(false, "Błędny kod PIN.");
        if (rq.has("devicesId")) a.put("devicesId", rq.optString("devicesId"));
        return reply(true, "").put("AccessToken", newToken(a.optString("login"))).put("Login", a.optString("login"))
                .put("Points", points(a, div));
    }

    private JSONObject register(JSONObject rq) throws JSONException {
        String login = rq.optString("login"), pw = rq.optString("password");
        String err = !login.matches("\\d{9}") ? "Podaj 9-cyfrowy numer telefonu."
                : accounts.containsKey(login) ? "Konto o tym numerze telefonu już istnieje."
                : pw.length() < 4 ? "Hasło musi mieć co najmniej 4 znaki."
                : !pw.equals(rq.optString("password2")) ? "Hasła nie są takie same."
                : !rq.optString("ZIP").matches("\\d{2}-\\d{3}") ? "Podaj poprawny kod pocztowy, np. 00-950."
                : !rq.optBoolean("acceptRegulations") ? "Zaakceptuj regulamin programu." : null;
        if (err != null) return reply(false, err);
        pending.put("reg:" + login, copy(rq).put("code", sms(login, "kod aktywacyjny")));
        return reply(true, "Kod aktywacyjny wysłaliśmy SMS-em na numer " + login + ".");
    }

    private JSONObject registerCode(JSONObject rq) throws JSONException {
        String login = rq.optString("login");
        JSONObject p = pending.get("reg:" + login);
        if (p == null || !p.optString("code").equals(rq.optString("activateCode")))
            return reply(false, "Błędny kod aktywacyjny. Sprawdź SMS i wpisz go ponownie.");
        pending.remove("reg:" + login);
        JSONObject a = new JSONObject().put("login", login).put("password", p.optString("password"))
                .put("zip", p.optString("ZIP")).put("acceptMarketing", p.optBoolean("acceptMarketing")).put("acceptReg", true)
                .put("refPhone", p.optString("refPhone")).put("cents", 0L).put("seen", advertSeq)
                .put("opened", new JSONObject()).put("history", new JSONArray());
        accounts.put(login, a);
        long bonus = cents(settings.optDouble("registerBonus", 0));
        if (bonus > 0) change(a, bonus, "Punkty na start");
        return reply(true, "Konto zostało założone.");
    }

    private JSONObject passwordReset(JSONObject rq) throws JSONException {
        String login = rq.optString("login"), pw = rq.optString("password");
        JSONObject a = accounts.get(login);
        String err = a == null || a.optBoolean("demo") ? "Nie ma konta o tym numerze telefonu."
                : pw.length() < 4 ? "Hasło musi mieć co najmniej 4 znaki."
                : !pw.equals(rq.optString("password2")) ? "Hasła nie są takie same." : null;
        if (err != null) return reply(false, err).put("acceptReg", true);
        pending.put("reset:" + login, new JSONObject().put("code", sms(login, "kod do zmiany hasła")));
        return reply(true, "Kod do zmiany hasła wysłaliśmy SMS-em na numer " + login + ".")
                .put("acceptReg", a.optBoolean("acceptReg"));
    }

    private JSONObject passwordResetCode(JSONObject rq) throws JSONException {
        String login = rq.optString("login"), pw = rq.optString("password");
        JSONObject p = pending.get("reset:" + login), a = accounts.get(login);
        String err = p == null || a == null || !p.optString("code").equals(rq.optString("activateCode")) ? "Błędny kod. Sprawdź SMS i wpisz go ponownie."
                : !a.optBoolean("acceptReg") && !rq.optBoolean("acceptReg") ? "Zaakceptuj regulamin programu."
                : pw.length() < 4 ? "Hasło musi mieć co najmniej 4 znaki." : null;
        if (err != null) return reply(false, err);
        pending.remove("reset:" + login);
        a.put("password", pw).put("acceptReg", true);
        return reply(true, "Hasło zostało zmienione. Możesz się zalogować.");
    }

    private void homeReply(JSONObject r, JSONObject acc, boolean div) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject i : items.values()) if (i.optString("kind").equals("home")) a.put(couponJson(i, acc, div, false));
        r.put("Login", acc.optString("login")).put("Points", points(acc, div)).put("couponsAll", a);
        for (String k : new String[]{"HowWorksId", "HowWorksName", "HowWorksSize", "PointsHistoryButtonName", "PointsHistoryButtonSize",
                "newVersionAvailable", "newVersionAvailableText", "newVersionUrl", "DemoInfoText"})
            if (settings.has(k)) r.put(k, settings.get(k));
        if (!acc.optBoolean("demo")) r.remove("DemoInfoText");
    }

    private void buyCoupons(JSONObject r, JSONObject acc, JSONObject c) throws JSONException {
        long cost = c == null ? 0 : cents(c.optDouble("points"));
        String err = c == null || !c.optString("kind").equals("coupon") ? "Nie znaleziono kuponu."
                : acc.optBoolean("demo") ? settings.optString("demoActionInfo")
                : c.optInt("available", -1) == 0 ? "Kupon został wyprzedany."
                : acc.optLong("cents") < cost ? "Brak punktów. Kupon kosztuje " + group(cost) + " pkt, masz " + group(acc.optLong("cents")) + " pkt."
                : null;
        if (err != null) {
            r.put("buyStatus", false).put("info", err);
            return;
        }
        if (c.optInt("available", -1) > 0) c.put("available", c.getInt("available") - 1);
        change(acc, -cost, "Kupon: " + c.optString("name"));
        JSONObject b = buy(acc.optString("login"), c, System.currentTimeMillis());
        r.put("buyStatus", true).put("info", "Kupon „" + c.optString("name") + "” jest Twój. Ważny do " + pl(b.optString("availableDate")) + ".");
    }

    /** Records a bought coupon valid for the coupon's validityDays days from the given time. */
    private JSONObject buy(String login, JSONObject c, long when) throws JSONException {
        JSONObject b = new JSONObject().put("id", nextId++).put("couponId", c.getInt("id")).put("login", login)
                .put("purchaseDate", date(when)).put("availableDate", date(when + c.optInt("validityDays") * DAY))
                .put("activeStatus", 0).put("realizationDate", "");
        bought.put(b.getInt("id"), b);
        return b;
    }

    // ---- coupon objects --------------------------------------------------------------------

    private JSONArray list(String kind, JSONObject acc, boolean div) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject i : items.values())
            if (i.optString("kind").equals(kind) && !(kind.equals("coupon") && i.optInt("available", -1) == 0))
                a.put(couponJson(i, acc, div, false));
        return a;
    }

    /** A coupon object in PointsActions.JsonToCouponsAll's shape; links of files are resolved one level deep. */
    private JSONObject couponJson(JSONObject i, JSONObject acc, boolean div, boolean nested) throws JSONException {
        JSONObject c = copy(i);
        for (String k : new String[]{"kind", "seq", "files", "image", "pointsForOpen"}) c.remove(k);
        for (String k : COUPON_KEYS) if (!c.has(k)) c.put(k, "");
        String kind = i.optString("kind");
        int available = i.optInt("available", -1);
        c.put("type", kind.equals("advert") ? 2 : kind.equals("where") ? 4 : kind.equals("howWork") ? 5 : 0)
                .put("points", points(cents(i.optDouble("points", 0)), div))
                .put("available", available < 0 || !kind.equals("coupon") ? "" : String.valueOf(available))
                .put("imageType", "png").put("imageSha1", i.optString("imageSha1")).put("hash", i.optString("imageSha1"));
        if (kind.equals("advert"))
            c.put("pointsForOpen", points(cents(i.optDouble("pointsForOpen", 0)), div)).put("pointsForOpenActive", openActive(acc, i));
        JSONArray fl = i.optJSONArray("files"), out = new JSONArray();
        for (int j = 0; fl != null && j < fl.length(); j++) {
            JSONObject f = copy(fl.getJSONObject(j));
            for (String k : FILE_KEYS) if (!f.has(k)) f.put(k, "");
            f.put("imageBlob", "").put("imageType", "png").put("imageSha1", f.optString("imageSha1"))
                    .put("id", f.optString("id")).put("hash", f.optString("imageSha1")).remove("link");
            JSONObject linked = items.get(fl.getJSONObject(j).optInt("link", -1));
            if (!nested && linked != null) f.put("couponsInFiles", couponJson(linked, acc, div, true));
            out.put(f);
        }
        return c.put("files", out);
    }

    private JSONObject boughtJson(JSONObject b, JSONObject acc, boolean div) throws JSONException {
        JSONObject c = couponJson(items.get(b.getInt("couponId")), acc, div, false);
        int status = b.getInt("activeStatus");
        if (status == 0 && b.optString("availableDate").compareTo(date(System.currentTimeMillis())) < 0) status = 2; // expired
        return c.put("id", b.getInt("id")).put("available", "").put("purchaseDate", b.optString("purchaseDate"))
                .put("availableDate", b.optString("availableDate")).put("activeStatus", status)
                .put("realizationDate", b.optString("realizationDate"));
    }

    private static boolean openActive(JSONObject acc, JSONObject advert) {
        return advert.optDouble("pointsForOpen", 0) > 0 && !acc.optJSONObject("opened").has(advert.optString("id"));
    }

    /** The image by sha1, else the file's, else the coupon's (a bought coupon shows its catalogue coupon's image). */
    private byte[] image(String hash, String fileId, String couponId) {
        byte[] png = hash == null ? null : images.get(hash);
        JSONObject f = fileId == null ? null : files.get(fileId);
        if (png == null && f != null) png = images.get(f.optString("imageSha1"));
        int id = toInt(couponId);
        JSONObject c = bought.containsKey(id) ? items.get(bought.get(id).optInt("couponId")) : items.get(id);
        if (png == null && c != null) png = images.get(c.optString("imageSha1"));
        return png;
    }

    // ---- points, dates, helpers ------------------------------------------------------------

    /** Adds (or with a negative amount takes) points and writes the history entry. */
    private void change(JSONObject acc, long cents, String description) throws JSONException {
        acc.put("cents", acc.optLong("cents") + cents);
        acc.getJSONArray("history").put(historyEntry(System.currentTimeMillis(), description, cents));
    }

    private JSONObject historyEntry(long when, String description, long cents) throws JSONException {
        return new JSONObject().put("addDate", date(when)).put("description", description).put("cents", cents)
                .put("validDate", cents > 0 ? date(when + settings.optInt("pointsValidDays", 365) * DAY) : "");
    }

    /** With pointDivider the app wants text like "1 234.00"; without it a plain number. */
    private static Object points(long cents, boolean div) {
        return div ? group(cents) : (Object) (cents / 100);
    }

    private static Object points(JSONObject acc, boolean div) {
        return points(acc.optLong("cents"), div);
    }

    static String group(long cents) {
        return String.format(Locale.ROOT, "%,.2f", cents / 100.0).replace(',', ' ');
    }

    private static long cents(double points) {
        return Math.round(points * 100);
    }

    private String date(long millis) {
        return dateFormat.format(new Date(millis));
    }

    /** "YYYY-MM-DD HH:MM:SS" as Polish texts show it: "DD-MM-YYYY HH:MM". */
    private static String pl(String d) {
        return d.substring(8, 10) + "-" + d.substring(5, 7) + "-" + d.substring(0, 4) + d.substring(10, 16);
    }

    private static long daysAgo(int days) {
        return System.currentTimeMillis() - days * DAY;
    }

    private String newToken(String login) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder t = new StringBuilder();
        for (byte x : b) t.append(String.format("%02x", x));
        tokens.put(t.toString(), login);
        return t.toString();
    }

    /** The SMS gateway is out of reach: the code goes to the log and stays readable through smsCode(login). */
    private String sms(String login, String what) {
        String code = String.valueOf(1000 + random.nextInt(9000));
        smsCodes.put(login, code);
        System.out.println("[API stand-in] SMS to " + login + ": " + what + " " + code);
        return code;
    }

    private static JSONObject reply(boolean status, String info) throws JSONException {
        return new JSONObject().put("status", status).put("info", info).put("url", "");
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** JSON with \\uXXXX escapes for non-ASCII characters (they only occur inside strings). */
    private static String ascii(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            if (ch < 128) b.append(ch);
            else b.append(String.format("\\u%04x", (int) ch));
        }
        return b.toString();
    }

    private static String sha1(byte[] data) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(data)) s.append(String.format("%02x", x));
            return s.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
