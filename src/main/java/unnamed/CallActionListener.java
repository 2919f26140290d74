package unnamed;

/**
 * Receives the answer or decline choice for an incoming call.
 */
public interface CallActionListener {
	void onAccept();

	void onDecline();
}
