/*
 * Dialog button handler that ends the call through hangUpAndFinish, the same action as
 * CancelClickListener.
 */
package unnamed;

import android.content.DialogInterface;

import ru.zalvolia.voice.WMCall;

public class RejectClickListener implements DialogInterface.OnClickListener {
    final WMCall call;

    public RejectClickListener(WMCall call) {
        this.call = call;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        call.hangUpAndFinish();
    }
}
