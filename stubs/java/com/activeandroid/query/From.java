// Stand-in for ActiveAndroid (com.activeandroid): a small working replacement on the Android
// framework's SQLite, written for the calls this app makes.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The FROM part of a {@link Select} or {@link Delete}, with its joins, WHERE clauses (joined with
 * AND, {@code ?} arguments bound) and ORDER BY. Rows load into the FROM class.
 */
public final class From {

    private final TableInfo table;
    /** The selected columns (empty for all of the FROM table's), or null for a Delete. */
    private final String[] columns;
    private final List<String> joins = new ArrayList<>();
    private final List<String> wheres = new ArrayList<>();
    private final List<Object> args = new ArrayList<>();
    private String orderBy;

    From(Class<? extends Model> type, String[] columns) {
        this.table = TableInfo.of(type);
        this.columns = columns;
    }

    public Join leftJoin(Class<? extends Model> type) {
        return new Join(this, "LEFT JOIN", type);
    }

    From addJoin(String join) {
        joins.add(join);
        return this;
    }

    /**
     * Adds a condition; its {@code ?} take {@code args} in order (booleans as 1/0, dates as
     * milliseconds, models as their ids, enums as their names).
     */
    public From where(String clause, Object... args) {
        wheres.add(clause);
        this.args.addAll(Arrays.asList(args));
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    /** The matching rows, in a new mutable list; for a Delete, deletes them and returns an empty list. */
    public <T extends Model> List<T> execute() {
        List<T> rows = new ArrayList<>();
        // A Delete returns an empty list here; ActiveAndroid's returns null.
        if (columns == null) {
            TableInfo.executeUpdateDelete("DELETE FROM " + TableInfo.quote(table.getName()) + where(), args.toArray());
            return rows;
        }
        try (Cursor cursor = TableInfo.query(select(selectList(), false), args.toArray())) {
            while (cursor.moveToNext()) {
                rows.add(table.<T>load(cursor));
            }
        }
        return rows;
    }

    /** The first matching row, or null. */
    public <T extends Model> T executeSingle() {
        try (Cursor cursor = TableInfo.query(select(selectList(), true), args.toArray())) {
            return cursor.moveToFirst() ? table.<T>load(cursor) : null;
        }
    }

    public boolean exists() {
        try (Cursor cursor = TableInfo.query(select("1", true), args.toArray())) {
            return cursor.moveToFirst();
        }
    }

    public int count() {
        try (Cursor cursor = TableInfo.query(select("COUNT(*)", false), args.toArray())) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    private String selectList() {
        if (columns != null && columns.length > 0) {
            return String.join(", ", columns);
        }
        return joins.isEmpty() ? "*" : TableInfo.quote(table.getName()) + ".*";
    }

    private String select(String selectList, boolean firstOnly) {
        StringBuilder sql = new StringBuilder("SELECT ").append(selectList)
                .append(" FROM ").append(TableInfo.quote(table.getName()));
        for (String join : joins) {
            sql.append(' ').append(join);
        }
        sql.append(where());
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (firstOnly) {
            sql.append(" LIMIT 1");
        }
        return sql.toString();
    }

    private String where() {
        return wheres.isEmpty() ? "" : " WHERE (" + String.join(") AND (", wheres) + ")";
    }
}
