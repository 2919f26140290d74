/*
 * Maps each AudioRoute constant, by ordinal, to a switch case number: DEFAULT 1, SPEAKER 2,
 * HEADSET 3, with unset slots left 0. A constant absent at run time is skipped through its caught
 * NoSuchFieldError.
 */
package unnamed;

public class AudioRouteMap
{
    static final int[] $SwitchMap$unnamed$AudioRoute = new int[AudioRoute.values().length];

    static {
        try {
            $SwitchMap$unnamed$AudioRoute[AudioRoute.DEFAULT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$AudioRoute[AudioRoute.SPEAKER.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$AudioRoute[AudioRoute.HEADSET.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
