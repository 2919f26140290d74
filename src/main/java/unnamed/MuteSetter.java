/*
 * Mute listener that passes each mute change straight to the call; the CallReceiver constructor
 * argument is unused.
 */
package unnamed;

import ru.zalvolia.voice.WMCall;

public class MuteSetter implements MuteListener {
    final WMCall call;

    private MuteSetter(WMCall call) {
        this.call = call;
    }

    public MuteSetter(WMCall call, CallReceiver callReceiver) {
        this(call);
    }

    @Override
    public void onMuteChanged(boolean muted) {
        this.call.setMute(muted);
    }
}
