/*
 * Turns accept and decline actions into call operations; decline goes through the static
 * WMCall.denyIncomingCall, and the CallReceiver constructor argument is unused.
 */
package unnamed;

import ru.zalvolia.voice.WMCall;

public class CallActionController implements CallActionListener {
    final WMCall call;

    private CallActionController(WMCall call) {
        this.call = call;
    }

    public CallActionController(WMCall call, CallReceiver callReceiver) {
        this(call);
    }

    @Override
    public void onAccept() {
        // The primary action answers the call.
        this.call.answer();
    }

    @Override
    public void onDecline() {
        WMCall.denyIncomingCall(this.call);
    }
}
