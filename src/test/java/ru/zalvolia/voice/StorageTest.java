/*
 * Checks, under Robolectric, three things: that per-device secure storage keeps values encrypted
 * at rest, that the call-log content provider answers only a device whose stored irnj and trnh
 * turn the supplied encrypted wmid into the one registered for it, and that host session data
 * parses. The provider test fills the shared CallLogStore through CallLogWriter. It then queries
 * and deletes through the ContentResolver, passing device id and encrypted wmid as the query's
 * projection and as the delete's selectionArgs.
 */
package ru.zalvolia.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.Base64Codec;
import unnamed.CallLogStore;
import unnamed.CallLogWriter;
import unnamed.CallSession;
import unnamed.ConfigCrypto;
import unnamed.ContactInfo;
import unnamed.CryptoUtils;
import unnamed.MemoryBackedStore;
import unnamed.StoreProvider;

/** Encrypted per-WMID storage, the call log and its provider, the host's call data. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	private static final Uri LOGS = Uri.parse("content://ru.zalvolia.voice.Call/logs");
	private static final String IRNJ = "01234abcdefghijklmnopqrstuvwx56789"; // its key is chars 5 to 28
	private final _Application app = (_Application) RuntimeEnvironment.getApplication();

	@Test
	public void secureStorageIsReadBackByANewStoreOnTheSameFile() {
		app.getSecureStorage("w1").putString("ZZX", "cookie");
		// Rebuilds the store from the gtnx and gtny entries of w1_co.dat, so reading the value
		// back proves those two entries are enough to decrypt w1_cl.dat.
		SharedPreferences keys = app.getSharedPreferences("w1_co.dat", 0);
		MemoryBackedStore again = new MemoryBackedStore(app, "w1_cl.dat", keys.getString("gtnx", null),
				"AES/CBC/PKCS5Padding", CryptoUtils.decode(keys.getString("gtny", null)), null);
		assertEquals("cookie", again.getString("ZZX", null));
		// The raw preferences of the data file must not contain the plaintext.
		assertFalse(app.getSharedPreferences("w1_cl.dat", 0).getAll().toString().contains("cookie"));
	}

	/** What the host does: 3DES-CBC with the device's irnj and trnh, as ConfigCrypto reads it. */
	private static String hostEncrypt(String trnh, String wmid) throws Exception {
		byte[] iv = Base64Codec.decode(trnh);
		// The IV is the decoded trnh with byte 3 overwritten: {1,2,3,4,5,6,7,8} becomes
		// {1,2,3,7,5,6,7,8}.
		iv[3] = 7;
		// substring's end is exclusive, so the key is 24 characters, the length of a three-key DES
		// key; the ciphertext goes out as hex.
		return new String(Hex.encode(ConfigCrypto.processBytes(IRNJ.substring(5, 29), iv, wmid.getBytes(), true)));
	}

	@Test
	public void providerListsTheCallsOfARegisteredDeviceOnlyAndDeletes() throws Exception {
		Robolectric.setupContentProvider(CallLogsProvider.class, "ru.zalvolia.voice.Call");
		CallLogStore store = StoreProvider.getStore(app);
		// Clears every row first so the counts below see only the two calls added here.
		store.deleteRows(null, null);
		String trnh = Base64Codec.encode(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
		// Both devices get the same irnj and trnh, so only the saveDevice registration below tells
		// them apart.
		for (String device : new String[] {"storeDev1", "storeDev9"}) {
			app.getSecureStorage(device).putString("irnj", IRNJ);
			app.getSecureStorage(device).putString("trnh", trnh);
		}
		store.saveDevice("storeDev1", "wmidA", "1");
		CallLogWriter.addMissedCall(app, "+100", 1000L, null);
		CallSession call = CallLogWriter.addOutgoingCall(app, "+200", new ContactInfo("+200", "Bob", null, null, null, 2));
		// Sleeps over a second so the ended outgoing call records a duration of at least 1.
		Thread.sleep(1100);
		call.endCall();

		ContentResolver resolver = app.getContentResolver();
		Cursor c = resolver.query(LOGS, new String[] {"storeDev1", hostEncrypt(trnh, "wmidA")}, null, null, null);
		assertEquals(2, c.getCount());
		assertTrue(c.moveToFirst()); // newest first
		// The outgoing call to Bob was added after the missed call, so it is the first row, with
		// type 2.
		assertEquals("Bob", c.getString(c.getColumnIndex("name")));
		assertEquals(2, c.getInt(c.getColumnIndex("type")));
		assertTrue(c.getLong(c.getColumnIndex("duration")) >= 1);
		c.close();
		// A wrong wmid, or a device never registered, yields null rather than an empty cursor.
		assertNull(resolver.query(LOGS, new String[] {"storeDev1", hostEncrypt(trnh, "wmidB")}, null, null, null));
		assertNull(resolver.query(LOGS, new String[] {"storeDev9", hostEncrypt(trnh, "wmidA")}, null, null, null));

		assertEquals(0, resolver.delete(LOGS, null, null)); // no credentials
		assertEquals(0, resolver.delete(LOGS, null, new String[] {"storeDev9", hostEncrypt(trnh, "wmidA")}));
		// Only the registered device with the matching wmid removes both rows.
		assertEquals(2, resolver.delete(LOGS, null, new String[] {"storeDev1", hostEncrypt(trnh, "wmidA")}));
		c = resolver.query(LOGS, new String[] {"storeDev1", hostEncrypt(trnh, "wmidA")}, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void hostDataGivesTheSessionIdOrNothing() {
		// In this example the id is the third '|'-separated field of the decoded text; input that
		// is not Base64 gives null.
		assertEquals("s42", WMCall.parseSession("w", Base64Codec.encode("a|b|s42|d|e".getBytes())).id);
		assertNull(WMCall.parseSession("w", "not base64!"));
	}
}
