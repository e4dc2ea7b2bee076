// Part of the stand-in for the app's API servers (see ApiStandIn): the comments customers post on
// videos and their replies, kept while the server runs (none at start).
package standin.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Comments {

    static final class Comment {
        long id, videoId, customerId, parentId;
        String name, email, content;
        Instant createdAt;
    }

    private final String baseUrl;
    private final Catalog catalog;
    private final Map<Long, Comment> all = new LinkedHashMap<>();
    private long nextId = 7001;

    Comments(String baseUrl, Catalog catalog) {
        this.baseUrl = baseUrl;
        this.catalog = catalog;
    }

    synchronized Comment get(long id) {
        return all.get(id);
    }

    /** A video's comments (parent 0) or a comment's replies, oldest first, or newest first. */
    synchronized List<Comment> list(long videoId, long parentId, boolean newestFirst) {
        List<Comment> found = new ArrayList<>();
        for (Comment c : all.values()) {
            if (c.videoId == videoId && c.parentId == parentId) {
                if (newestFirst) found.add(0, c); else found.add(c);
            }
        }
        return found;
    }

    synchronized Comment add(long videoId, long parentId, Accounts.Customer poster, String content) {
        Comment c = new Comment();
        c.id = nextId++;
        c.videoId = videoId;
        c.parentId = parentId;
        c.customerId = poster.id;
        c.name = poster.name;
        c.email = poster.email;
        c.content = content;
        c.createdAt = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        all.put(c.id, c);
        return c;
    }

    /** Removes the comment and its replies. */
    synchronized void remove(Comment c) {
        all.values().removeIf(other -> other.id == c.id || other.parentId == c.id);
    }

    /** The comment as the API shows it; with its replies embedded when asked. */
    synchronized JsonObject json(Comment c, boolean withReplies) {
        JsonObject o = new JsonObject();
        JsonObject links = new JsonObject();
        links.add("self", Catalog.link(baseUrl + "/comments/" + c.id));
        links.add("video", Catalog.link(baseUrl + "/videos/" + c.videoId));
        o.add("_links", links);
        o.addProperty("id", c.id);
        o.addProperty("video_id", c.videoId);
        o.addProperty("content", c.content);
        List<Comment> replies = list(c.videoId, c.id, false);
        o.addProperty("comments_count", replies.size());
        // updated_at is always the same as created_at in this stub.
        o.addProperty("created_at", Accounts.iso(c.createdAt));
        o.addProperty("updated_at", Accounts.iso(c.createdAt));
        JsonObject embedded = new JsonObject();
        JsonObject customer = new JsonObject();
        customer.addProperty("name", c.name);
        customer.addProperty("email", c.email);
        customer.add("thumbnail", catalog.thumbnail("customer-" + c.customerId));
        embedded.add("customer", customer);
        if (withReplies) {
            JsonArray array = new JsonArray();
            for (Comment reply : replies) array.add(json(reply, false));
            embedded.add("comments", array);
        }
        o.add("_embedded", embedded);
        return o;
    }
}
