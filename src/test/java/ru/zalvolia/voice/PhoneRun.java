package ru.zalvolia.voice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import host.HostStandIn;
import unnamed.ViewIds;

/**
 * One phone of the two-phone call that run-call.sh starts (-Dphone=caller|callee, -Dwmid, -Dpeer);
 * not a unit test, so `mvn test` leaves it out. The app runs under Robolectric with the host
 * stand-in; this class does what Android and the user would: it starts the services and activities
 * the app asks for, answers on the glow-pad and hangs up. The microphone gives a tone of the
 * phone's own pitch; the loudspeaker is checked for the peer's.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneRun {
	static final boolean CALLER = "caller".equals(System.getProperty("phone"));
	static final String SHOTS = System.getProperty("shots", "target");
	static final int RATE = 8000, MY_HZ = CALLER ? 440 : 1000, PEER_HZ = CALLER ? 1000 : 440;

	private final Map<Class<?>, Service> services = new HashMap<>();
	private _Application app;
	private ActivityController<WMCall> screen;
	private volatile int heardFrames;
	private int starts;
	private final long t0 = now();
	private long clock = t0;

	@Test
	public void call() throws Exception {
		ShadowLog.stream = System.err; // the app's log goes to target/phone-*.log
		app = (_Application) RuntimeEnvironment.getApplication();
		ShadowAudioRecord.setSourceProvider(record -> new Tone());
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> listen(data));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0)); // the call tones
		service(ControlService.class);
		HostStandIn host = new HostStandIn(app);
		await("host binds ControlService", 5, host::isBound);
		int registered = host.register(System.getProperty("wmid"));
		step("device registered for WMID " + app.getWmid() + ": requestAccess=" + registered + ", device " + app.getZcx());
		if (app.getZcx().isEmpty()) throw new AssertionError("registration failed");
		String peer = System.getProperty("peer");
		if (CALLER) {
			host.placeCall(peer);
			step("host sent arg1=1 (call " + peer + ")");
			await("call screen shows the dialing callee", 60, () -> label().length() > 0);
			step("screen: " + text(ViewIds.callTypeLabel) + " " + text(ViewIds.name) + ", " + label());
		} else {
			await("host learns of a call (server's /calls)", 60, () -> poll(host));
			step("host sent arg1=5 (incoming call)");
			await("incoming screen with the answer/decline widget", 20,
					() -> view(ViewIds.incomingCallWidget) != null && view(ViewIds.incomingCallWidget).isShown());
			step("screen: " + text(ViewIds.callTypeLabel) + " " + text(ViewIds.name));
			answer(view(ViewIds.incomingCallWidget));
			step("callee answered (glow-pad target 0)");
		}
		await("in-call screen with the SAS", 60, () -> callService().getState() == 5 && text(ViewIds.sas).length() > 0);
		String inCall = label();
		step("screen: SAS " + text(ViewIds.sas) + ", " + inCall);
		await("voice: the peer's " + PEER_HZ + " Hz tone reaches this AudioTrack", 20, () -> heardFrames >= 50);
		step("voice: heard " + heardFrames * 20 + " ms of the peer's " + PEER_HZ + " Hz tone");
		shot("incall");
		new File(SHOTS, "call-" + System.getProperty("phone") + "-heard").createNewFile();
		if (CALLER) {
			await("the callee hears this phone too", 30, () -> new File(SHOTS, "call-callee-heard").exists());
			view(ViewIds.endButton).performClick();
			step("caller hung up (end button)");
		}
		await("call ended, the screen shows it", 30,
				() -> callService().getState() == 0 && callService().getCurrentCall() == null && !label().equals(inCall));
		step("screen: " + label());
		shot("end");
		step("OUTCOME ok, SAS " + text(ViewIds.sas));
	}

	private boolean poll(HostStandIn host) {
		try {
			return host.checkIncoming() || pumpFor(300);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Drags the glow-pad's handle from its middle onto target 0, on its right. */
	private void answer(View pad) {
		float cx = pad.getWidth() / 2f, cy = pad.getHeight() / 2f, r = Math.min(cx, cy) * 0.8f;
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, cx + r / 2, cy, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, cx + r, cy, 0));
	}

	private WMCallService callService() {
		return (WMCallService) service(WMCallService.class);
	}

	/** Created once, as Android does; bindService hands out its binder. */
	private Service service(Class<?> type) {
		Service s = services.get(type);
		if (s == null) {
			Intent intent = new Intent(app, type);
			s = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
			services.put(type, s);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), s.onBind(intent));
		}
		return s;
	}

	/** Real time in ms; the main looper's clock is moved along with it. */
	private static long now() {
		return System.nanoTime() / 1000000;
	}

	/** Runs the main looper and starts what the app asked for: services, then the call screen (singleTask). */
	private void pump() throws Exception {
		long real = now();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(real - clock));
		clock = real;
		ShadowApplication shadow = shadowOf(app);
		for (Intent i; (i = shadow.getNextStartedService()) != null; ) {
			Service s = service(Class.forName(i.getComponent().getClassName()));
			if (i.getAction() != null || i.getExtras() != null) { // Robolectric lists binds here too
				s.onStartCommand(i, 0, ++starts);
			}
		}
		for (Intent i; (i = shadow.getNextStartedActivity()) != null; ) {
			if (screen != null && !screen.get().isFinishing()) {
				screen.newIntent(i);
			} else if (WMCall.class.getName().equals(i.getComponent().getClassName())) {
				callService();
				screen = Robolectric.buildActivity(WMCall.class, i).setup();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean pumpFor(long ms) throws Exception {
		for (long end = now() + ms; now() < end; Thread.sleep(20)) {
			pump();
		}
		return false;
	}

	private void await(String what, int seconds, BooleanSupplier done) throws Exception {
		for (long end = now() + seconds * 1000L; !done.getAsBoolean(); Thread.sleep(20)) {
			if (now() > end) {
				step("FAILED: " + what + " (screen: " + label() + ")");
				if (screen != null) shot("failed");
				throw new AssertionError(what);
			}
			pump();
		}
		step(what);
	}

	private View view(int id) {
		return screen == null ? null : screen.get().findViewById(id);
	}

	private String text(int id) {
		View v = view(id);
		return v instanceof TextView ? ((TextView) v).getText().toString() : "";
	}

	private String label() {
		return text(ViewIds.callStateLabel);
	}

	private void step(String s) {
		System.out.printf("%6.1f s  %s%n", (now() - t0) / 1000.0, s);
	}

	/** Saves the call screen as target/call-{phone}-{name}.png, drawn by Robolectric's native graphics. */
	private void shot(String name) throws Exception {
		View root = screen.get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File(SHOTS, "call-" + System.getProperty("phone") + "-" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		step("screenshot " + file);
	}

	/** Counts 20 ms frames of the loudspeaker's PCM whose energy lies in the peer's tone, not in its own. */
	private void listen(byte[] pcm) {
		int n = pcm.length / 2;
		double energy = 0;
		for (int i = 0; i < n; i++) {
			double x = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
			energy += x * x;
		}
		double peer = tone(pcm, n, PEER_HZ) / (n * energy);
		if (n > 0 && energy / n > 300 * 300 && peer > 0.25 && peer > 4 * tone(pcm, n, MY_HZ) / (n * energy)) {
			heardFrames += Math.max(1, n / 160);
		}
	}

	/** Goertzel: twice the power of one frequency in 16-bit PCM. */
	private static double tone(byte[] pcm, int n, int hz) {
		double w = 2 * Math.cos(2 * Math.PI * hz / RATE), s1 = 0, s2 = 0;
		for (int i = 0; i < n; i++) {
			double s = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8)) + w * s1 - s2;
			s2 = s1;
			s1 = s;
		}
		return 2 * (s1 * s1 + s2 * s2 - w * s1 * s2);
	}

	/** The microphone: a sine of the phone's own pitch, delivered in real time. */
	static final class Tone implements ShadowAudioRecord.AudioRecordSource {
		private final long start = System.nanoTime();
		private long n;

		@Override
		public int readInShortArray(short[] a, int offset, int size, boolean blocking) {
			for (int i = 0; i < size; i++, n++) {
				a[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * MY_HZ * n / RATE));
			}
			long ahead = n * 1000 / RATE - (System.nanoTime() - start) / 1000000;
			try {
				Thread.sleep(Math.max(0, ahead));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return size;
		}
	}
}
