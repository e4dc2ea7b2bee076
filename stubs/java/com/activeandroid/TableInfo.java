// Stand-in for ActiveAndroid (com.activeandroid): a small working replacement on the Android
// framework's SQLite, written for the calls this app makes.
package com.activeandroid;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The table of one model class: its name, its columns (the @Column fields of the class and its
 * superclasses), and the SQL that stores and loads its rows. Used by {@link Model} and the query
 * classes; not part of ActiveAndroid's own API.
 *
 * <p>Column types: String (TEXT), int/Integer, long/Long, boolean/Boolean (0/1), java.util.Date
 * and java.sql.Date (milliseconds) as INTEGER, and byte[] (BLOB). Every table also has
 * {@code Id INTEGER PRIMARY KEY AUTOINCREMENT}.
 */
public final class TableInfo {

    private static final Map<Class<? extends Model>, TableInfo> TABLES = new ConcurrentHashMap<>();

    private final String name;
    private final Constructor<? extends Model> constructor;
    /** Column name to field, superclass columns first; a subclass field takes over a same-named column. */
    private final Map<String, Field> columns = new LinkedHashMap<>();

    private TableInfo(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        name = table != null ? table.name() : type.getSimpleName();
        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                // Only these types make columns here; ActiveAndroid also stores others, such as
                // float, double, enums and Model references.
                if (sqlType(field.getType()) == null) {
                    throw new IllegalArgumentException("Unsupported column type " + field.getType().getName()
                            + " of " + c.getName() + "." + field.getName());
                }
                field.setAccessible(true);
                columns.put(column.name().isEmpty() ? field.getName() : column.name(), field);
            }
        }
        try {
            constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(type.getName() + " has no no-argument constructor", e);
        }
    }

    /** The table of a model class, created in the database (or given its missing columns) on first use. */
    public static TableInfo of(Class<? extends Model> type) {
        TableInfo table = TABLES.computeIfAbsent(type, TableInfo::new);
        table.createTable();
        return table;
    }

    public String getName() {
        return name;
    }

    /** A new model filled from the cursor's current row; columns the cursor lacks keep their defaults. */
    @SuppressWarnings("unchecked")
    public <T extends Model> T load(Cursor cursor) {
        try {
            // A new instance for every row; ActiveAndroid hands back its cached instance when that
            // id was loaded before.
            Model model = constructor.newInstance();
            int idIndex = cursor.getColumnIndex("Id");
            if (idIndex >= 0 && !cursor.isNull(idIndex)) {
                model.setId(cursor.getLong(idIndex));
            }
            for (Map.Entry<String, Field> column : columns.entrySet()) {
                int index = cursor.getColumnIndex(column.getKey());
                Field field = column.getValue();
                if (index < 0 || (cursor.isNull(index) && field.getType().isPrimitive())) {
                    continue;
                }
                field.set(model, read(cursor, index, field.getType()));
            }
            return (T) model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load a row of " + name, e);
        }
    }

    /** Inserts the model's row (with its id if it has one) and returns the new row id. */
    long insert(Model model) {
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(quote(name)).append(" (Id");
        for (String column : columns.keySet()) {
            sql.append(", ").append(quote(column));
        }
        sql.append(") VALUES (?").append(", ?".repeat(columns.size())).append(')');
        try (SQLiteStatement statement = ActiveAndroid.getDatabase().compileStatement(sql.toString())) {
            bind(statement, rowValues(model));
            return statement.executeInsert();
        }
    }

    /** Updates the model's row by id and returns the number of rows changed (0 or 1). */
    int update(Model model) {
        StringBuilder sql = new StringBuilder("UPDATE ").append(quote(name)).append(" SET Id = ?");
        for (String column : columns.keySet()) {
            sql.append(", ").append(quote(column)).append(" = ?");
        }
        sql.append(" WHERE Id = ?");
        Object[] values = rowValues(model);
        Object[] args = new Object[values.length + 1];
        System.arraycopy(values, 0, args, 0, values.length);
        args[values.length] = model.getId();
        return executeUpdateDelete(sql.toString(), args);
    }

    /** The model's id followed by its column values, in column order. */
    private Object[] rowValues(Model model) {
        Object[] values = new Object[columns.size() + 1];
        values[0] = model.getId();
        int i = 1;
        try {
            for (Field field : columns.values()) {
                values[i++] = field.get(model);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /**
     * ActiveAndroid makes tables when the database is created and alters them by migration
     * scripts; this adds missing columns on first use instead.
     */
    private void createTable() {
        Set<String> readyTables = ActiveAndroid.readyTables();
        if (readyTables.contains(name)) {
            return;
        }
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        db.beginTransaction();
        try {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(name))
                    .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Map.Entry<String, Field> column : columns.entrySet()) {
                sql.append(", ").append(quote(column.getKey())).append(' ').append(sqlType(column.getValue().getType()));
                Column annotation = column.getValue().getAnnotation(Column.class);
                if (annotation.unique()) {
                    sql.append(" UNIQUE ON CONFLICT ").append(annotation.onUniqueConflict().name());
                }
            }
            db.execSQL(sql.append(')').toString());

            Set<String> existing = new HashSet<>();
            try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + quote(name) + ")", null)) {
                int nameIndex = cursor.getColumnIndexOrThrow("name");
                while (cursor.moveToNext()) {
                    existing.add(cursor.getString(nameIndex).toLowerCase(Locale.ROOT));
                }
            }
            for (Map.Entry<String, Field> column : columns.entrySet()) {
                if (!existing.contains(column.getKey().toLowerCase(Locale.ROOT))) {
                    // SQLite cannot add a UNIQUE column, so an added column is a plain one.
                    db.execSQL("ALTER TABLE " + quote(name) + " ADD COLUMN " + quote(column.getKey()) + " "
                            + sqlType(column.getValue().getType()));
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // An enclosing transaction may still roll this back, so only remember it outside one.
        if (!db.inTransaction()) {
            readyTables.add(name);
        }
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == byte[].class) {
            return "BLOB";
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == boolean.class || type == Boolean.class
                || type == Date.class || type == java.sql.Date.class) {
            return "INTEGER";
        }
        return null;
    }

    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (cursor.isNull(index)) {
            return null;
        }
        if (type == String.class) {
            return cursor.getString(index);
        }
        if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        }
        if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        }
        if (type == boolean.class || type == Boolean.class) {
            return cursor.getLong(index) != 0;
        }
        if (type == byte[].class) {
            return cursor.getBlob(index);
        }
        if (type == java.sql.Date.class) {
            return new java.sql.Date(cursor.getLong(index));
        }
        return new Date(cursor.getLong(index));
    }

    /** An SQL identifier in double quotes, so names like {@code desc} or {@code key} work. */
    public static String quote(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    /** Runs a query with bound arguments (converted as in {@link #bind}). */
    public static Cursor query(String sql, Object[] args) {
        return ActiveAndroid.getDatabase().rawQueryWithFactory((db, driver, editTable, query) -> {
            bind(query, args);
            return new SQLiteCursor(driver, editTable, query);
        }, sql, null, null);
    }

    /** Runs an UPDATE or DELETE with bound arguments and returns the number of rows changed. */
    public static int executeUpdateDelete(String sql, Object[] args) {
        try (SQLiteStatement statement = ActiveAndroid.getDatabase().compileStatement(sql)) {
            bind(statement, args);
            return statement.executeUpdateDelete();
        }
    }

    /**
     * Binds arguments to the {@code ?} placeholders in order: booleans as 1/0, dates as
     * milliseconds, models as their ids, enums as their names, byte[] as a blob, other numbers as
     * numbers, and anything else as its string.
     */
    private static void bind(SQLiteProgram program, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            Object value = args[i];
            if (value instanceof Boolean) {
                value = (Boolean) value ? 1L : 0L;
            } else if (value instanceof Date) {
                value = ((Date) value).getTime();
            } else if (value instanceof Model) {
                value = ((Model) value).getId();
            } else if (value instanceof Enum) {
                value = ((Enum<?>) value).name();
            }

            int index = i + 1;
            if (value == null) {
                program.bindNull(index);
            } else if (value instanceof byte[]) {
                program.bindBlob(index, (byte[]) value);
            } else if (value instanceof Double || value instanceof Float) {
                program.bindDouble(index, ((Number) value).doubleValue());
            } else if (value instanceof Number) {
                program.bindLong(index, ((Number) value).longValue());
            } else {
                program.bindString(index, value.toString());
            }
        }
    }
}
