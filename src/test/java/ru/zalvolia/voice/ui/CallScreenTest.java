/*
 * Builds WMCall for an incoming call with a bound WMCallService. It then posts messages to the
 * activity's handler and clicks or drags its controls, checking the texts shown and the action of
 * each service intent the screen starts. post sends a message and idles the main looper, so its
 * effects are visible before the assertion. setUp drains the intents started during creation, so
 * nextAction sees only those the test causes. The last test fetches an avatar from the local
 * server through AvatarLoader.
 */
package ru.zalvolia.voice.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android._internal.widget.multiwaveview.MultiWaveView;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zalvolia.voice.WMCall;
import ru.zalvolia.voice.WMCallService;
import server.LocalServer;
import unnamed.AvatarLoader;
import unnamed.KeyAgreementState;
import unnamed.ContactEntry;
import unnamed.ContactInfo;
import unnamed.ViewIds;

/** The call screen: what it shows and what each of its controls asks of WMCallService. */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest extends LocalServer {
	private WMCall call;

	@Before
	public void setUp() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		WMCallService service = Robolectric.buildService(WMCallService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), WMCallService.class), service.onBind(null));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WMCall.class)
				.setAction("ru.zalvolia.voice.INCOMING_CALL").putExtra("remote_number", "+79001234567");
		call = Robolectric.buildActivity(WMCall.class, intent).setup().get();
		// A negative what skips the message and only idles the looper, letting creation finish.
		post(-1, null);
		// Drains every service intent queued so far.
		while (shadowOf(call).getNextStartedService() != null) {
		}
	}

	private void post(int what, Object obj) {
		if (what >= 0) {
			WMCall.getHandler(call).obtainMessage(what, obj).sendToTarget();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String nextAction() {
		return shadowOf(call).getNextStartedService().getAction();
	}

	private String text(int id) {
		return ((TextView) call.findViewById(id)).getText().toString();
	}

	/** Drags the handle from the middle to the ring, to the right (+1) or to the left (-1). */
	private void drag(MultiWaveView wave, int side) {
		// The drag runs along the horizontal centre line for 0.4 of the widget's height: on a 400
		// by 300 widget it goes from x 200 to 320 for side +1, or to 80 for -1.
		float x = wave.getWidth() / 2f, y = wave.getHeight() / 2f, to = x + side * wave.getHeight() * 0.4f;
		long t = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		// Down at the centre, one move halfway, up at the end, with event times 1 ms apart.
		float[] xs = {x, (x + to) / 2, to};
		for (int i = 0; i < 3; i++) {
			wave.dispatchTouchEvent(MotionEvent.obtain(t, t + i, actions[i], xs[i], y, 0));
		}
		post(-1, null);
	}

	@Test
	public void incomingCallShowsTheCallerAndItsTargetsAnswerOrDecline() {
		// After message 11 with this ContactEntry the screen must show the contact's name and
		// number and the answer widget.
		post(11, new ContactEntry("W2", new ContactInfo("+79001234567", "Ann Lee", "W2", null, null, 0)));
		assertEquals("Ann Lee", text(ViewIds.name));
		assertEquals("+79001234567", text(ViewIds.phoneNumber));
		MultiWaveView wave = (MultiWaveView) call.findViewById(ViewIds.incomingCallWidget);
		assertEquals(View.VISIBLE, wave.getVisibility());
		// A positive width shows layout has run; the drag needs it because its coordinates come
		// from the widget's size.
		assertTrue(wave.getWidth() > 0);

		drag(wave, 1);
		assertEquals("ru.zalvolia.voice.ANSWER_CALL", nextAction());
		// Answering hides the widget; the contact is posted again before the left drag.
		assertEquals(View.GONE, wave.getVisibility());

		post(11, new ContactEntry("W2", new ContactInfo("+79001234567", "Ann Lee", "W2", null, null, 0)));
		drag(wave, -1);
		assertEquals("ru.zalvolia.voice.DENYU_CALL", nextAction());
	}

	@Test
	public void inCallMuteSasConfirmAndEndReachTheService() {
		// Message 0 carries a key agreement state with SAS 7F3A and false as its second argument;
		// after message 23 the SAS text and the confirm wrapper must be showing.
		post(0, new KeyAgreementState("7F3A", false, "AES-128"));
		post(23, null);
		assertEquals("7F3A", text(ViewIds.sas));
		View confirm = call.findViewById(ViewIds.confirm_sas);
		assertEquals(View.VISIBLE, call.findViewById(ViewIds.confirm_wrapper).getVisibility());

		call.findViewById(ViewIds.muteButton).performClick();
		Intent mute = shadowOf(call).getNextStartedService();
		assertEquals("ru.zalvolia.voice.SET_MUTE", mute.getAction());
		// The first mute click asks the service for mute on.
		assertTrue(mute.getBooleanExtra("MuteValue", false));

		confirm.performClick();
		assertEquals("ru.zalvolia.voice.CONFIRM_SAS", nextAction());
		// Confirming the SAS hides the confirm button.
		assertEquals(View.GONE, confirm.getVisibility());

		call.findViewById(ViewIds.endButton).performClick();
		assertEquals("ru.zalvolia.voice.HANGUP", nextAction());
	}

	@Test
	public void avatarLoaderResolvesAvatarUrisThroughTheServer() throws Exception {
		AvatarLoader loader = new AvatarLoader(RuntimeEnvironment.getApplication());
		// The big avatar for the number must come back as a stream that starts with the four PNG
		// signature bytes.
		InputStream in = loader.getStream(AvatarLoader.buildUri("+79001234567", "big"), null);
		byte[] head = new byte[4];
		assertEquals(4, in.read(head));
		in.close();
		assertEquals("\u0089PNG", new String(head, "ISO-8859-1"));
		try {
			// A seven-digit number must make getStream throw IOException.
			loader.getStream(AvatarLoader.buildUri("1234567", "big"), null);
			fail("a path of 12 characters or fewer must fail");
		} catch (IOException expected) {
		}
	}
}
