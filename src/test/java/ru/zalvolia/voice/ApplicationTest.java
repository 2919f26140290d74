/*
 * Under Robolectric the application object has already run onCreate. The test checks its results,
 * then calls onCreate a second time directly to exercise the preference-dependent path.
 */
package ru.zalvolia.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts: clients built, and on API 35 the error notification until "p3GnZ" is true. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
	@Test
	public void onCreateBuildsClientsAndNotifiesUntilPreferenceSet() {
		_Application app = (_Application) RuntimeEnvironment.getApplication(); // onCreate has run
		assertNotNull(app.getHttpClient());
		assertNotNull(app.callManager);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());

		// Clears the first notification so that the count after the second onCreate reflects only
		// that run.
		nm.cancelAll();
		// commit writes synchronously, so the following onCreate already sees the flag.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("p3GnZ", true).commit();
		app.onCreate();
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}
}
