/*
 * Dialog click handler with an empty body; the stored call is never used.
 */
package unnamed;

import android.content.DialogInterface;

import ru.zalvolia.voice.WMCall;

public class DismissClickListener implements DialogInterface.OnClickListener {
    final WMCall call;

    public DismissClickListener(WMCall call) {
        this.call = call;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
