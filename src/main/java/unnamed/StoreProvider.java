/*
 * Lazily builds one process-wide DatabaseHelper, with database "sb" at version 2, plus the
 * CallLogStore over it, and hands out that store. getInstance is synchronized, so concurrent first
 * calls still create a single instance. The first caller's context is the one used.
 */
package unnamed;

import android.content.Context;

public class StoreProvider {

    private final CallLogStore store;

    private final DatabaseHelper database;

    private static StoreProvider instance;

    private StoreProvider(Context context) {
        database = new DatabaseHelper(context, "sb", null, 2);
        store = new CallLogStore(context, database);
    }

    public static CallLogStore getStore(Context context) {
        return getInstance(context).store;
    }

    public static synchronized StoreProvider getInstance(Context context) {
        if (instance == null) {
            instance = new StoreProvider(context);
        }
        return instance;
    }
}
