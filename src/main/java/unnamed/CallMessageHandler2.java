package unnamed;

import android.os.Handler;
import android.os.Message;

import ru.zalvolia.voice.WMCall;

/**
 * Uses the no-argument Handler constructor, so it runs on the looper of the constructing thread;
 * build it on the UI thread for the screen calls below.
 */
public class CallMessageHandler2 extends Handler {
    final WMCall call;

    private CallMessageHandler2(WMCall wMCall) {
        this.call = wMCall;
    }

    public CallMessageHandler2(WMCall wMCall, CallReceiver callReceiver) {
        this(wMCall);
    }

    @Override
    public void handleMessage(Message message) {
        // Each code expects a specific obj type: 0 CallState2, 2, 24 and 26 Integer, 11 and 12
        // ContactEntry, 15 and 17 String, 20 Float, 27 Boolean. A mismatched obj throws
        // ClassCastException.
        switch (message.what) {
            case 0:
                this.call.updateCallState((CallState2) message.obj);
                return;
            // These codes and any unknown code are ignored.
            case 1:
            case 8:
            case 9:
            case 16:
            case 22:
            default:
                return;
            case 2:
                this.call.finishCall((Integer) message.obj);
                return;
            case 3:
                this.call.onConnecting();
                return;
            case 4:
                this.call.onConnected();
                return;
            case 5:
                this.call.onDisconnected();
                return;
            // Finishes with code 0, unlike code 2, which takes its code from obj.
            case 6:
                this.call.finishCall(0);
                return;
            case 7:
                this.call.onBusy();
                return;
            case 10:
                this.call.onTimeout();
                return;
            case 11:
                this.call.addContact((ContactEntry) message.obj);
                return;
            case 12:
                this.call.updateContact((ContactEntry) message.obj);
                return;
            case 13:
                this.call.onSecured();
                return;
            case 14:
                this.call.onVerified();
                return;
            case 15:
                this.call.showMessage((String) message.obj);
                return;
            case 17:
                this.call.showNotice((String) message.obj);
                return;
            case 18:
                this.call.reject();
                return;
            case 19:
                this.call.onHold();
                return;
            case 20:
                this.call.showLevel((Float) message.obj);
                return;
            case 21:
                this.call.cancel();
                return;
            case 23:
                this.call.onUnhold();
                return;
            case 24:
                this.call.showError((Integer) message.obj);
                return;
            case 25:
                this.call.onNetworkLost();
                return;
            case 26:
                this.call.showWarning((Integer) message.obj);
                return;
            case 27:
                this.call.setMuted((Boolean) message.obj);
                return;
        }
    }
}
