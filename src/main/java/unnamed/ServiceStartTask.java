/*
 * Runnable that holds a service and an intent until it runs, then hands both to
 * WMCallService.dispatchIntent.
 */
package unnamed;

import android.content.Intent;

import ru.zalvolia.voice.WMCallService;

public class ServiceStartTask implements Runnable {
    final WMCallService service;
    private final Intent intent;

    public ServiceStartTask(WMCallService service, Intent intent) {
        this.service = service;
        this.intent = intent;
    }

    @Override
    public void run() {
        WMCallService.dispatchIntent(this.service, this.intent);
    }
}
