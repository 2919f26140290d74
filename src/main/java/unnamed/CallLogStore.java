/*
 * Owns the SQLite schema and data access for three tables: a call table named by tableName, an
 * srtp table of secrets kept per number and zid, and a devices table. DatabaseHelper calls the
 * static createSchema and upgradeSchema, and the instance methods all go through the injected
 * SQLiteOpenHelper. zid and secret bytes are stored as Base64Codec strings, so each session lookup
 * encodes the zid the same way before matching on num and zid. Session rows hold two generations
 * of secret: saveSession moves ars1 into ars2, and loadSession returns both as a SecretPair.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CallLogStore {

    /**
     * Shared by the create statement, the date index and every call-table method, and read when
     * createTableSql is built at class load.
     */
    private static String tableName = "calls";

    private static final String createTableSql = "create table " + tableName
            + "(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
            + "number text,"
            + "name text," +
            "numberlabel text,"
            + "numbertype INTEGER,"
            + "date INTEGER ,"
            + "duration INTEGER,"
            + "type INTEGER );";


    private final SQLiteOpenHelper helper;

    public CallLogStore(Context context, SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /**
     * Builds a fresh database. srtp gets an index on (num, zid), which every session query filters
     * on. devices gets a unique (wmid, ctype) index, which saveDevice relies on. It then calls
     * upgradeSchema with versions 1 to 2, so the call table is made by the same code as an
     * upgrade.
     */
    public static void createSchema(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE srtp (_id integer PRIMARY KEY, num TEXT, zid TEXT, expires INTEGER, ars1 TEXT, ars2 TEXT, verified INTEGER);");
        db.execSQL("CREATE INDEX IF NOT EXISTS cached_zid_num_index ON srtp (num,zid);");
        db.execSQL("CREATE TABLE devices (_id INTEGER PRIMARY KEY, device_id TEXT NOT NULL, wmid TEXT, ctype TEXT, created_date DATE);");
        db.execSQL("CREATE UNIQUE INDEX devices_idx ON devices(wmid, ctype);");
        upgradeSchema(db, 1, 2);
    }

    public static void upgradeSchema(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a target version of 2 does anything. The plain CREATE TABLE has no IF NOT EXISTS,
        // so running this on a database that already has the table throws.
        if (2 == newVersion) {
            db.execSQL(createTableSql);
            db.execSQL("CREATE INDEX IF NOT EXISTS log_table_index on " + tableName + "(date desc);");
        }
    }

    private boolean isBlank(String toCheck) {
        return toCheck == null || toCheck.trim().length() == 0;
    }

    /**
     * Any exception is swallowed and reported as 0 rows, so callers cannot tell a failure from an
     * id that does not exist.
     */
    public int updateById(ContentValues values, long id) {
        int result = 0;
        try {
            result = helper.getReadableDatabase().update(tableName, values, "_id=" + id, null);
        }
        catch (Throwable ignored) {
        }
        return result;
    }

    /**
     * Unlike updateById and insertRow, errors here reach the caller.
     */
    public int deleteRows(String where, String[] args) {
        return helper.getReadableDatabase().delete(tableName, where, args);
    }

    /**
     * Returns the new row id. It returns -1 both when insert reports failure and when any
     * exception is thrown.
     */
    public long insertRow(ContentValues values) {
        long result = -1;
        try {
            result = helper.getReadableDatabase().insert(tableName, "", values);
        }
        catch (Throwable ignored) {

        }
        return result;
    }

    public Cursor queryRows(String[] columns, String selection,
                            String[] selectionArgs, String groupBy, String having,
                            String orderBy) {
        return helper.getReadableDatabase().query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public SQLiteOpenHelper getHelper() {
        return helper;
    }

    /**
     * Returns defaultValue on any throwable, including a query that yields no rows, and closes the
     * compiled statement on both paths.
     */
    public String queryString(String sql, String defaultValue) {
        SQLiteStatement statement = null;
        try {
            statement = helper.getReadableDatabase().compileStatement(sql);
            return statement.simpleQueryForString();
        }
        catch (Throwable e) {
            return defaultValue;
        }
        finally {
            if (statement != null)
                statement.close();
        }
    }

    /**
     * The unique index on (wmid, ctype) makes INSERT OR REPLACE overwrite any earlier row for the
     * same pair with the new device_id and time. String.valueOf turns a null argument into the
     * text "null" rather than SQL NULL. Errors from execSQL are swallowed.
     */
    @SuppressLint("SimpleDateFormat")
    public void saveDevice(String deviceId, String wmid, String ctype) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String query = "INSERT OR REPLACE INTO devices (device_id, wmid, ctype, created_date) VALUES(?,?,?,?)";
        Object[] args = new Object[]{String.valueOf(deviceId), String.valueOf(wmid), String.valueOf(ctype),
                sdf.format(new Date())};
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            db.execSQL(query, args);
        }
        catch (Throwable ignored) {

        }
    }

    /**
     * Sets verified to 1 on each row matching the number and encoded zid. With no match nothing
     * changes, and no row is created.
     */
    public void markVerified(String canonical, byte[] zid) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String id = Base64Codec.encode(zid);
        ContentValues values = new ContentValues();
        values.put("verified", 1);
        db.update("srtp", values, "num = ? AND zid = ?", new String[]{canonical, id});
    }

    /**
     * Stores nothing once expires is reached, that is when now >= expires.
     */
    public void saveSession(String canonicalId, byte[] zid, byte[] ars, long expires, boolean verified) {
        if (System.currentTimeMillis() >= expires) {
            return;
        }
        String id = Base64Codec.encode(zid);
        String arsString = Base64Codec.encode(ars);
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor c = null;
        try {
            c = db.query("srtp", null, "num = ? AND zid = ?", new String[]{canonicalId, id}, null, null, null);
            if (c != null && c.moveToFirst()) {
                long _id = c.getLong(c.getColumnIndexOrThrow("_id"));
                ContentValues values = new ContentValues();
                // the previous secret moves to ars2
                values.put("ars2", c.getString(c.getColumnIndexOrThrow("ars1")));
                values.put("ars1", arsString);
                values.put("expires", expires);
                // Passing true does not set the flag; it keeps whatever is stored, while false
                // clears it. Setting it to 1 is left to markVerified.
                if (!verified) {
                    values.put("verified", 0);
                }
                db.update("srtp", values, "_id = ?", new String[]{"" + _id});
            }
            else {
                // No row yet: insert one with no previous secret, unverified whatever verified
                // was.
                ContentValues values = new ContentValues();
                values.put("ars1", arsString);
                values.put("ars2", (String) null);
                values.put("zid", id);
                values.put("num", canonicalId);
                values.put("verified", false);
                values.put("expires", expires);
                db.insert("srtp", null, values);
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * True only when the first matching row has verified exactly 1; no matching row gives false.
     */
    public boolean isVerified(String canonical, byte[] zid) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String id = Base64Codec.encode(zid);
        Cursor c = null;
        try {
            c = db.query("srtp", new String[]{"verified"}, "num = ? AND zid = ?", new String[]{canonical, id}, null, null, null);
            if (c != null && c.moveToFirst()) {
                int verifiedInt = c.getInt(c.getColumnIndexOrThrow("verified"));
                return verifiedInt == 1;
            }
            return false;
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns the first matching row not yet expired. The test is now <= expires, so a row
     * expiring exactly now still loads, though saveSession would refuse it. Blank columns become
     * null. A row whose decode throws IOException is skipped and the next row is tried.
     */
    public SecretPair loadSession(String canonicalId, byte[] zid) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String id = Base64Codec.encode(zid);
        Cursor c = null;
        try {
            c = db.query("srtp", null, "num = ? AND zid = ?", new String[]{canonicalId, id}, null, null, null);
            while (c != null && c.moveToNext()) {
                try {
                    long expires = c.getLong(c.getColumnIndexOrThrow("expires"));
                    if (System.currentTimeMillis() <= expires) {
                        String ars1 = c.getString(c.getColumnIndexOrThrow("ars1"));
                        String ars2 = c.getString(c.getColumnIndexOrThrow("ars2"));
                        byte[] ars1bytes = !isBlank(ars1) ? Base64Codec.decode(ars1) : null;
                        byte[] ars2bytes = !isBlank(ars2) ? Base64Codec.decode(ars2) : null;
                        return new SecretPair(ars1bytes, ars2bytes);
                    }
                }
                catch (IOException ignored) {

                }
            }
            // When no usable row exists, both halves are null rather than the pair itself, so the
            // result never needs a null check.
            return new SecretPair(null, null);
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
