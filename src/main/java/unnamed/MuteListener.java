package unnamed;

/**
 * Receives the mute toggle; true means muted.
 */
public interface MuteListener {
	void onMuteChanged(boolean muted);
}
