/*
 * SAS confirmation handler that forwards the confirmation to WMCallService as a CONFIRM_SAS action
 * intent; the CallReceiver constructor argument is unused.
 */
package unnamed;

import android.content.Intent;

import ru.zalvolia.voice.WMCall;
import ru.zalvolia.voice.WMCallService;

public class SasConfirmAction implements SasConfirmListener {
    final WMCall call;

    private SasConfirmAction(WMCall call) {
        this.call = call;
    }

    public SasConfirmAction(WMCall call, CallReceiver callReceiver) {
        this(call);
    }

    @Override
    public void onConfirm() {
        Intent intent = new Intent(this.call, WMCallService.class);
        intent.setAction("ru.zalvolia.voice.CONFIRM_SAS");
        this.call.startService(intent);
    }
}
