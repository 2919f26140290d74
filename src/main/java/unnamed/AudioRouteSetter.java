/*
 * Applies a chosen audio route to the call: DEFAULT calls setSpeakerAndBluetooth with false,
 * SPEAKER calls enableSpeakerphone, and HEADSET calls startBluetoothSco.
 */
package unnamed;

import ru.zalvolia.voice.WMCall;

public class AudioRouteSetter implements ResultCallback {
    final WMCall call;

    private AudioRouteSetter(WMCall call) {
        this.call = call;
    }

    /**
     * The CallReceiver argument is unused; any other route value does nothing.
     */
    public AudioRouteSetter(WMCall call, CallReceiver callReceiver) {
        this(call);
    }

    @Override
    public void deliver(AudioRoute audioRoute) {
        switch (audioRoute) {
            case DEFAULT:
                AudioRouting.setSpeakerAndBluetooth(this.call, false);
                return;
            case SPEAKER:
                AudioRouting.enableSpeakerphone(this.call);
                return;
            case HEADSET:
                AudioRouting.startBluetoothSco(this.call);
                return;
            default:
                return;
        }
    }
}
