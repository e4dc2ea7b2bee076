// Stand-in for ActiveAndroid (com.activeandroid): a small working replacement on the Android
// framework's SQLite, written for the calls this app makes.
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

/** A join waiting for its ON condition: {@code from.leftJoin(Order.class).on("vhxId = childId")}. */
public final class Join {

    private final From from;
    private final String join;

    Join(From from, String kind, Class<? extends Model> type) {
        this.from = from;
        this.join = kind + " " + TableInfo.quote(TableInfo.of(type).getName());
    }

    public From on(String on) {
        return from.addJoin(join + " ON " + on);
    }
}
