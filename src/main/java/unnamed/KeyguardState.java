package unnamed;

/**
 * Tells whether the keyguard locks the screen.
 */
public interface KeyguardState {
	boolean isLocked();
}
