package unnamed;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class TiltSensorListener implements SensorEventListener {
	final TiltDetector detector;

	TiltSensorListener(TiltDetector detector) {
		this.detector = detector;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Passes x, y and z acceleration through unchanged, in that order.
		detector.onAcceleration(event.values[0], event.values[1], event.values[2]);
	}
}
