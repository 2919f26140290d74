/*
 * Turns message codes into call-screen updates. Each handled code invokes one WMCall callback,
 * unwrapping message.obj where the code carries a value. Codes that are not handled are dropped
 * without effect.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import ru.zalvolia.voice.WMCall;

public class CallScreenHandler extends Handler {
    final WMCall call;

    /**
     * The implicit Handler() super call binds to the constructing thread's Looper, so every
     * callback runs on that thread; constructing on a thread without a Looper throws.
     */
    private CallScreenHandler(WMCall call) {
        this.call = call;
    }

    /**
     * The CallReceiver argument is unused; it only selects this public constructor.
     */
    public CallScreenHandler(WMCall call, CallReceiver callReceiver) {
        this(call);
    }

    @Override
    public void handleMessage(Message message) {
        // Each code expects a specific obj type: 0 KeyAgreementState, 2, 24 and 26 Integer, 11 and 12
        // ContactEntry, 15 and 17 String, 20 Float, 27 Boolean. A mismatched obj throws
        // ClassCastException.
        switch (message.what) {
            case 0:
                this.call.onCallState((KeyAgreementState) message.obj);
                return;
            case 1:
            case 7:
            case 8:
            case 9:
            case 16:
            case 22:
            // Codes 1, 7, 8, 9, 16 and 22, and any code not listed, return without touching the
            // call.
            default:
                return;
            case 2:
                this.call.onError((Integer) message.obj);
                return;
            // Media opening only shows the connected state; it must not end the call.
            case 3:
                this.call.onCallStatus();
                return;
            case 4:
                this.call.onRejected();
                return;
            case 5:
                this.call.onAnswering();
                return;
            case 6:
                this.call.onHangup();
                return;
            case 10:
                this.call.onBusyTone();
                return;
            case 11:
                this.call.onContactEntry((ContactEntry) message.obj);
                return;
            case 12:
                this.call.onOutgoingContact((ContactEntry) message.obj);
                return;
            case 13:
                this.call.onNoAnswer();
                return;
            case 14:
                this.call.onTimeout();
                return;
            case 15:
                this.call.onFatalError((String) message.obj);
                return;
            case 17:
                this.call.onSecureError((String) message.obj);
                return;
            case 18:
                this.call.onHeld();
                return;
            case 19:
                this.call.onStatusText();
                return;
            case 20:
                this.call.onProximityChanged((Float) message.obj);
                return;
            case 21:
                // Code 21 goes through hangUpAndFinish, the same path as the cancel and reject
                // dialog buttons.
                this.call.hangUpAndFinish();
                return;
            // Codes 23 and 25 both open the SAS screen.
            case 23:
            case 25:
                this.call.showSasScreen();
                return;
            case 24:
                this.call.showProgress((Integer) message.obj);
                return;
            case 26:
                this.call.setProgressValue((Integer) message.obj);
                return;
            case 27:
                this.call.onScreenVisible((Boolean) message.obj);
                return;
        }
    }
}
