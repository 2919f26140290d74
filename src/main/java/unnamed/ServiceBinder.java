/*
 * Binder that gives in-process clients the WMCallService instance it wraps; CallServiceConnection
 * casts to it.
 */
package unnamed;

import android.os.Binder;

import ru.zalvolia.voice.WMCallService;

public class ServiceBinder extends Binder {
    final WMCallService service;

    public ServiceBinder(WMCallService service) {
        this.service = service;
    }

    public WMCallService getService() {
        return this.service;
    }
}
