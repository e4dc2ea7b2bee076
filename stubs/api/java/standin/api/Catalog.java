// Part of the stand-in for the app's API servers (see ApiStandIn): the catalogue of data.json
// (one product, its collections, videos with their files and subtitles, and file items) and the
// JSON the app's Gson models read for each of them.
package standin.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Catalog {

    private static final Pattern PRODUCT_HREF = Pattern.compile("(?:products|subscriptions|packages)/(\\d+)");

    final JsonObject product;
    final long productId;
    final Map<Long, JsonObject> collections = new LinkedHashMap<>();
    final Map<Long, JsonObject> videos = new LinkedHashMap<>();
    final Map<Long, JsonObject> files = new LinkedHashMap<>();
    /** child ("video:101", "collection:12") -> ids of the collections that list it, in data order. */
    private final Map<String, List<Long>> parents = new LinkedHashMap<>();
    private final String base;

    Catalog(JsonObject data, String base) {
        this.base = base;
        product = data.getAsJsonObject("product");
        productId = product.get("id").getAsLong();
        for (JsonElement e : data.getAsJsonArray("collections")) collections.put(id(e), e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("videos")) videos.put(id(e), e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("files")) files.put(id(e), e.getAsJsonObject());
        for (JsonObject c : collections.values()) {
            for (JsonElement item : c.getAsJsonArray("items")) {
                parents.computeIfAbsent(key(item.getAsJsonObject()), k -> new ArrayList<>()).add(id(c));
            }
        }
    }

    private static long id(JsonElement e) { return e.getAsJsonObject().get("id").getAsLong(); }

    /** "video:101" for {"video": 101}; the same for "collection" and "file". */
    static String key(JsonObject item) {
        String kind = item.keySet().iterator().next();
        return kind + ":" + item.get(kind).getAsLong();
    }

    /** The product an href names (…/products/1, …/subscriptions/1, …/packages/1, any host) or a bare id, or null. */
    Long productOf(String href) {
        if (href == null) return null;
        if (href.matches("\\d+")) return Long.parseLong(href);
        Matcher m = PRODUCT_HREF.matcher(href);
        Long found = null;
        while (m.find()) found = Long.parseLong(m.group(1));
        return found;
    }

    String productHref() { return base + "/products/" + productId; }

    // ---- items of collections

    /** The items of a collection in order, as {"video": id} / {"collection": id} / {"file": id}. */
    List<JsonObject> items(long collectionId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : collections.get(collectionId).getAsJsonArray("items")) out.add(e.getAsJsonObject());
        return out;
    }

    /** Every video reachable from a collection, in order, each once. */
    List<Long> videosIn(long collectionId) {
        Set<Long> out = new LinkedHashSet<>();
        for (JsonObject item : items(collectionId)) {
            if (item.has("video")) out.add(item.get("video").getAsLong());
            else if (item.has("collection")) out.addAll(videosIn(item.get("collection").getAsLong()));
        }
        return new ArrayList<>(out);
    }

    // ---- JSON

    JsonObject thumbnail(String name) {
        JsonObject t = new JsonObject();
        for (String size : new String[]{"small", "medium", "large", "blurred", "source"}) {
            t.addProperty(size, base + "/media/images/" + name + "-" + size + ".png");
        }
        t.addProperty("is_default", false);
        return t;
    }

    static JsonObject link(String href) {
        JsonObject l = new JsonObject();
        l.addProperty("href", href);
        return l;
    }

    private String homePage() { return "http://" + product.get("home_page").getAsString(); }

    /** The catalogue item the app stores as VHXItem (its library and the package/subscription lists). */
    JsonObject productJson(JsonObject subscription) {
        JsonObject o = new JsonObject();
        o.addProperty("id", productId);
        // In this stub, updated_at is copied from created_at here and in every other JSON this
        // class builds. It never differs from the creation time, as it can on the real API.
        for (String k : new String[]{"title", "sku", "description", "purchase_type", "created_at"}) o.add(k, product.get(k));
        o.add("updated_at", product.get("created_at"));
        // is_active and is_preorder are fixed at true and false in this stub, whatever the product
        // data says.
        o.addProperty("is_active", true);
        o.addProperty("is_preorder", false);
        o.addProperty("videos_count", videos.size());
        o.addProperty("categories_count", collections.values().stream().filter(c -> "category".equals(str(c, "type"))).count());
        if (subscription != null) {
            o.add("purchased_at", subscription.get("started_at"));
            o.add("expires_at", subscription.get("expires_at"));
        }
        o.add("thumbnail", thumbnail("product-" + productId));
        JsonObject links = new JsonObject();
        links.add("self", link(productHref()));
        links.add("site", link(homePage()));
        links.add("home_page", link(product.get("home_page").getAsString()));
        links.add("videos", link(base + "/videos?product=" + productHref()));
        links.add("customers", link(base + "/customers?product=" + productHref()));
        links.add("buy_page", link("http://" + product.get("buy_page").getAsString()));
        o.add("_links", links);
        JsonObject site = new JsonObject();
        site.add("color", product.get("color"));
        JsonObject embedded = new JsonObject();
        embedded.add("site", site);
        o.add("_embedded", embedded);
        return o;
    }

    /** The product as a customer's product (tv.vhx.api.models.Product); is_active = subscription active. */
    JsonObject customerProductJson(boolean active) {
        JsonObject o = new JsonObject();
        JsonObject links = new JsonObject();
        links.add("self", link(productHref()));
        links.add("browse_page", link(homePage() + "/browse"));
        links.add("product_page", link(homePage()));
        for (String k : new String[]{"customers", "collections", "series", "movies", "playlists", "sections", "categories"}) {
            links.add(k, link(productHref() + "/" + k));
        }
        o.add("_links", links);
        o.addProperty("id", productId);
        o.add("name", product.get("title"));
        o.add("description", product.get("description"));
        JsonObject thumb = thumbnail("product-" + productId);
        thumb.remove("blurred");
        thumb.remove("is_default");
        o.add("thumbnail", thumb);
        JsonObject price = new JsonObject();
        JsonObject p = product.getAsJsonObject("price");
        for (String period : new String[]{"monthly", "yearly"}) {
            JsonObject amount = new JsonObject();
            int cents = p.get(period).getAsInt();
            amount.addProperty("cents", cents);
            amount.add("currency", p.get("currency"));
            amount.addProperty("formatted", String.format(java.util.Locale.US, "$%d.%02d", cents / 100, cents % 100));
            price.add(period, amount);
        }
        o.add("price", price);
        o.addProperty("is_active", active);
        o.addProperty("series_count", countType("series"));
        o.addProperty("movies_count", videos.values().stream().filter(v -> v.has("movie")).count());
        o.addProperty("playlists_count", countType("playlist"));
        // sections_count is always 0 in this stub, even though the links above still name a
        // sections list.
        o.addProperty("sections_count", 0);
        o.addProperty("categories_count", countType("category"));
        o.add("created_at", product.get("created_at"));
        o.add("updated_at", product.get("created_at"));
        JsonArray types = new JsonArray();
        types.add(product.get("purchase_type"));
        o.add("types", types);
        o.addProperty("custom_email_message", "");
        return o;
    }

    private long countType(String type) {
        return collections.values().stream().filter(c -> type.equals(str(c, "type"))).count();
    }

    JsonObject itemJson(JsonObject item, Map<Long, JsonObject> playStates) {
        if (item.has("video")) return videoJson(item.get("video").getAsLong(), playStates);
        if (item.has("collection")) return collectionJson(item.get("collection").getAsLong());
        return fileJson(item.get("file").getAsLong());
    }

    JsonObject collectionJson(long id) {
        JsonObject c = collections.get(id);
        JsonObject o = new JsonObject();
        o.add("type", c.get("type"));
        o.addProperty("id", id);
        for (String k : new String[]{"name", "slug", "description", "created_at"}) o.add(k, c.get(k));
        o.add("updated_at", c.get("created_at"));
        o.add("thumbnail", thumbnail("collection-" + id));
        o.add("banner", thumbnail("collection-" + id + "-banner"));
        List<Long> all = videosIn(id);
        o.addProperty("has_free_videos", all.stream().anyMatch(v -> bool(videos.get(v), "is_free")));
        List<JsonObject> items = items(id);
        o.addProperty("items_count", items.size());
        o.addProperty("files_count", items.stream().filter(i -> i.has("file")).count());
        o.addProperty("videos_count", all.size());
        o.addProperty("seasons_count", items.stream()
                .filter(i -> i.has("collection") && "season".equals(str(collections.get(i.get("collection").getAsLong()), "type"))).count());
        o.addProperty("is_featured", bool(c, "is_featured"));
        JsonObject links = new JsonObject();
        links.add("self", link(base + "/collections/" + id));
        links.add("items", link(base + "/collections/" + id + "/items"));
        links.add("collection_page", link(homePage() + "/" + str(c, "slug")));
        o.add("_links", links);
        if (c.has("trailer")) {
            JsonObject embedded = new JsonObject();
            embedded.add("trailer", videoJson(c.get("trailer").getAsLong(), null));
            o.add("_embedded", embedded);
        }
        return o;
    }

    JsonObject fileJson(long id) {
        JsonObject f = files.get(id);
        JsonObject o = new JsonObject();
        o.addProperty("type", "file");
        o.addProperty("id", id);
        o.add("name", f.get("name"));
        o.add("mime_type", f.get("mime_type"));
        o.add("size", size(f.get("bytes").getAsLong()));
        o.add("created_at", f.get("created_at"));
        o.add("updated_at", f.get("created_at"));
        JsonObject links = new JsonObject();
        links.add("self", link(base + "/media/files/" + id));
        o.add("_links", links);
        return o;
    }

    /** One video as both tv.vhx.model.VHXVideo and the player's VHXVideoInfo read it. */
    JsonObject videoJson(long id, Map<Long, JsonObject> playStates) {
        JsonObject v = videos.get(id);
        String title = str(v, "title");
        JsonObject o = new JsonObject();
        o.addProperty("type", "video");
        o.addProperty("id", id);
        o.addProperty("title", title);
        o.addProperty("name", title);
        o.add("description", v.get("description"));
        if (v.has("short_description")) o.add("short_description", v.get("short_description"));
        // In this stub, status is always "uploaded" and is_commenting_enabled (below) is always
        // true. Neither is read from the video's data.
        o.addProperty("status", "uploaded");
        o.add("created_at", v.get("created_at"));
        o.add("updated_at", v.get("created_at"));
        long seconds = v.get("duration").getAsLong();
        JsonObject duration = new JsonObject();
        duration.addProperty("seconds", seconds);
        duration.addProperty("formatted", seconds >= 3600
                ? String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format("%d:%02d", seconds / 60, seconds % 60));
        o.add("duration", duration);
        o.add("thumbnail", thumbnail("video-" + id));
        o.addProperty("is_drm_enabled", v.has("drm"));
        if (v.has("drm")) {
            // Widevine licences are the device's; no licence path is served.
            JsonObject drm = v.getAsJsonObject("drm").deepCopy(), widevine = new JsonObject(), wlinks = new JsonObject();
            wlinks.add("license", link(base + "/drm/widevine/license"));
            widevine.add("_links", wlinks);
            drm.add("widevine", widevine);
            o.add("drm", drm);
        }
        o.addProperty("is_free", bool(v, "is_free"));
        o.addProperty("is_commenting_enabled", true);
        JsonArray fileList = files(id);
        JsonArray subtitles = subtitles(id);
        o.addProperty("files_count", fileList.size());
        o.addProperty("subtitles_count", subtitles.size());
        if (v.has("episode_number")) o.add("episode_number", v.get("episode_number"));
        JsonObject live = v.getAsJsonObject("live");
        o.addProperty("live_video", live != null);
        if (live != null) {
            o.add("live_status", live.get("status"));
            o.add("scheduled_at", live.get("scheduled_at"));
        }
        o.add("metadata", metadata(id));
        JsonObject tracks = new JsonObject();
        tracks.add("subtitles", subtitles);
        o.add("tracks", tracks);
        JsonObject links = new JsonObject();
        links.add("self", link(base + "/videos/" + id));
        links.add("site", link(homePage()));
        links.add("files", link(base + "/videos/" + id + "/files"));
        links.add("video_page", link(homePage() + "/videos/" + title.toLowerCase().replaceAll("[^a-z0-9]+", "-")));
        o.add("_links", links);
        JsonObject embedded = new JsonObject();
        embedded.add("files", fileList);
        JsonObject state = playStates == null ? null : playStates.get(id);
        if (state != null) embedded.add("play_state", state);
        // The season the video is an episode of (VHXVideo.collection).
        for (long parentId : parents.getOrDefault("video:" + id, List.of()))
            if ("season".equals(str(collections.get(parentId), "type"))) embedded.add("collection", collectionJson(parentId));
        o.add("_embedded", embedded);
        return o;
    }

    private JsonObject metadata(long videoId) {
        JsonObject m = new JsonObject();
        JsonObject v = videos.get(videoId);
        if (bool(v, "movie")) m.add("movie_name", v.get("title"));
        for (long parentId : parents.getOrDefault("video:" + videoId, List.of())) {
            JsonObject parent = collections.get(parentId);
            String type = str(parent, "type");
            if ("season".equals(type) && !m.has("season_name")) {
                m.add("season_name", parent.get("name"));
                for (long seriesId : parents.getOrDefault("collection:" + parentId, List.of())) {
                    m.add("series_name", collections.get(seriesId).get("name"));
                    m.addProperty("season_number", 1 + items(seriesId).stream().map(Catalog::key).toList().indexOf("collection:" + parentId));
                }
            } else if ("playlist".equals(type) && !bool(parent, "is_featured") && !m.has("playlist_name")) {
                m.add("playlist_name", parent.get("name"));
            }
        }
        return m;
    }

    /** The quality entries of a video (VHXVideoFile / VHXVideoQuality): HLS or MP4, served by Media. */
    JsonArray files(long videoId) {
        JsonArray out = new JsonArray();
        JsonObject v = videos.get(videoId);
        for (JsonElement e : v.getAsJsonArray("files")) out.add(fileEntry(videoId, e.getAsJsonObject()));
        return out;
    }

    JsonObject fileEntry(long videoId, JsonObject f) {
        boolean hls = "m3u8".equals(str(f, "format")), dash = "mpd".equals(str(f, "format"));
        long fileId = f.get("id").getAsLong();
        String source = base + "/media/videos/" + videoId + "/" + fileId + "." + str(f, "format");
        JsonObject o = new JsonObject();
        o.addProperty("id", fileId);
        o.add("quality", f.get("quality"));
        // When the catalogue entry has no codec, this stub reports h264 for it.
        o.addProperty("codec", f.has("codec") ? str(f, "codec") : "h264");
        o.add("format", f.get("format"));
        o.addProperty("method", hls ? "hls" : dash ? "dash" : "progressive");
        o.addProperty("mime_type", hls ? "application/x-mpegURL" : dash ? "application/dash+xml" : "video/mp4");
        // The size is the length of the bytes this stub serves for the entry: a generated playlist
        // or manifest, or the one shared clip. It is not the size of a real encoded file.
        o.add("size", size(Media.fileBytes(this, videoId, fileId).length));
        o.add("created_at", videos.get(videoId).get("created_at"));
        o.add("updated_at", videos.get(videoId).get("created_at"));
        JsonObject links = new JsonObject();
        links.add("self", link(base + "/videos/" + videoId + "/files/" + fileId));
        links.add("source", link(source));
        o.add("_links", links);
        return o;
    }

    JsonObject fileData(long videoId, long fileId) {
        JsonObject v = videos.get(videoId);
        if (v == null) return null;
        for (JsonElement e : v.getAsJsonArray("files")) {
            if (e.getAsJsonObject().get("id").getAsLong() == fileId) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonArray subtitles(long videoId) {
        JsonArray out = new JsonArray();
        JsonObject v = videos.get(videoId);
        if (!v.has("subtitles")) return out;
        for (JsonElement e : v.getAsJsonArray("subtitles")) {
            JsonObject s = e.getAsJsonObject();
            String lang = str(s, "srclang");
            JsonObject o = new JsonObject();
            o.addProperty("kind", "captions");
            o.addProperty("srclang", lang);
            o.addProperty("language", lang);
            o.add("label", s.get("label"));
            JsonObject links = new JsonObject();
            links.add("vtt", link(base + "/media/videos/" + videoId + "/subtitles/" + lang + ".vtt"));
            links.add("srt", link(base + "/media/videos/" + videoId + "/subtitles/" + lang + ".srt"));
            o.add("_links", links);
            out.add(o);
        }
        return out;
    }

    private static JsonObject size(long bytes) {
        JsonObject s = new JsonObject();
        s.addProperty("bytes", bytes);
        s.addProperty("formatted", bytes >= 1024 * 1024 ? String.format(java.util.Locale.US, "%.1f MB", bytes / 1048576.0)
                : String.format(java.util.Locale.US, "%.1f KB", bytes / 1024.0));
        return s;
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    static boolean bool(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).getAsBoolean();
    }
}
