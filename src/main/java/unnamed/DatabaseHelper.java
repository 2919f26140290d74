/*
 * SQLiteOpenHelper that passes schema creation and upgrades to CallLogStore's static methods.
 * StoreProvider builds it with version 2, the only target upgradeSchema acts on.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        CallLogStore.createSchema(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        CallLogStore.upgradeSchema(db, oldVersion, newVersion);
    }

}
