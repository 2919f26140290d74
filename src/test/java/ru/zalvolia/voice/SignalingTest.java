/*
 * Extends LocalServer, whose server field records reports and exposes the relay port. Against it
 * the tests drive registration, session creation, stats, raw HTTP status handling, result parsing
 * and CallIntentService. register returns the device id the app stored after a successful
 * requestAccess. incomingCall opens a real session, so the intent service can check its state on
 * the server. handle builds CallIntentService with a "cdata" extra and runs one intent
 * synchronously.
 */
package ru.zalvolia.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Locale;

import org.apache.http.client.methods.HttpPost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.wmcall.plugin.VoiceCallData;
import server.LocalServer;
import unnamed.ServerResponse;
import unnamed.SessionMessage;
import unnamed.StoreProvider;

/** Registration, the cookie, the server's answers and CallIntentService, through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignalingTest extends LocalServer {
	private static final String WMID = "111122223333";
	private _Application app;

	@Before
	public void setUp() {
		app = (_Application) RuntimeEnvironment.getApplication();
	}

	private String register() {
		assertEquals(0, app.callManager.requestAccess(app, WMID, "RND1", "uid", "code"));
		return app.getZcx();
	}

	private VoiceCallData incomingCall(String device) {
		VoiceCallData data = new VoiceCallData();
		data.callerId = device;
		data.wmid = WMID;
		data.number = WMID;
		data.extraData = "payload";
		data.sessionId = app.callManager.createSession(WMID, WMID, device).session.id;
		return data;
	}

	private void handle(String action, VoiceCallData data) {
		Robolectric.buildIntentService(CallIntentService.class, new Intent(action).putExtra("cdata", data))
				.create().handleIntent();
	}

	@Test
	public void registrationThenCookieEarnedOn401AndRetried() {
		String device = register();
		// The stored cookie is empty right after registration; the first createSession leaves a
		// "vsid=" value behind.
		assertEquals("", app.getSecureStorage(device).getString("ZZX", null));
		SessionMessage message = app.callManager.createSession(WMID, WMID, device);
		assertEquals(0, message.status);
		// The session must point at the local relay's port.
		assertEquals(server.relayPort(), message.session.port);
		assertTrue(app.getSecureStorage(device).getString("ZZX", "").startsWith("vsid="));
		assertEquals(0, app.callManager.checkSessionState(device, message.session.id));
		// An unknown callee comes back as requestId 404 in the message rather than as an
		// exception.
		assertEquals(404, app.callManager.createSession(WMID, "999988887777", device).requestId);
	}

	@Test
	public void statsKeepTheirDecimalPointInAnyLocale() {
		String device = register();
		Locale locale = Locale.getDefault();
		// The Russian locale formats decimals with a comma, yet the stats must still carry
		// 1.500000. The finally restores the default so later tests are unaffected.
		Locale.setDefault(new Locale("ru", "RU"));
		try {
			app.callManager.sendStats(device, 1, 128, 1.5f, 0.25f, 7L, "phone", 0f, false);
		} finally {
			Locale.setDefault(locale);
		}
		String sent = server.reports.get(server.reports.size() - 1);
		assertTrue(sent, sent.contains("\"encode\":\"1.500000\",\"decode\":\"0.250000\""));
	}

	@Test
	public void handleStatusNotifiesOnServerErrors() throws IOException {
		// Each case holds a status, a body and whether a notification is expected. For example,
		// 404 with result 5 notifies, while 404 with result 1 does not.
		String[][] cases = {{"404", "{\"result\":5}", "1"}, {"404", "{\"result\":1}", "0"}, {"500", "{}", "1"},
				{"400", "not json", "1"}, {"400", "{\"state\":\"ERROR\"}", "0"}};
		HttpServer canned = HttpServer.create(new InetSocketAddress(0), 0);
		canned.createContext("/", ex -> {
			// The request path "/i" picks case i, so one server answers every case in turn.
			String[] c = cases[Integer.parseInt(ex.getRequestURI().getPath().substring(1))];
			ex.sendResponseHeaders(Integer.parseInt(c[0]), c[1].length());
			ex.getResponseBody().write(c[1].getBytes());
			ex.close();
		});
		canned.start();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < cases.length; i++) {
			nm.cancelAll();
			String body = app.callManager.executeRequest("x",
					new HttpPost("http://127.0.0.1:" + canned.getAddress().getPort() + "/" + i), "{}", 0);
			// A 500 yields a null body; every other status returns the body text unchanged, even
			// when it is not JSON.
			assertEquals(cases[i][0].equals("500") ? null : cases[i][1], body);
			// Status plus body as the message identifies which case failed.
			assertEquals(cases[i][0] + cases[i][1], cases[i][2].equals("1"), !shadowOf(nm).getAllNotifications().isEmpty());
		}
		canned.stop(0);
	}

	@Test
	public void parseResultStates() {
		String[] raw = {null, "not json", "{\"state\":\"OK\",\"result\":404,\"desc\":\"d\"}", "{\"state\":\"ERROR\"}", "{\"state\":\"WAIT\"}"};
		// Null and unparsable text give -255, OK gives 0, ERROR gives 1, and an unrecognised state
		// such as WAIT gives -256.
		int[] status = {-255, -255, 0, 1, -256};
		for (int i = 0; i < raw.length; i++) {
			ServerResponse message = new ServerResponse();
			app.callManager.parseResult(raw[i], message);
			assertEquals(status[i], message.status);
			// Only the OK case carries result and desc, which land in requestId and message.
			if (i == 2) {
				assertEquals(404, message.requestId);
				assertEquals("d", message.message);
			}
		}
	}

	@Test
	public void incomingCallOfOpenSessionShowsTheScreen() {
		handle("ru.zalvolia.voice.INCOMING_CALL", incomingCall(register()));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("ru.zalvolia.voice.INCOMING_CALL", started.getAction());
		assertEquals(WMCall.class.getName(), started.getComponent().getClassName());
		assertEquals("payload", started.getStringExtra("data"));
	}

	@Test
	public void incomingCallOfClosedSessionIsMissed() {
		String device = register();
		VoiceCallData data = incomingCall(device);
		// Cancelling first closes the session, so the incoming intent must be handled as missed.
		assertEquals(0, app.callManager.cancelCall(WMID, data.sessionId, device, false).status);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		handle("ru.zalvolia.voice.INCOMING_CALL", data);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		// The missed call is logged once as a type 3 row for this number.
		Cursor c = StoreProvider.getStore(app).queryRows(null, "number=? AND type=3", new String[] {WMID}, null, null, null);
		assertEquals(1, c.getCount());
		c.close();
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "ru.zalvolia.voice.WMCall.Broadcast".equals(i.getAction())));
	}

	@Test
	public void busyCancelsTheSessionOnTheServer() {
		String device = register();
		VoiceCallData data = incomingCall(device);
		handle("ru.zalvolia.voice.BUSY", data);
		// After BUSY the server reports state 1 for the session, where an open session gave 0 in
		// the registration test.
		assertEquals(1, app.callManager.checkSessionState(device, data.sessionId));
	}
}
