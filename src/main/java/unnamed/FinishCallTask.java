package unnamed;

import ru.zalvolia.voice.WMCall;

public class FinishCallTask implements Runnable {
    final WMCall call;

    public FinishCallTask(WMCall call) {
        this.call = call;
    }

    @Override
    public void run() {
        // Skipped once finishing; sets bit 0 of the service flags only while bound. The task goes
        // back only now, so the status shown for the delay stays visible.
        if (!call.isFinishing()) {
            if (call.service != null) {
                call.service.stateFlags |= 1;
            }
            call.moveTaskToBack(true);
            call.finish();
        }
    }
}
