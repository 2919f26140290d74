package ru.zalvolia.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import ru.zalvolia.voice.signaling.Session;
import server.VoiceServer;
import unnamed.CallThread;

/** WMCallService's actions reach the call thread; its events reach the call screen. */
@RunWith(RobolectricTestRunner.class)
public class WMCallServiceTest {
	private static VoiceServer server;
	private _Application app;
	private WMCallService service;

	/** The call threads' server calls go to the stand-in on this machine. */
	@BeforeClass
	public static void startServer() throws Exception {
		server = VoiceServer.start(0);
		System.setProperty("voice.server", server.url());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		System.clearProperty("voice.server");
	}

	@Before
	public void setUp() {
		app = (_Application) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		service = Robolectric.buildService(WMCallService.class).create().get();
		// tones and ringtone play on the emulated player
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	private void dispatch(String action, boolean mute) {
		Intent intent = new Intent("ru.zalvolia.voice." + action).putExtra("MuteValue", mute);
		WMCallService.dispatchIntent(service, intent);
	}

	private static Object field(Object target, Class type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	/** An incoming call, its responder thread waiting for the user's decision. */
	private CallThread incoming() throws Exception {
		Intent intent = new Intent("ru.zalvolia.voice.INCOMING_CALL").putExtra("remote_number", "R1")
				.putExtra("wmid", "W2").putExtra("session", new Session("127.0.0.1", 9, "S1", "W2", 0L));
		WMCallService.dispatchIntent(service, intent);
		assertEquals(2, service.getState());
		return (CallThread) field(service, WMCallService.class, "activeCall");
	}

	private int decision(CallThread call) throws Exception {
		return (Integer) field(call, call.getClass(), "decision");
	}

	@Test
	public void answerAndDenyReachTheResponder() throws Exception {
		CallThread call = incoming();
		assertEquals(0, decision(call));
		dispatch("ANSWER_CALL", false);
		assertEquals(1, decision(call));
		dispatch("HANGUP", false);

		call = incoming();
		dispatch("DENYU_CALL", false);
		assertEquals(2, decision(call));
		assertEquals(0, service.getState());
		assertNull(field(service, WMCallService.class, "activeCall"));
		call.join(5000);
		assertFalse(call.isAlive());
	}

	@Test
	public void muteThenHangUpEndsTheCall() throws Exception {
		CallThread call = incoming();
		dispatch("SET_MUTE", true);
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
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, WMCallService.class), service.onBind(null));
		Intent intent = new Intent(app, WMCall.class).setAction("ru.zalvolia.voice.OUTGOING_CALL")
				.putExtra("remote_number", "R1");
		WMCall call = Robolectric.buildActivity(WMCall.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(call.service == service);
		View screen = call.getWindow().getDecorView();

		service.onTimeout(); // media opening: shows connected, the call goes on
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(shows(screen, call.getString(R.string.callstate_connected)));
		assertFalse(call.isFinishing());

		service.onRejected();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shows(screen, call.getString(2131361803)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(call.isFinishing());
	}
}
