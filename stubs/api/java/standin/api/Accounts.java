// Part of the stand-in for the app's API servers (see ApiStandIn): the customers of data.json and
// those created while it runs, their subscriptions, watch lists and play states, the OAuth tokens
// it issues and the pending e-mail links and device codes. Everything changes in memory only.
package standin.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Accounts {

    static final long TOKEN_SECONDS = 7200;
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    static final class Customer {
        long id;
        String name, email, password, createdAt;
        boolean marketingOptIn;
        JsonObject location = new JsonObject();
        final List<JsonObject> subscriptions = new ArrayList<>();
        /** Newest first, as "video:105" / "collection:14". */
        final List<String> watchlist = new ArrayList<>();
        /** Video id -> PlayState JSON. */
        final Map<Long, JsonObject> playStates = new HashMap<>();
    }

    static final class Token {
        String access, refresh;
        long customerId, issuedAt;
    }

    /** An e-mail link (status URL) or a device code, waiting until someone approves it. */
    static final class Pending {
        Long customerId;
        boolean approved;
    }

    private final SecureRandom random = new SecureRandom();
    final Map<Long, Customer> customers = new LinkedHashMap<>();
    private final Map<String, Token> byAccess = new HashMap<>();
    private final Map<String, Token> byRefresh = new HashMap<>();
    final Map<String, Pending> emailLinks = new HashMap<>();
    final Map<String, Pending> deviceCodes = new HashMap<>();

    Accounts(JsonArray data) {
        for (JsonElement e : data) {
            JsonObject c = e.getAsJsonObject();
            Customer customer = new Customer();
            customer.id = c.get("id").getAsLong();
            customer.name = Catalog.str(c, "name");
            customer.email = Catalog.str(c, "email");
            customer.password = Catalog.str(c, "password");
            customer.createdAt = Catalog.str(c, "created_at");
            customer.marketingOptIn = Catalog.bool(c, "marketing_opt_in");
            customer.location = c.getAsJsonObject("location");
            for (JsonElement s : c.getAsJsonArray("subscriptions")) customer.subscriptions.add(s.getAsJsonObject());
            for (JsonElement w : c.getAsJsonArray("watchlist")) customer.watchlist.add(Catalog.key(w.getAsJsonObject()));
            for (JsonElement p : c.getAsJsonArray("play_states")) {
                JsonObject state = p.getAsJsonObject();
                customer.playStates.put(state.get("video").getAsLong(),
                        playState(state.get("video").getAsLong(), state.get("timecode").getAsLong(),
                                state.get("duration").getAsLong(), Catalog.str(state, "platform"), state.get("timestamp").getAsLong()));
            }
            customers.put(customer.id, customer);
        }
    }

    Customer byEmail(String email) {
        if (email == null) return null;
        for (Customer c : customers.values()) if (c.email.equalsIgnoreCase(email.trim())) return c;
        return null;
    }

    Customer create(String name, String email, String password, boolean marketingOptIn) {
        Customer c = new Customer();
        c.id = customers.keySet().stream().mapToLong(Long::longValue).max().orElse(500) + 1;
        c.name = name;
        c.email = email.trim();
        c.password = password == null || password.isEmpty() ? null : password;
        c.marketingOptIn = marketingOptIn;
        c.createdAt = iso(Instant.now());
        customers.put(c.id, c);
        return c;
    }

    /** The form of the app's Gson date format, yyyy-MM-dd'T'HH:mm:ss.SSS'Z'. */
    static String iso(Instant instant) {
        return ISO.format(instant);
    }

    /** The customer's subscription to a product when it is active and not expired, else null. */
    static JsonObject activeSubscription(Customer c, long productId) {
        for (JsonObject s : c.subscriptions) {
            String expires = Catalog.str(s, "expires_at");
            if (s.get("product").getAsLong() == productId && "active".equals(Catalog.str(s, "status"))
                    && (expires == null || Instant.parse(expires).isAfter(Instant.now()))) return s;
        }
        return null;
    }

    // ---- tokens

    String randomToken() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }

    Token issue(Customer c) {
        Token t = new Token();
        t.access = randomToken();
        t.refresh = randomToken();
        t.customerId = c.id;
        t.issuedAt = Instant.now().getEpochSecond();
        byAccess.put(t.access, t);
        byRefresh.put(t.refresh, t);
        return t;
    }

    /** The customer an unexpired access token was issued to, or null. */
    Customer customerFor(String access) {
        Token t = access == null ? null : byAccess.get(access);
        if (t == null || Instant.now().getEpochSecond() >= t.issuedAt + TOKEN_SECONDS) return null;
        return customers.get(t.customerId);
    }

    /** Swaps a refresh token for a new pair; the old pair stops working. Null for an unknown token. */
    Token refresh(String refresh) {
        Token old = refresh == null ? null : byRefresh.remove(refresh);
        if (old == null) return null;
        byAccess.remove(old.access);
        return issue(customers.get(old.customerId));
    }

    // ---- JSON

    static JsonObject tokenJson(Token t) {
        JsonObject o = new JsonObject();
        o.addProperty("access_token", t.access);
        o.addProperty("refresh_token", t.refresh);
        o.addProperty("token_type", "bearer");
        o.addProperty("expires_in", TOKEN_SECONDS);
        o.addProperty("created_at", t.issuedAt);
        return o;
    }

    static JsonObject playState(long videoId, long timecode, long duration, String platform, long timestamp) {
        JsonObject o = new JsonObject();
        o.addProperty("videoId", videoId);
        o.addProperty("timecode", timecode);
        o.addProperty("duration", duration);
        o.addProperty("platform", platform);
        o.addProperty("timestamp", timestamp);
        return o;
    }

    /** tv.vhx.api.User */
    static JsonObject userJson(Customer c, Catalog catalog) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("name", c.name);
        o.addProperty("email", c.email);
        o.addProperty("has_password", c.password != null);
        JsonObject thumb = catalog.thumbnail("customer-" + c.id);
        thumb.remove("blurred");
        thumb.remove("is_default");
        o.add("thumbnail", thumb);
        return o;
    }

    /** The customer with the products it subscribes to under _embedded.products (is_active = active now). */
    static JsonObject customerJson(Customer c, Catalog catalog, String base) {
        JsonObject o = userJson(c, catalog);
        o.addProperty("marketing_opt_in", c.marketingOptIn);
        o.add("location", c.location);
        o.addProperty("created_at", c.createdAt);
        o.addProperty("updated_at", c.createdAt);
        JsonObject links = new JsonObject();
        String self = base + "/customers/" + c.id;
        for (String[] l : new String[][]{{"self", self}, {"events", self + "/events"}, {"watching", self + "/watching"},
                {"watchlist", base + "/me/watchlist"}}) {
            JsonObject link = new JsonObject();
            link.addProperty("href", l[1]);
            links.add(l[0], link);
        }
        o.add("_links", links);
        JsonArray products = new JsonArray();
        if (c.subscriptions.stream().anyMatch(s -> s.get("product").getAsLong() == catalog.productId)) {
            products.add(catalog.customerProductJson(activeSubscription(c, catalog.productId) != null));
        }
        JsonObject embedded = new JsonObject();
        embedded.add("products", products);
        o.add("_embedded", embedded);
        return o;
    }
}
