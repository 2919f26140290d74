/*
 * Hang-up handler that asks WMCallService to hang up with a HANGUP action intent, shows end reason
 * 1, then schedules the call screen to hide. The CallReceiver constructor argument is unused.
 */
package unnamed;

import android.content.Intent;

import ru.zalvolia.voice.WMCall;
import ru.zalvolia.voice.WMCallService;

public class HangupAction implements HangupListener {
    final WMCall call;

    private HangupAction(WMCall call) {
        this.call = call;
    }

    public HangupAction(WMCall call, CallReceiver callReceiver) {
        this(call);
    }

    @Override
    public void onHangup() {
        Intent intent = new Intent(this.call, WMCallService.class);
        intent.setAction("ru.zalvolia.voice.HANGUP");
        this.call.startService(intent);
        this.call.showEndReason(1);
        WMCall.scheduleHide(this.call);
    }
}
