/*
 * Dialog button handler that ends the call through hangUpAndFinish, whichever button was pressed.
 */
package unnamed;

import android.content.DialogInterface;

import ru.zalvolia.voice.WMCall;

public class CancelClickListener implements DialogInterface.OnClickListener {
    final WMCall call;

    public CancelClickListener(WMCall call) {
        this.call = call;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        call.hangUpAndFinish();
    }
}
