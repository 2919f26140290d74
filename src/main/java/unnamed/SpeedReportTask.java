package unnamed;

import ru.zalvolia.voice._Application;

class SpeedReportTask implements Runnable {
    final CallThread owner;
    final _Application app;
    final float speed;
    final String message;

    SpeedReportTask(CallThread owner, _Application app, float speed, String message) {
        this.owner = owner;
        this.app = app;
        this.speed = speed;
        this.message = message;
    }

    @Override
    public void run() {
        // Up to three sends, stopping at the first non-null reply. An exception ends the attempts
        // immediately. message is the peer address passed to sendSpeed.
        int maxAttempts = 3;
        int attempt = 0;
        do {
            if (attempt >= maxAttempts) {
                break;
            }
            try {
                if (this.app.callManager.issueCall(this.speed, this.owner.callId, this.owner.deviceId, this.message, this.owner.useEcho) != null) {
                    return;
                }
            } catch (Throwable e) {
                break;
            }
            attempt++;
        } while (true);
    }
}
