/*
 * Manages an optional extra wake lock used by CallScreenController's mode 3. It acquires the lock
 * only when not held and releases it through a release(int) overload looked up by reflection, with
 * plain release() as the fallback. The lookup runs once per instance, when the field is
 * initialised.
 */
package unnamed;

import android.os.PowerManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class WakeLockHelper {
    private final Method releaseMethod = findReleaseMethod();

    private final PowerManager.WakeLock wakeLock;

    WakeLockHelper(PowerManager manager) {
        wakeLock = createWakeLock(manager);
    }

    private PowerManager.WakeLock createWakeLock(PowerManager manager) {
        return null;
    }

    private static Method findReleaseMethod() {
        Method method = null;
        try {
            // getDeclaredMethod finds only a release(int) declared on WakeLock itself;
            // NoSuchMethodException leaves the method null.
            method = PowerManager.WakeLock.class.getDeclaredMethod("release", new Class[]{Integer.TYPE});
        } catch (NoSuchMethodException e) {
        }

        return method;
    }

    public void acquireIfNotHeld() {
        if (this.wakeLock != null && !this.wakeLock.isHeld()) {
            this.wakeLock.acquire();
        }
    }

    // prefers the hidden release(int) overload, falling back to release()
    public void releaseSafely() {
        boolean released = true;
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            if (this.releaseMethod != null) {
                try {
                    // Passes 1 as the flag; if access is refused or the call throws, released
                    // stays false and plain release() runs instead.
                    this.releaseMethod.invoke(this.wakeLock, new Object[]{new Integer(1)});
                } catch (IllegalAccessException e) {
                    released = false;
                } catch (InvocationTargetException e2) {
                    released = false;
                }
            } else {
                released = false;
            }
            if (!released) {
                this.wakeLock.release();
            }
        }
    }
}
