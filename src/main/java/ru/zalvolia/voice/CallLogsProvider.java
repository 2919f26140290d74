/*
 * Serves the device's recent call rows to other apps through a content provider that allows only
 * reads and deletes. Both query and delete first check a pair of credentials. The device id
 * selects a key and IV from that device's secure storage, and these decrypt the encrypted wmid.
 * The result must equal the wmid that the devices table holds for that id. Only then does the
 * request reach the CallLogStore, which backs both operations.
 */
package ru.zalvolia.voice;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import java.util.Arrays;

import com.crashlytics.android.Crashlytics;

import unnamed.CallLogStore;
import unnamed.MemoryBackedStore;
import unnamed.StoreProvider;
import unnamed.ConfigCrypto;

public class CallLogsProvider extends ContentProvider {

	/**
	 * Only getType consults the matcher; query and delete accept any URI.
	 */
	private static final UriMatcher uriMatcher;

	// uri matcher constants 
	private static final int CALLS_ALL = 1;

	// final query parameters
	private static final String QUERY_ORDER_LIMIT_CALLS = "date DESC LIMIT 50";

	

	static 
	{
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("ru.zalvolia.voice.Call", "logs", CALLS_ALL);

	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case CALLS_ALL:
			return "vnd.android.cursor.dir/vnd.voice.calllogs";
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues contentvalues) 
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Passes no projection, so every column comes back, and the cursor is registered for change
	 * notifications on the URI the caller asked for.
	 */
	private Cursor queryCalls(Context context, Uri uri, String selection, String[] selectionArgs, String groupBy, String having) {
		CallLogStore sp = StoreProvider.getStore(context);
		
		Cursor cursor = sp.queryRows(null, selection, selectionArgs, groupBy, having, QUERY_ORDER_LIMIT_CALLS);
		if (cursor != null) {
			ContentResolver cr = getContext().getContentResolver();
			cursor.setNotificationUri(cr, uri);
		}
		return cursor;
	}

	// projection carries the device id and its encrypted wmid instead of column names
	@Override
	public Cursor query(Uri uri, String[] projection, String where, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		Context context = getContext();
		// A failed credential check yields a null cursor, not an exception.
		if (isRegisteredDevice(projection)) {
			cursor = queryCalls(context, uri, where, selectionArgs, null, null);
		}
		return cursor;
	}

	// credentials[0] is the device id and credentials[1] its encrypted wmid; true when the wmid
	// decrypts with the device's keys to the one the devices table holds for it
	private boolean isRegisteredDevice(String[] credentials) {
		// Fewer than two entries, or a null in either slot, fails before any storage is read.
		if (credentials == null || credentials.length < 2 || credentials[0] == null || credentials[1] == null) {
			return false;
		}
		_Application app = (_Application) getContext().getApplicationContext();
		String wmid = decryptPayload(app, credentials[0], credentials[1]);
		return wmid != null && isDeviceAuthorized(app, credentials[0], wmid);
	}

	private boolean isDeviceAuthorized(_Application app, String d, String wmid) {
		CallLogStore sp = StoreProvider.getStore(app);
		// The device id is escaped and quoted into the SQL. A missing row gives null and a
		// refusal, and only an exactly equal wmid passes.
		String curwmid = sp.queryString("select wmid from devices where device_id =" + DatabaseUtils.sqlEscapeString(d), null);
		if (curwmid == null) {
			return false;
		}
		return curwmid.equals(wmid);
	}

	private String decryptPayload(_Application app, String d, String p) {
		
		// Any Throwable from loading the key and IV or from decrypting is sent to Crashlytics and
		// becomes null, which isRegisteredDevice treats as unregistered.
		try {
			MemoryBackedStore sharedPreferences = app.getSecureStorage(d);
			String key = sharedPreferences.getString("irnj", null);
			String iv = sharedPreferences.getString("trnh", null);
			p = ConfigCrypto.decryptString(key, iv, p);
			
			return p;
		} catch (Throwable t) {
			Crashlytics.logException(t);
		}
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues contentvalues, String s, String[] args) {
		throw new UnsupportedOperationException();
	}

	// as query's projection, the first two selection arguments carry the device id and its
	// encrypted wmid; the rest go with the selection
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// A refused check reports zero deleted rows.
		if (!isRegisteredDevice(selectionArgs)) {
			return 0;
		}
		CallLogStore sp = StoreProvider.getStore(getContext());
		// The two credential entries are stripped before the selection sees its arguments, so
		// ["dev", "enc", "5"] becomes ["5"]; with exactly two entries the selection gets an empty
		// array.
		return sp.deleteRows(selection, Arrays.copyOfRange(selectionArgs, 2, selectionArgs.length));
	}

}
