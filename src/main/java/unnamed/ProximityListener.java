package unnamed;

/**
 * near or far changes from CallScreenController; far is always reported, near only in tilt state 1
 */
public interface ProximityListener {
    void onNearChanged(boolean near);
}
