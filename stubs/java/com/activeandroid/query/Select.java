// Stand-in for ActiveAndroid (com.activeandroid): a small working replacement on the Android
// framework's SQLite, written for the calls this app makes.
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Starts a query: {@code new Select().from(Video.class).where("vhxId = ?", id).execute()}.
 * With no columns every column of the FROM table is selected.
 */
public final class Select {

    private final String[] columns;

    public Select(String... columns) {
        this.columns = columns;
    }

    public From from(Class<? extends Model> type) {
        return new From(type, columns);
    }
}
