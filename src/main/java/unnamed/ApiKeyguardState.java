/*
 * Answers whether the screen is locked by asking the platform keyguard service, on API level 16
 * and above where that query exists.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.KeyguardManager;

@TargetApi(16)
class ApiKeyguardState implements KeyguardState {

    final KeyguardManager keyguardManager;

    public ApiKeyguardState(KeyguardManager keyguardManager) {
        this.keyguardManager = keyguardManager;
    }

    @Override
    public boolean isLocked() {
        return keyguardManager.isKeyguardLocked();
    }
}
