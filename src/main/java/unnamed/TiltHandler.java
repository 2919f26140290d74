package unnamed;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class TiltHandler extends Handler {
    /**
     * A weak reference, so queued messages never keep the detector alive.
     */
    WeakReference detectorRef;

    TiltHandler(TiltDetector detector) {
        this.detectorRef = new WeakReference(detector);
    }

    public void handleMessage(Message msg) {
        TiltDetector detector = ((TiltDetector) this.detectorRef.get());
        if (detector != null) {
            switch (msg.what) {
                case TiltDetector.MSG_STATE: {
                    synchronized (detector) {
                        // The detector lock is held across the copy and the callback, so
                        // scheduleState cannot change pendingState between them.
                        detector.lastState = detector.pendingState;
                        detector.callback.onTiltChanged(detector.lastState);
                        break;
                    }
                }
                default: {
                    return;
                }
            }
        }
    }
}
