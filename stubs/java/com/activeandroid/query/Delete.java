// Stand-in for ActiveAndroid (com.activeandroid): a small working replacement on the Android
// framework's SQLite, written for the calls this app makes.
package com.activeandroid.query;

import com.activeandroid.Model;

/** Starts a delete: {@code new Delete().from(Order.class).where("parentId = ?", id).execute()}. */
public final class Delete {

    public From from(Class<? extends Model> type) {
        return new From(type, null);
    }
}
