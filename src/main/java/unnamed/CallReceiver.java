/*
 * Forwards every intent it receives, unchanged, to the onBroadcast method of the WMCall given at
 * construction.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.zalvolia.voice.WMCall;

public class CallReceiver extends BroadcastReceiver {
    final WMCall call;

    public CallReceiver(final WMCall call) {
        this.call = call;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        this.call.onBroadcast(intent);
    }
}
