package unnamed;

import ru.zalvolia.voice.WMCall;

public class FinishCallTask implements Runnable {
    final WMCall call;

    public FinishCallTask(WMCall call) {
        this.call = call;
    }

    @Override
    public void run() {
        // Skipped once finishing; sets bit 0 of the service flags only while bound.
        if (!call.isFinishing()) {
            if (call.service != null) {
                call.service.stateFlags |= 1;
            }
            call.finish();
        }
    }
}
