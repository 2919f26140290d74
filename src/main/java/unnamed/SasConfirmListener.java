package unnamed;

/**
 * Receives the user's confirmation of the short authentication string.
 */
public interface SasConfirmListener {
	void onConfirm();
}
