/*
 * Dialog button handler that shows end reason 1 on the call, whichever button index the click
 * carries.
 */
package unnamed;

import android.content.DialogInterface;

import ru.zalvolia.voice.WMCall;

public class AnswerClickListener implements DialogInterface.OnClickListener {
    final WMCall call;

    public AnswerClickListener(WMCall call) {
        this.call = call;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        call.showEndReason(1);
    }
}
