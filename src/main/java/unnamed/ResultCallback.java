/*
 * Single-method callback that receives an AudioRoute result.
 */
package unnamed;

public interface ResultCallback {
	void deliver(AudioRoute route);
}
