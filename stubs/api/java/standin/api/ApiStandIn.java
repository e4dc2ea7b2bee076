// The stand-in for the app's API servers, which can't be had here. A small HTTP server on
// 127.0.0.1 serving the paths that tv.vhx.api.ApiServices, ApiServicesKt (ApiServices.kt),
// PublicAPIServices and the player's VHXApiService name, plus the media its hrefs point at, over
// the data in stubs/api/data.json. It does the work on that data: paging, search, sign-in with
// tokens it issues, watch lists, play states, new customers and analytics kept in memory.
//
// From a test:          ApiStandIn server = ApiStandIn.start(0); ... server.baseUrl() ... server.stop();
// From the command line: mvn -q test-compile exec:java -Dexec.classpathScope=test
//                           -Dexec.mainClass=standin.api.ApiStandIn -Dexec.arguments=8080
// (port 8080 when none is given; not -Dexec.args, which the build's aapt step would take too).
package standin.api;

import com.android.vending.billing.BillingServiceStandIn;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiStandIn {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String DATA = "/standin/api/data.json";
    private static final int DEFAULT_PER_PAGE = 50, MAX_PER_PAGE = 500;
    private static final Pattern ITEM_HREF = Pattern.compile("/(videos|collections)/(\\d+)/?$");

    private final HttpServer server;
    private final ExecutorService executor;
    private final String baseUrl;
    private final JsonObject client;
    private final Catalog catalog;
    private final Accounts accounts;
    private final Comments comments;
    private final List<JsonObject> analyticsEvents = new ArrayList<>();

    private ApiStandIn(int port, JsonObject data) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        client = data.getAsJsonObject("client");
        catalog = new Catalog(data, baseUrl);
        accounts = new Accounts(data.getAsJsonArray("customers"));
        comments = new Comments(baseUrl, catalog);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1 (port 0 = a free one) over a fresh copy of data.json. */
    public static ApiStandIn start(int port) throws IOException {
        InputStream in = ApiStandIn.class.getResourceAsStream(DATA);
        if (in == null) in = Files.newInputStream(Path.of("stubs/api/data.json"));
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new ApiStandIn(port, JsonParser.parseReader(reader).getAsJsonObject());
        }
    }

    /** "http://127.0.0.1:&lt;port&gt;", with no trailing slash. */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The analytics events posted so far, oldest first. */
    public synchronized List<JsonObject> analyticsEvents() {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject e : analyticsEvents) copy.add(e.deepCopy());
        return copy;
    }

    /** Follows the e-mail links sent to this address (sign-in, password reset): their status URLs answer with a token. */
    public synchronized int approveEmailLinks(String email) {
        Accounts.Customer c = accounts.byEmail(email);
        int approved = 0;
        for (Accounts.Pending p : accounts.emailLinks.values()) {
            if (c != null && c.id == p.customerId && !p.approved) {
                p.approved = true;
                approved++;
            }
        }
        return approved;
    }

    /** The customer's watch list as "video:id" / "collection:id", newest first. */
    public synchronized List<String> watchlist(String email) {
        return new ArrayList<>(accounts.byEmail(email).watchlist);
    }

    /** Ends the subscriptions of the customer with this e-mail, as a lapsed payment would. */
    public synchronized void endSubscriptions(String email) {
        for (JsonObject s : accounts.byEmail(email).subscriptions) s.addProperty("status", "ended");
    }

    /** Activates a device code for the customer with this e-mail, as the website would. */
    public synchronized boolean approveDeviceCode(String code, String email) {
        Accounts.Pending p = accounts.deviceCodes.get(code);
        Accounts.Customer c = accounts.byEmail(email);
        if (p == null || c == null) return false;
        p.customerId = c.id;
        p.approved = true;
        return true;
    }

    /** For tests: sets a live video's status ("pending", "started", "ended", ...). */
    public synchronized void setLiveStatus(long videoId, String status) {
        catalog.videos.get(videoId).getAsJsonObject("live").addProperty("status", status);
    }

    /** For tests: puts a collection among the product's browse rows, as the site's admin would. */
    public synchronized void addBrowseRow(long collectionId) {
        catalog.product.getAsJsonArray("browse").add(collectionId);
    }

    public static void main(String[] args) throws Exception {
        ApiStandIn server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API stand-in serving " + server.baseUrl() + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }

    // ---- HTTP plumbing

    private static final class Request {
        String method, path;
        final Map<String, String> query = new LinkedHashMap<>();
        HttpExchange exchange;
        JsonObject body;
        Accounts.Customer user;
        boolean badToken;
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] bytes;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply noContent() {
        return new Reply(204, null, null);
    }

    private static byte[] gzip(byte[] bytes) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (java.util.zip.GZIPOutputStream zip = new java.util.zip.GZIPOutputStream(out)) {
            zip.write(bytes);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static Reply error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        return json(status, o);
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Request r = read(ex);
            synchronized (this) {
                reply = route(r);
                if (r.user != null && !reply.headers.containsKey("X-User-Id")) reply.header("X-User-Id", String.valueOf(r.user.id));
            }
        } catch (HttpError e) {
            reply = error(e.status, e.getMessage());
        } catch (RuntimeException e) {
            reply = error(500, e.toString());
        }
        if (reply.status == 401) reply.header("WWW-Authenticate", "Bearer realm=\"api\"");
        for (Map.Entry<String, String> h : reply.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        if (reply.type != null) ex.getResponseHeaders().set("Content-Type", reply.type);
        boolean empty = reply.bytes == null || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(reply.status, empty ? -1 : reply.bytes.length);
        if (!empty) try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.bytes);
        }
        ex.close();
    }

    private Request read(HttpExchange ex) throws IOException {
        Request r = new Request();
        r.exchange = ex;
        r.method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        r.path = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        r.query.putAll(parseQuery(ex.getRequestURI().getRawQuery(), false));
        byte[] bytes = ex.getRequestBody().readAllBytes();
        String text = new String(bytes, StandardCharsets.UTF_8).trim();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.contains("application/x-www-form-urlencoded")) {
            r.body = new JsonObject();
            parseQuery(text, true).forEach(r.body::addProperty);
        } else if (text.isEmpty()) {
            r.body = new JsonObject();
        } else {
            try {
                JsonElement e = JsonParser.parseString(text);
                if (!e.isJsonObject()) throw new HttpError(400, "The body must be a JSON object");
                r.body = e.getAsJsonObject();
            } catch (JsonParseException e) {
                throw new HttpError(400, "The body is not JSON: " + e.getMessage());
            }
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            synchronized (this) {
                r.user = accounts.customerFor(auth.substring(7).trim());
            }
            r.badToken = r.user == null;
        }
        return r;
    }

    /** Query strings keep a literal "+" (Retrofit sends spaces as %20); form bodies turn it into a space. */
    private static Map<String, String> parseQuery(String raw, boolean form) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(decode(key, form), decode(value, form));
        }
        return out;
    }

    private static String decode(String s, boolean form) {
        return URLDecoder.decode(form ? s : s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Matches the path against a pattern and returns the groups, or null. */
    private static String[] match(Request r, String method, String pattern) {
        if (!r.method.equals(method) && !(method.equals("GET") && r.method.equals("HEAD"))) return null;
        Matcher m = Pattern.compile(pattern).matcher(r.path);
        if (!m.matches()) return null;
        String[] groups = new String[m.groupCount()];
        for (int i = 0; i < groups.length; i++) groups[i] = m.group(i + 1);
        return groups;
    }

    private static Accounts.Customer signedIn(Request r) {
        if (r.user == null) throw new HttpError(401, r.badToken ? "The token is unknown or expired" : "Sign-in required");
        return r.user;
    }

    /** Paths that anyone may read, but that refuse a token the server did not issue. */
    private static void optionalSignIn(Request r) {
        if (r.badToken) throw new HttpError(401, "The token is unknown or expired");
    }

    private static int intParam(Request r, String name, int fallback, int min, int max) {
        String v = r.query.get(name);
        if (v == null || v.isEmpty()) return fallback;
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(v)));
        } catch (NumberFormatException e) {
            throw new HttpError(400, name + " must be a number");
        }
    }

    private static String text(JsonObject o, String key) {
        String v = Catalog.str(o, key);
        return v == null || v.trim().isEmpty() ? null : v.trim();
    }

    /** A whole number of seconds from the body (decimals are cut), or the fallback when it is absent. */
    private static long seconds(JsonObject body, String key, Long fallback) {
        if (!body.has(key) || body.get(key).isJsonNull()) {
            if (fallback == null) throw new HttpError(422, key + " is required");
            return fallback;
        }
        try {
            return (long) body.get(key).getAsDouble();
        } catch (RuntimeException e) {
            throw new HttpError(422, key + " must be a number of seconds");
        }
    }

    private static String require(String value, String name) {
        if (value == null || value.isEmpty()) throw new HttpError(422, name + " is required");
        return value;
    }

    /** The product named by the first of these query parameters that is present; 404 when it is not this one. */
    private void checkProduct(Request r, boolean required, String... names) {
        for (String name : names) {
            if (r.query.containsKey(name)) {
                Long id = catalog.productOf(r.query.get(name));
                if (id == null || id != catalog.productId) throw new HttpError(404, "No product " + r.query.get(name));
                return;
            }
        }
        if (required) throw new HttpError(400, String.join(" or ", names) + " is required");
    }

    /** A HAL list page: count, total, _links (self/first/last/prev/next) and the page under _embedded.&lt;key&gt;. */
    private <T> Reply page(Request r, String key, List<T> all, Function<T, JsonObject> render) {
        int perPage = intParam(r, "per_page", DEFAULT_PER_PAGE, 1, MAX_PER_PAGE);
        int page = intParam(r, "page", 1, 1, Integer.MAX_VALUE);
        int last = Math.max(1, (all.size() + perPage - 1) / perPage);
        JsonArray items = new JsonArray();
        for (int i = (int) Math.min((long) (page - 1) * perPage, all.size()); i < Math.min((long) page * perPage, all.size()); i++) {
            items.add(render.apply(all.get(i)));
        }
        JsonObject links = new JsonObject();
        links.add("self", pageLink(r, page, perPage));
        links.add("first", pageLink(r, 1, perPage));
        links.add("last", pageLink(r, last, perPage));
        if (page > 1) links.add("prev", pageLink(r, Math.min(page - 1, last), perPage));
        if (page < last) links.add("next", pageLink(r, page + 1, perPage));
        JsonObject o = new JsonObject();
        o.add("_links", links);
        o.addProperty("count", items.size());
        o.addProperty("total", all.size());
        JsonObject embedded = new JsonObject();
        embedded.add(key, items);
        o.add("_embedded", embedded);
        return json(200, o);
    }

    private JsonObject pageLink(Request r, int page, int perPage) {
        StringBuilder href = new StringBuilder(baseUrl).append(r.path).append('?');
        r.query.forEach((k, v) -> {
            if (!k.equals("page") && !k.equals("per_page")) href.append(encode(k)).append('=').append(encode(v)).append('&');
        });
        href.append("per_page=").append(perPage).append("&page=").append(page);
        JsonObject link = new JsonObject();
        link.addProperty("href", href.toString());
        return link;
    }

    private Map<Long, JsonObject> playStates(Request r) {
        return r.user == null ? null : r.user.playStates;
    }

    private JsonObject video(Request r, String id) {
        JsonObject v = catalog.videos.containsKey(Long.parseLong(id)) ? catalog.videoJson(Long.parseLong(id), playStates(r)) : null;
        if (v == null) throw new HttpError(404, "No video " + id);
        return v;
    }

    /** The id at the end of an href of this kind (videos, comments); 404 when there is none such. */
    private long hrefId(String href, String kind) {
        Matcher m = Pattern.compile("/" + kind + "/(\\d+)/?$").matcher(href);
        if (!m.find()) throw new HttpError(404, "No " + kind + " at " + href);
        long id = Long.parseLong(m.group(1));
        if (kind.equals("videos") && !catalog.videos.containsKey(id)) throw new HttpError(404, "No video " + id);
        return id;
    }

    private Comments.Comment comment(String id) {
        Comments.Comment c = comments.get(Long.parseLong(id));
        if (c == null) throw new HttpError(404, "No comment " + id);
        return c;
    }

    private long collectionId(String id) {
        if (!catalog.collections.containsKey(Long.parseLong(id))) throw new HttpError(404, "No collection " + id);
        return Long.parseLong(id);
    }

    private static List<Long> matching(Iterable<Long> ids, Map<Long, JsonObject> data, String field, String query) {
        List<Long> out = new ArrayList<>();
        for (long id : ids) {
            String value = Catalog.str(data.get(id), field);
            if (query == null || (value != null && value.toLowerCase().contains(query.trim().toLowerCase()))) out.add(id);
        }
        return out;
    }

    private boolean clientOk(JsonObject body) {
        return client.get("id").getAsString().equals(Catalog.str(body, "client_id"))
                && client.get("secret").getAsString().equals(Catalog.str(body, "client_secret"));
    }

    private Reply token(Accounts.Customer c, int status) {
        return json(status, Accounts.tokenJson(accounts.issue(c))).header("X-User-Id", String.valueOf(c.id));
    }

    private Reply customerWithToken(Accounts.Customer c, int status) {
        JsonObject o = Accounts.customerJson(c, catalog, baseUrl);
        o.getAsJsonObject("_embedded").add("oauth", Accounts.tokenJson(accounts.issue(c)));
        return json(status, o).header("X-User-Id", String.valueOf(c.id));
    }

    /** A new e-mail link for the customer: {"user", "status_url", "redirect_url"} (LoginResponse). */
    private JsonObject emailLinkSent(Accounts.Customer c) {
        String code = accounts.randomToken();
        Accounts.Pending p = new Accounts.Pending();
        p.customerId = c.id;
        accounts.emailLinks.put(code, p);
        JsonObject o = new JsonObject();
        o.add("user", Accounts.userJson(c, catalog));
        o.addProperty("status_url", "/oauth/status/" + code);
        o.addProperty("redirect_url", "http://" + Catalog.str(catalog.product, "buy_page"));
        return o;
    }

    /** 202 {"status":"pending"} until approved, then the token once (200 + X-User-Id), then 404. */
    private Reply pending(Map<String, Accounts.Pending> pendings, String code) {
        Accounts.Pending p = pendings.get(code);
        if (p == null) throw new HttpError(404, "Unknown or used code");
        if (!p.approved) {
            JsonObject o = new JsonObject();
            o.addProperty("status", "pending");
            return json(202, o);
        }
        pendings.remove(code);
        return token(accounts.customers.get(p.customerId), 200);
    }


    // ---- the paths

    private Reply route(Request r) {
        String[] p;
        JsonObject b = r.body;

        // OAuth
        if (match(r, "POST", "/oauth/token") != null) {
            if (!clientOk(b)) throw new HttpError(401, "invalid_client");
            String grant = Catalog.str(b, "grant_type");
            if ("password".equals(grant)) {
                Accounts.Customer c = accounts.byEmail(Catalog.str(b, "username"));
                if (c == null || c.password == null || !c.password.equals(Catalog.str(b, "password"))) throw new HttpError(401, "invalid_grant");
                return token(c, 200);
            }
            if ("refresh_token".equals(grant)) {
                Accounts.Token t = accounts.refresh(Catalog.str(b, "refresh_token"));
                if (t == null) throw new HttpError(401, "invalid_grant");
                return json(200, Accounts.tokenJson(t)).header("X-User-Id", String.valueOf(t.customerId));
            }
            throw new HttpError(400, "unsupported_grant_type");
        }
        if (match(r, "POST", "/oauth/codes") != null) {
            if (!clientOk(b)) throw new HttpError(401, "invalid_client");
            String code = accounts.randomToken().substring(0, 8).toUpperCase();
            accounts.deviceCodes.put(code, new Accounts.Pending());
            JsonObject o = new JsonObject();
            o.addProperty("code", code);
            o.addProperty("expires_in", 600);
            o.addProperty("created_at", Instant.now().getEpochSecond());
            return json(201, o);
        }
        if ((p = match(r, "GET", "/oauth/codes/([^/]+)")) != null) {
            JsonObject credentials = new JsonObject();
            r.query.forEach(credentials::addProperty);
            if (!clientOk(credentials)) throw new HttpError(401, "invalid_client");
            return pending(accounts.deviceCodes, p[0]);
        }
        if ((p = match(r, "POST", "/oauth/status/([^/]+)")) != null) {
            return pending(accounts.emailLinks, p[0]);
        }

        // Customers (no session needed)
        if (match(r, "POST", "/customers/login") != null) {
            JsonObject user = b.has("user") && b.get("user").isJsonObject() ? b.getAsJsonObject("user") : new JsonObject();
            Accounts.Customer c = accounts.byEmail(require(text(user, "email"), "user.email"));
            if (c == null) throw new HttpError(404, "No customer with this e-mail");
            if ("1".equals(Catalog.str(b, "forgot_password")) || Accounts.activeSubscription(c, catalog.productId) == null
                    || c.password == null) {
                return json(405, emailLinkSent(c));
            }
            JsonObject o = new JsonObject();
            o.add("user", Accounts.userJson(c, catalog));
            return json(401, o);
        }
        if (match(r, "POST", "/customers/authenticate") != null) {
            Accounts.Customer c = accounts.byEmail(require(text(b, "email"), "email"));
            if (c == null) throw new HttpError(404, "No customer with this e-mail");
            String password = text(b, "password");
            if (password == null) return json(405, emailLinkSent(c));
            if (!password.equals(c.password)) throw new HttpError(401, "Wrong password");
            JsonObject o = new JsonObject();
            o.add("user", Accounts.userJson(c, catalog));
            JsonObject embedded = new JsonObject();
            embedded.add("oauth", Accounts.tokenJson(accounts.issue(c)));
            o.add("_embedded", embedded);
            return json(200, o).header("X-User-Id", String.valueOf(c.id));
        }
        if (match(r, "GET", "/customers/subscription") != null) {
            Accounts.Customer c = accounts.byEmail(require(r.query.get("email"), "email"));
            if (c == null) throw new HttpError(404, "No customer with this e-mail");
            return json(200, Accounts.customerJson(c, catalog, baseUrl));
        }
        if (match(r, "GET", "/customers") != null) {
            checkProduct(r, true, "product");
            Accounts.Customer c = accounts.byEmail(require(r.query.get("email"), "email"));
            if (c == null) throw new HttpError(404, "No customer with this e-mail");
            return json(200, Accounts.customerJson(c, catalog, baseUrl));
        }
        if ((p = match(r, "GET", "/customers/(\\d+)")) != null) {
            Accounts.Customer c = accounts.customers.get(Long.parseLong(p[0]));
            if (c == null) throw new HttpError(404, "No customer " + p[0]);
            checkProduct(r, true, "subscription");
            if (Accounts.activeSubscription(c, catalog.productId) == null) throw new HttpError(403, "No active subscription");
            return json(200, Accounts.customerJson(c, catalog, baseUrl));
        }
        if (match(r, "POST", "/customers") != null) {
            Long product = catalog.productOf(Catalog.str(b, "product"));
            if (product == null || product != catalog.productId) throw new HttpError(404, "No product " + Catalog.str(b, "product"));
            String email = require(text(b, "email"), "email");
            Accounts.Customer c = accounts.byEmail(email);
            String password = text(b, "password");
            if (c != null && c.password != null && !c.password.equals(password)) throw new HttpError(401, "Wrong password for " + email);
            JsonObject billing = b.has("billing") && b.get("billing").isJsonObject() ? b.getAsJsonObject("billing") : null;
            boolean free = "free".equals(Catalog.str(b, "plan"));
            if (billing == null && !free) throw new HttpError(402, "A purchase or the free plan is required");
            if (billing != null && !BillingServiceStandIn.madePurchase(require(text(billing, "token"), "billing.token"))) {
                throw new HttpError(402, "The store made no purchase with this token");
            }
            boolean created = c == null;
            if (created) c = accounts.create(text(b, "name"), email, password, Catalog.bool(b, "marketing_opt_in"));
            if (billing != null) {
                JsonObject s = new JsonObject();
                s.addProperty("product", catalog.productId);
                s.addProperty("status", "active");
                s.add("plan", billing.get("subscription_id"));
                s.addProperty("started_at", Accounts.iso(Instant.now()));
                String id = Catalog.str(billing, "subscription_id");
                s.addProperty("expires_at", Accounts.iso(Instant.now().plus(id != null && id.contains("year") ? 365 : 30, ChronoUnit.DAYS)));
                s.add("billing", billing);
                c.subscriptions.add(s);
            }
            return customerWithToken(c, created ? 201 : 200);
        }
        if (match(r, "POST", "/customers/find_by_billing") != null) {
            Long product = catalog.productOf(Catalog.str(b, "product"));
            if (product == null || product != catalog.productId) throw new HttpError(404, "No product " + Catalog.str(b, "product"));
            JsonObject billing = b.has("billing") && b.get("billing").isJsonObject() ? b.getAsJsonObject("billing") : new JsonObject();
            String token = require(text(billing, "token"), "billing.token");
            for (Accounts.Customer c : accounts.customers.values()) {
                for (JsonObject s : c.subscriptions) {
                    if (s.get("product").getAsLong() == product && token.equals(Catalog.str(s.getAsJsonObject("billing"), "token"))) {
                        if (Accounts.activeSubscription(c, product) == null) throw new HttpError(402, "The subscription has ended");
                        return customerWithToken(c, 200);
                    }
                }
            }
            throw new HttpError(404, "No customer with this purchase");
        }

        // The signed-in customer
        if (match(r, "GET", "/me") != null) {
            return json(200, Accounts.userJson(signedIn(r), catalog));
        }
        if (match(r, "GET", "/me/library") != null) {
            Accounts.Customer c = signedIn(r);
            // The site's product as the server describes it (a package or a subscription), with
            // the customer's purchase dates when they have one.
            return page(r, "items", java.util.Collections.singletonList(Accounts.activeSubscription(c, catalog.productId)), catalog::productJson);
        }
        if (match(r, "GET", "/me/watchlist") != null) {
            Accounts.Customer c = signedIn(r);
            checkProduct(r, false, "product");
            return page(r, "items", c.watchlist, key -> {
                String[] kind = key.split(":");
                JsonObject item = new JsonObject();
                item.addProperty(kind[0], Long.parseLong(kind[1]));
                return catalog.itemJson(item, c.playStates);
            });
        }
        if (match(r, "PUT", "/me/watchlist") != null || match(r, "DELETE", "/me/watchlist") != null) {
            Accounts.Customer c = signedIn(r);
            String href = r.query.containsKey("video") ? r.query.get("video") : r.query.get("collection");
            String kind = r.query.containsKey("video") ? "video" : "collection";
            Matcher m = ITEM_HREF.matcher(require(href, "video or collection"));
            long id = m.find() && m.group(1).startsWith(kind) ? Long.parseLong(m.group(2)) : -1;
            if (!(kind.equals("video") ? catalog.videos : catalog.collections).containsKey(id)) throw new HttpError(404, "No " + kind + " " + href);
            String key = kind + ":" + id;
            if (r.method.equals("PUT")) {
                c.watchlist.remove(key);
                c.watchlist.add(0, key);
            } else if (!c.watchlist.remove(key)) {
                throw new HttpError(404, "Not on the watch list: " + href);
            }
            return noContent();
        }
        if ((p = match(r, "GET", "/customers/(\\d+)/watching")) != null) {
            Accounts.Customer c = signedIn(r);
            if (c.id != Long.parseLong(p[0])) throw new HttpError(403, "Not this customer's list");
            checkProduct(r, false, "product");
            List<Long> watching = new ArrayList<>();
            for (Map.Entry<Long, JsonObject> e : c.playStates.entrySet()) {
                long video = e.getKey();
                JsonObject s = e.getValue();
                boolean finished = s.get("timecode").getAsLong() >= s.get("duration").getAsLong() - 30;
                if (!finished && s.get("timecode").getAsLong() > 0 && catalog.videos.containsKey(video)) watching.add(video);
            }
            watching.sort((x, y) -> Long.compare(c.playStates.get(y).get("timestamp").getAsLong(), c.playStates.get(x).get("timestamp").getAsLong()));
            return page(r, "videos", watching, id -> catalog.videoJson(id, c.playStates));
        }
        if ((p = match(r, "POST", "/videos/(\\d+)/play_state")) != null) {
            Accounts.Customer c = signedIn(r);
            video(r, p[0]);
            long timecode = seconds(b, "timecode", null);
            long duration = seconds(b, "duration", catalog.videos.get(Long.parseLong(p[0])).get("duration").getAsLong());
            String platform = Catalog.str(b, "platform");
            c.playStates.put(Long.parseLong(p[0]), Accounts.playState(Long.parseLong(p[0]), timecode, duration,
                    platform == null ? "android" : platform, Instant.now().getEpochSecond()));
            return noContent();
        }

        // Comments
        if (match(r, "GET", "/comments") != null) {
            optionalSignIn(r);
            long videoId = hrefId(require(r.query.get("video"), "video"), "videos");
            return page(r, "comments", comments.list(videoId, 0, "newest".equals(r.query.get("sort"))), c -> comments.json(c, false));
        }
        if ((p = match(r, "GET", "/comments/(\\d+)")) != null) {
            optionalSignIn(r);
            return json(200, comments.json(comment(p[0]), true));
        }
        if (match(r, "POST", "/comments") != null) {
            Accounts.Customer c = signedIn(r);
            if (Accounts.activeSubscription(c, catalog.productId) == null) throw new HttpError(403, "No active subscription");
            long videoId = hrefId(require(Catalog.str(b, "video"), "video"), "videos");
            String content = require(text(b, "content"), "content");
            long parentId = 0;
            if (Catalog.str(b, "comment") != null) {
                Comments.Comment parent = comment(String.valueOf(hrefId(Catalog.str(b, "comment"), "comments")));
                if (parent.videoId != videoId || parent.parentId != 0) throw new HttpError(422, "Replies go to a comment of the same video");
                parentId = parent.id;
            }
            return json(201, comments.json(comments.add(videoId, parentId, c, content), true));
        }
        if ((p = match(r, "DELETE", "/comments/(\\d+)")) != null) {
            Accounts.Customer c = signedIn(r);
            Comments.Comment comment = comment(p[0]);
            if (comment.customerId != c.id) throw new HttpError(403, "Only its poster may delete a comment");
            comments.remove(comment);
            return noContent();
        }

        // The catalogue
        if (match(r, "POST", "/analytics/events") != null) {
            optionalSignIn(r);
            if (b.size() == 0) throw new HttpError(422, "The event is empty");
            analyticsEvents.add(b);
            // A video event of a signed-in customer carries where they are: it becomes their play state.
            long duration = b.has("duration") ? seconds(b, "duration", null) : 0;
            if (r.user != null && b.has("video_id") && b.has("timecode") && duration > 0 && b.has("timestamp")) {
                long videoId = b.get("video_id").getAsLong();
                r.user.playStates.put(videoId, Accounts.playState(videoId, seconds(b, "timecode", null), duration,
                        Catalog.str(b, "platform"), b.get("timestamp").getAsLong() / 1000));
            }
            return noContent();
        }
        if (match(r, "GET", "/browse") != null) {
            optionalSignIn(r);
            checkProduct(r, true, "product");
            List<Long> rows = new ArrayList<>();
            for (JsonElement e : catalog.product.getAsJsonArray("browse")) rows.add(e.getAsLong());
            return page(r, "items", rows, catalog::collectionJson);
        }
        if (match(r, "GET", "/collections") != null) {
            optionalSignIn(r);
            checkProduct(r, false, "subscription", "product");
            return page(r, "collections", matching(catalog.collections.keySet(), catalog.collections, "name", r.query.get("query")),
                    catalog::collectionJson);
        }
        if ((p = match(r, "GET", "/collections/(\\d+)")) != null) {
            optionalSignIn(r);
            return json(200, catalog.collectionJson(collectionId(p[0])));
        }
        if ((p = match(r, "GET", "/collections/(\\d+)/items")) != null) {
            optionalSignIn(r);
            return page(r, "items", catalog.items(collectionId(p[0])), item -> catalog.itemJson(item, playStates(r)));
        }
        if ((p = match(r, "GET", "/collections/(\\d+)/watching")) != null) {
            optionalSignIn(r);
            List<Long> videos = catalog.videosIn(collectionId(p[0]));
            int start = 0;
            long latest = -1;
            for (int i = 0; r.user != null && i < videos.size(); i++) {
                JsonObject s = r.user.playStates.get(videos.get(i));
                if (s != null && s.get("timestamp").getAsLong() > latest) {
                    latest = s.get("timestamp").getAsLong();
                    boolean finished = s.get("timecode").getAsLong() >= s.get("duration").getAsLong() - 30;
                    start = finished ? Math.min(i + 1, videos.size() - 1) : i;
                }
            }
            // Signed out, or nothing played in this collection: nothing to continue.
            return page(r, "videos", latest < 0 ? List.<Long>of() : videos.subList(start, videos.size()), id -> catalog.videoJson(id, playStates(r)));
        }
        if (match(r, "GET", "/videos") != null) {
            optionalSignIn(r);
            checkProduct(r, false, "subscription", "package", "product");
            return page(r, "videos", matching(catalog.videos.keySet(), catalog.videos, "title", r.query.get("query")),
                    id -> catalog.videoJson(id, playStates(r)));
        }
        if ((p = match(r, "GET", "/videos/(\\d+)")) != null) {
            optionalSignIn(r);
            return json(200, video(r, p[0]));
        }
        if ((p = match(r, "GET", "/videos/(\\d+)/files")) != null) {
            optionalSignIn(r);
            if (!Catalog.bool(video(r, p[0]), "is_free") && (r.user == null || Accounts.activeSubscription(r.user, catalog.productId) == null)) {
                throw new HttpError(403, "No active subscription");
            }
            return json(200, catalog.files(Long.parseLong(p[0])))
                    .header("X-Authorization-Token", accounts.randomToken())
                    .header("X-Ads-Enabled", "0");
        }
        if ((p = match(r, "GET", "/videos/(\\d+)/files/(\\d+)")) != null) {
            optionalSignIn(r);
            video(r, p[0]);
            JsonObject file = catalog.fileData(Long.parseLong(p[0]), Long.parseLong(p[1]));
            if (file == null) throw new HttpError(404, "No file " + p[1] + " for video " + p[0]);
            JsonArray one = new JsonArray();
            one.add(catalog.fileEntry(Long.parseLong(p[0]), file));
            return json(200, one);
        }
        if (r.path.startsWith("/media/") && (r.method.equals("GET") || r.method.equals("HEAD"))) {
            Object[] media = Media.get(catalog, r.path);
            if (media == null) throw new HttpError(404, "No media at " + r.path);
            // Subtitles go out gzip-compressed to a client that accepts it, as a web server sends text.
            String encoding = r.exchange.getRequestHeaders().getFirst("Accept-Encoding");
            if (r.path.contains("/subtitles/") && encoding != null && encoding.contains("gzip")) {
                return new Reply(200, (String) media[0], gzip((byte[]) media[1])).header("Content-Encoding", "gzip");
            }
            return new Reply(200, (String) media[0], (byte[]) media[1]);
        }
        throw new HttpError(404, "No such path: " + r.method + " " + r.path);
    }
}
