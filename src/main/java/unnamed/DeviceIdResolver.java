/*
 * Wraps DeviceIdProvider so callers get a fixed constant instead of a null or empty identifier.
 */
package unnamed;

import android.content.Context;

public class DeviceIdResolver
{
	public String getDeviceIdOrFallback(Context context) {
		DeviceIdProvider didProvider = new DeviceIdProvider();
		String deviceId = didProvider.getDeviceId(context);
        return deviceId == null || deviceId.length()<=0
                ? "RND14b636faa3059a9a" : deviceId;
	}
}
