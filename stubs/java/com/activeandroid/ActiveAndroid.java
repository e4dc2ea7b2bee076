// Stand-in for ActiveAndroid (com.activeandroid): a small working replacement on the Android
// framework's SQLite, written for the calls this app makes.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the app's database, the file {@code Application.db} in the app's database directory.
 * Tables are created when a model class is first used, so there is no model list to register.
 */
public final class ActiveAndroid {

    public static final String DATABASE_NAME = "Application.db";

    private static SQLiteDatabase database;
    /** Tables known to match their model classes in the open database. */
    private static Set<String> readyTables = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private ActiveAndroid() {
    }

    /**
     * Opens the database. Call it once, from Application.onCreate; calling it again for the same
     * file keeps the open database, and for another file (a new test's app) switches to that file.
     */
    public static synchronized void initialize(Context context) {
        String path = context.getDatabasePath(DATABASE_NAME).getPath();
        if (database != null && database.isOpen() && database.getPath().equals(path)) {
            return;
        }
        // ActiveAndroid ignores a repeated initialize; this stub closes the old database, opens
        // the new file and forgets which tables were ready.
        if (database != null && database.isOpen()) {
            database.close();
        }
        database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        readyTables = Collections.newSetFromMap(new ConcurrentHashMap<>());
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) has not been called");
        }
        return database;
    }

    /** Starts a transaction on the calling thread; transactions nest. */
    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    /** Ends the innermost transaction: it commits only if marked successful, else rolls back. */
    public static void endTransaction() {
        getDatabase().endTransaction();
    }

    static synchronized Set<String> readyTables() {
        return readyTables;
    }
}
