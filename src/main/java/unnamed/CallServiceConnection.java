/*
 * Binds the call screen to the running call service. On connect it keeps the service, registers
 * the call's handler with it, builds contact info from the call data and replays the service's
 * current state onto the screen. On disconnect it unregisters the handler by passing null.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import ru.zalvolia.voice.WMCall;

public class CallServiceConnection implements ServiceConnection {
    final WMCall call;

    public CallServiceConnection(WMCall call) {
        this.call = call;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The cast works only for the in-process ServiceBinder; any other binder throws
        // ClassCastException.
        call.service = ((ServiceBinder) iBinder).getService();
        call.service.setUiHandler(WMCall.getHandler(call));
        ContactInfo info = call.service.createCallInfo(call.callData);
        // States 0, 2, 3, 4 and 5 each restore one screen; any other value leaves the screen as it
        // is.
        switch (call.service.getState()) {
            case 0:
                call.callScreen.showIdle();
                return;
            case 2:
                call.onIncomingCall(info.getNumber(), info);
                return;
            case 3:
                call.onOutgoingCall(info.getNumber(), info);
                return;
            case 4:
                call.onAnswering();
                return;
            case 5:
                call.onCallState(call.service.getCurrentCall());
                return;
            default:
                return;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        call.service.setUiHandler(null);
    }
}
