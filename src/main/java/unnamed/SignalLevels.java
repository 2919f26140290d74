/*
 * Maps a float to 0 up to 0.15, 1 up to 0.25, else 2; NaN gives 2.
 */
package unnamed;

public class SignalLevels
{
    public static final int getSignalLevel(final float n) {
        final int n2;
        if (n <= 0.15f) {
            n2 = 0;
        }
        else if (n <= 0.25f) {
            n2 = 1;
        }
        else {
            n2 = 2;
        }
        return n2;
    }
}
