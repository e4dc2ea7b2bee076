package com.mux.stats.sdk.core.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Key/value data that is sent as query fields. update merges another record over this one.
 */
public abstract class TrackableData {
    private final JSONObject query = new JSONObject();

    public void put(String key, Object value) {
        try {
            query.put(key, value);
        } catch (JSONException e) {
            // A key or value the JSON object rejects becomes an unchecked exception, with the key
            // as its message.
            throw new IllegalArgumentException(key, e);
        }
    }

    /**
     * Copies every field of data over this record: a key both hold takes data's value.
     */
    public void update(TrackableData data) {
        // A null record merges nothing and leaves this one as it was.
        if (data == null) {
            return;
        }
        JSONObject other = data.query;
        Iterator<String> keys = other.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Keys that only this record holds are kept; nothing is removed.
            put(key, other.opt(key));
        }
    }

    /**
     * A copy of the fields, so that callers can't change the record through it.
     */
    public JSONObject toQuery() {
        try {
            // Round-tripping through text copies nested objects too, so none are shared with the
            // record.
            return new JSONObject(query.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
