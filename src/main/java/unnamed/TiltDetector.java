package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;

/**
 * Reports face-up or face-down tilt changes from the accelerometer, delivered after a delay
 * through handler messages.
 */
public final class TiltDetector {
	private static final int DETECT_DOWNWARDS = 1;
	private static final int DETECT_NEUTRAL = 0;
	private static final int DETECT_UPWARDS = 2;
	static final int MSG_STATE = 1234;
	private static final double TILT_ANGLE = 50;
	TiltCallback callback;
	int lastState;
	private Sensor accelerometer;
	Handler handler;
	int pendingState;
	private SensorManager sensorManager;
	SensorEventListener sensorListener;

	/**
	 * Initializes {@link TiltDetector}.
	 */
	public TiltDetector(Context context, TiltCallback callback) {
		sensorListener = new TiltSensorListener(this);
		handler = new TiltHandler(this);
		this.callback = callback;
		sensorManager = (SensorManager) context.getSystemService(
				Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	/**
	 * Sets whether detection is enabled.
	 */
	public void setListening(boolean enabled) {
		synchronized (this) {
			if (enabled) {
				// Resetting both states makes the first reading after enabling always schedule a
				// report.
				lastState = 0;
				pendingState = 0;
				sensorManager.registerListener(sensorListener, accelerometer,
						SensorManager.SENSOR_DELAY_NORMAL);
			} else {
				sensorManager.unregisterListener(sensorListener);
				// Drops a report still waiting, so none is delivered after listening stops.
				handler.removeMessages(MSG_STATE);
			}
		}
	}

	final void onAcceleration(double x, double y, double z) {
		// Readings with any zero axis are skipped entirely.
		if ( x == 0 || y == 0 || z == 0 ) {
			return;
		}
		// Angle in degrees between the z axis and the measured vector. Example: x=3, y=4, z=5
		// gives atan2(5,5) = 45°, which is not above 50, so the state is upward.
		double angle = Math.atan2(Math.sqrt(x * x + y * y), z);
		angle = angle * 180 / Math.PI;
		scheduleState(angle > TILT_ANGLE ? DETECT_DOWNWARDS : DETECT_UPWARDS);
	}

	/**
	 * A new state replaces the waiting report. If it equals the last delivered state, nothing is
	 * scheduled. Repeats of the pending state leave its timer running. Downward reports after 100
	 * ms, upward after 500 ms.
	 */
	private void scheduleState(int state) {
		synchronized (this) {
			if ( pendingState != state) {
				handler.removeMessages(MSG_STATE);
				if (lastState != state) {
					pendingState = state;
					Message msg = handler.obtainMessage(MSG_STATE);
					int delay = 500;
					if (state == DETECT_DOWNWARDS) {
						delay = 100;
					}
					handler.sendMessageDelayed(msg, delay);
				} else {
					pendingState = DETECT_NEUTRAL;
				}
			}
		}
	}

}
