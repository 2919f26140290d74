package unnamed;

/**
 * Receives the tilt state that TiltDetector settled on.
 */
public interface TiltCallback {
	void onTiltChanged(int state);
}
