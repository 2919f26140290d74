/*
 * Broadcast receiver that refreshes the call screen on any broadcast, ignoring the intent's
 * contents.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.zalvolia.voice.WMCall;

public class CallEventReceiver extends BroadcastReceiver {
    final WMCall call;

    public CallEventReceiver(WMCall call) {
        super();
        this.call = call;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        call.callScreen.refresh();
    }
}
