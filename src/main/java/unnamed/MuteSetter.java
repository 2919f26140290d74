package unnamed;

import ru.zalvolia.voice.WMCall;

public class MuteSetter implements MuteListener {
    final WMCall call;

    private MuteSetter(WMCall wMCall) {
        this.call = wMCall;
    }

    public MuteSetter(WMCall wMCall, CallReceiver callReceiver) {
        this(wMCall);
    }

    @Override
    public void onMuteChanged(boolean z) {
        // Forwards the requested mute state to the call unchanged.
        this.call.setMute(z);
    }
}
