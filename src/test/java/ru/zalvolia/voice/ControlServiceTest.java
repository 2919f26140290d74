/*
 * Binds ControlService through a Messenger and sends it Messages in which arg1 selects the command
 * and a "cdata" bundle carries a VoiceCallData. A dynamic proxy stands in for the running call.
 * Its getters return the fields set by runningCall, so tests can change them between sends, and
 * every other listener method is recorded by name in calls. After each send the main looper is
 * idled, so the service's handler has run before assertions read the started activities, services
 * or recorded calls.
 */
package ru.zalvolia.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import ru.wmcall.plugin.VoiceCallData;
import unnamed.CallEventListener;

/** The host's messages to ControlService, each to its effect. */
@RunWith(RobolectricTestRunner.class)
public class ControlServiceTest {
	private _Application app;
	private ShadowApplication shadowApp;
	private Messenger messenger;
	/** What the running call answers, and the listener methods the messages reached. */
	private String callerId, calleeId;
	private int stateFlags;
	private final List<String> calls = new ArrayList<>();

	@Before
	public void setUp() {
		app = (_Application) RuntimeEnvironment.getApplication();
		shadowApp = shadowOf(app);
		// onBind(null) yields the service's binder. Wrapping it in a Messenger delivers messages
		// the way the host would.
		messenger = new Messenger(Robolectric.buildService(ControlService.class).create().get().onBind(null));
	}

	private void runningCall(String caller, String callee, int flags) {
		callerId = caller;
		calleeId = callee;
		stateFlags = flags;
		app.setServiceListener((CallEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {CallEventListener.class}, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getCallerId": return callerId;
					case "getCalleeId": return calleeId;
					case "getStateFlags": return stateFlags;
					case "isActive": return false;
					default: calls.add(method.getName()); return null;
					}
				}));
	}

	private void send(int arg1, String caller, String callee, String deviceId) throws Exception {
		VoiceCallData data = new VoiceCallData();
		data.number = "R123";
		data.callerId = caller;
		data.calleeId = callee;
		data.deviceId = deviceId;
		Message msg = Message.obtain();
		msg.arg1 = arg1;
		Bundle bundle = new Bundle();
		bundle.putParcelable("cdata", data);
		msg.setData(bundle);
		messenger.send(msg);
		// Messenger delivery goes through the main looper, so idling it runs the handler before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String nextActivityAction() {
		Intent intent = shadowApp.getNextStartedActivity();
		if (intent == null) return null;
		// Any started activity must be the WMCall screen; null means nothing was started.
		assertEquals(WMCall.class.getName(), intent.getComponent().getClassName());
		return intent.getAction();
	}

	private String nextServiceAction() {
		Intent intent = shadowApp.getNextStartedService();
		if (intent == null) return null;
		assertEquals(CallIntentService.class.getName(), intent.getComponent().getClassName());
		return intent.getAction();
	}

	@Test
	public void startCallOpensOutgoingScreen() throws Exception {
		send(1, "A", "B", null);
		Intent intent = shadowApp.getNextStartedActivity();
		assertEquals("ru.zalvolia.voice.OUTGOING_CALL", intent.getAction());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		VoiceCallData data = intent.getParcelableExtra("cdata");
		assertEquals("R123", data.number);
		assertTrue(data.timestamp > 0);
	}

	@Test
	public void incomingCallGoesToIntentServiceOrBusy() throws Exception {
		send(5, "A", "B", null);
		assertEquals("ru.zalvolia.voice.INCOMING_CALL", nextServiceAction());

		runningCall("A", "B", 0);
		send(5, "A", "B", null); // the running caller again: dropped
		assertNull(nextServiceAction());
		send(5, "X", "B", null); // another caller during the call
		assertEquals("ru.zalvolia.voice.BUSY", nextServiceAction());
	}

	@Test
	public void unregisteredDeviceEndsCall() throws Exception {
		runningCall("A", "B", 0);
		send(2, "X", "B", "dev1"); // not the running caller
		assertTrue(calls.isEmpty());
		unnamed.StoreProvider.getStore(app).saveDevice("dev2", "W1", "android");
		send(2, "A", "B", "dev2"); // registered
		assertTrue(calls.isEmpty());
		send(2, "A", "B", "dev1");
		// Only the running caller on an unregistered device reaches onFinished. X fails the caller
		// check, and dev2 is registered.
		assertEquals("[onFinished]", calls.toString());
	}

	@Test
	public void acceptedCallResumesOrStarts() throws Exception {
		runningCall("A", "B", 0);
		send(3, "A", "B", null);
		// An empty action marks a resume of the running call, while a different callee starts a
		// new outgoing call.
		assertEquals("", nextActivityAction());
		send(3, "A", "C", null);
		assertEquals("ru.zalvolia.voice.OUTGOING_CALL", nextActivityAction());
		stateFlags = 2; // muted since the last action: resumes whoever the callee
		send(3, "A", "C", null);
		assertEquals("", nextActivityAction());
		stateFlags = 1; // the call has ended
		send(3, "A", "B", null);
		assertNull(nextActivityAction());
	}

	@Test
	public void busyMessageSignalsRinging() throws Exception {
		runningCall("A", "B", 0);
		send(4, "A", "B", null);
		assertTrue(calls.isEmpty());
		send(4, "A", "C", null);
		// The same callee as the running call is ignored, while a different callee triggers
		// onRinging.
		assertEquals("[onRinging]", calls.toString());
	}
}
