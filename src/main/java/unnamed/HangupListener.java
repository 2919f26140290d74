package unnamed;

/**
 * Receives the hang-up request of the call screen.
 */
public interface HangupListener {
	void onHangup();
}
