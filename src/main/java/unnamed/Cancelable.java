/*
 * Single-method contract for reporting whether an operation has been cancelled.
 */
package unnamed;

public interface Cancelable {
	boolean isCancelled();
}
