/*
 * Call phases that CallScreenController maps to lock, sensor and keyguard settings.
 */
package unnamed;

public enum CallState {
    IDLE, PROCESSING, INTERACTIVE, IN_CALL;
}
