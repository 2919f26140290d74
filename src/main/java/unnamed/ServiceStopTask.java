/*
 * Runnable that ends the service's call through endCall when run.
 */
package unnamed;

import ru.zalvolia.voice.WMCallService;

public class ServiceStopTask implements Runnable {
    final WMCallService service;

    public ServiceStopTask(WMCallService service) {
        this.service = service;
    }

    @Override
    public void run() {
        this.service.endCall();
    }
}
