/*
 * Drives WMCallService directly through dispatchIntent and through a bound WMCall activity. It
 * checks that answer, deny, mute and hang-up reach the active call thread, that a dial intent
 * starts an outgoing call that opens a session on the local server, that calls arriving during a
 * call are refused and logged, and that service callbacks change the call screen. Private fields
 * such as activeCall, decision, muted and stopped are read by reflection. setUp registers the
 * service's own binder, so every activity built later talks to the same instance the test drives.
 */
package ru.zalvolia.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import ru.zalvolia.voice.signaling.Session;
import server.LocalServer;
import unnamed.CallThread;
import unnamed.InitiatingCallManager;
import unnamed.StoreProvider;

/** WMCallService's actions reach the call thread; its events reach the call screen. */
@RunWith(RobolectricTestRunner.class)
public class WMCallServiceTest extends LocalServer {
	private _Application app;
	private WMCallService service;

	@Before
	public void setUp() {
		app = (_Application) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		service = Robolectric.buildService(WMCallService.class).create().get();
		// Binding to WMCallService now returns this instance's binder, so activities built later
		// share the service the test calls.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, WMCallService.class), service.onBind(null));
		// tones and ringtone play on the emulated player
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	private void dispatch(String action, boolean mute) {
		// MuteValue rides along on every action; only SET_MUTE's value is checked in these tests.
		Intent intent = new Intent("ru.zalvolia.voice." + action).putExtra("MuteValue", mute);
		WMCallService.dispatchIntent(service, intent);
	}

	/**
	 * getDeclaredField sees only fields declared by type itself, not inherited ones, so callers
	 * must pass the declaring class.
	 */
	private static Object field(Object target, Class type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	/** An incoming call, its responder thread waiting for the user's decision. */
	private CallThread incoming() throws Exception {
		// The session points at port 9 on loopback with id S1; the test requires the service to
		// reach state 2 with a CallThread in activeCall.
		Intent intent = new Intent("ru.zalvolia.voice.INCOMING_CALL").putExtra("remote_number", "R1")
				.putExtra("wmid", "W2").putExtra("session", new Session("127.0.0.1", 9, "S1", "W2", 0L));
		WMCallService.dispatchIntent(service, intent);
		assertEquals(2, service.getState());
		return (CallThread) field(service, WMCallService.class, "activeCall");
	}

	private int decision(CallThread call) throws Exception {
		// decision is looked up on the thread's runtime class, which the test requires to declare
		// it.
		return (Integer) field(call, call.getClass(), "decision");
	}

	@Test
	public void answerAndDenyReachTheResponder() throws Exception {
		CallThread call = incoming();
		// decision reads 0 before any choice, 1 after ANSWER_CALL and, below, 2 after DENYU_CALL.
		assertEquals(0, decision(call));
		dispatch("ANSWER_CALL", false);
		assertEquals(1, decision(call));
		// Hangs up so the second incoming() finds an idle service; otherwise that call would be
		// refused as a call during a call.
		dispatch("HANGUP", false);

		call = incoming();
		dispatch("DENYU_CALL", false);
		assertEquals(2, decision(call));
		assertEquals(0, service.getState());
		assertNull(field(service, WMCallService.class, "activeCall"));
		// Denying also ends the responder thread; join waits up to 5 s for it.
		call.join(5000);
		assertFalse(call.isAlive());
	}

	@Test
	public void muteThenHangUpEndsTheCall() throws Exception {
		CallThread call = incoming();
		dispatch("SET_MUTE", true);
		// muted and stopped are declared on CallThread itself, unlike decision.
		assertTrue((Boolean) field(call, CallThread.class, "muted"));
		dispatch("SET_MUTE", false);
		assertFalse((Boolean) field(call, CallThread.class, "muted"));
		dispatch("HANGUP", false);
		assertEquals(0, service.getState());
		assertNull(field(service, WMCallService.class, "activeCall"));
		assertTrue((Boolean) field(call, CallThread.class, "stopped"));
		call.join(5000);
		assertFalse(call.isAlive());
	}

	private static int logged(String number, int type) {
		// Counts log rows straight from the store; type goes in as a string because selection
		// arguments are strings.
		Cursor c = StoreProvider.getStore(RuntimeEnvironment.getApplication()).queryRows(null,
				"number=? AND type=?", new String[] {number, "" + type}, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void dialIntentStartsAnOutgoingCall() throws Exception {
		// The number is registered with the local server first; the test requires the result 0.
		assertEquals(0, app.callManager.requestAccess(app, "111122223333", "RND1", "uid", "code"));
		Intent dial = new Intent(Intent.ACTION_CALL, Uri.parse("tel:111122223333"));
		// Creating WMCall with ACTION_CALL on a tel: URI must start WMCallService with
		// OUTGOING_CALL and the number, which the test then hands to the service itself.
		Robolectric.buildActivity(WMCall.class, dial).setup();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("ru.zalvolia.voice.OUTGOING_CALL", started.getAction());
		assertEquals("111122223333", started.getStringExtra("remote_number"));

		WMCallService.dispatchIntent(service, started);
		CallThread call = (CallThread) field(service, WMCallService.class, "activeCall");
		assertTrue(call instanceof InitiatingCallManager);
		// The outgoing call is logged with type 2 at once, before any session exists.
		assertEquals(1, logged("111122223333", 2));
		// Polls up to 100 times 50 ms, 5 s in all, for the call thread to obtain its session.
		for (int i = 0; i < 100 && call.session == null; i++) {
			Thread.sleep(50);
		}
		assertEquals(server.relayPort(), call.session.port); // the session the call made on the server
		dispatch("HANGUP", false);
		call.join(5000);
		assertFalse(call.isAlive());
	}

	/** A cellular call (PHONE_STATE) or a second incoming call during a call is refused: event 18. */
	@Test
	public void secondCallDuringACallIsRefused() throws Exception {
		List<Integer> events = new ArrayList<>();
		// Records the what of every message the service posts to its UI handler on the main
		// looper.
		service.setUiHandler(new Handler(Looper.getMainLooper(), m -> events.add(m.what)));
		Intent ringing = new Intent("android.intent.action.PHONE_STATE")
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
		CallThread call = incoming();
		app.sendBroadcast(ringing);
		// Runs the messages posted to the main looper so that events is up to date.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, Collections.frequency(events, 18));

		WMCallService.dispatchIntent(service, new Intent("ru.zalvolia.voice.INCOMING_CALL")
				.putExtra("remote_number", "R9").putExtra("session", new Session("127.0.0.1", 9, "S2", "W3", 0L)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, Collections.frequency(events, 18));
		// Each refused incoming call is logged under its number with type 3.
		assertEquals(1, logged("R9", 3));
		WMCallService.dispatchIntent(service, new Intent("ru.zalvolia.voice.INCOMING_CALL").putExtra("remote_number", "R8"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, Collections.frequency(events, 18)); // no session from the host: refused all the same
		assertEquals(1, logged("R8", 3));
		// The first call stays the active one through all three refusals.
		assertTrue(call == field(service, WMCallService.class, "activeCall"));

		dispatch("HANGUP", false);
		call.join(5000);
		app.sendBroadcast(ringing); // no call: nothing to refuse
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, Collections.frequency(events, 18));
	}

	/**
	 * Depth-first search of the view tree for a TextView whose text equals the given text.
	 */
	private static boolean shows(View view, CharSequence text) {
		if (view instanceof TextView && text.toString().equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (shows(group.getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	@Test
	public void serviceEventsShowTheirTextOnTheCallScreen() {
		Intent intent = new Intent(app, WMCall.class).setAction("ru.zalvolia.voice.OUTGOING_CALL")
				.putExtra("remote_number", "R1");
		WMCall call = Robolectric.buildActivity(WMCall.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// After idle the activity's service field holds the very instance bound in setUp.
		assertTrue(call.service == service);
		assertEquals("R1", shadowOf(app).getNextStartedService().getStringExtra("remote_number"));
		View screen = call.getWindow().getDecorView();

		service.onTimeout(); // media opening: shows connected, the call goes on
		// Moves the main looper's clock on 6 s so that any delayed UI work posted by onTimeout
		// runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(shows(screen, call.getString(R.string.callstate_connected)));
		assertFalse(call.isFinishing());

		service.onRejected();
		shadowOf(Looper.getMainLooper()).idle();
		// The literal resource id's string must be on screen after onRejected, and 3 s later the
		// activity must be finishing.
		assertTrue(shows(screen, call.getString(2131361803)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(call.isFinishing());
	}
}
