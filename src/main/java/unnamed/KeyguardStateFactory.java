package unnamed;

import android.app.KeyguardManager;
import android.os.Build;

class KeyguardStateFactory {
    KeyguardState create(KeyguardManager keyguardManager) {
        // isKeyguardLocked is available from API 16; older devices get a fixed answer
        if (Build.VERSION.SDK_INT >= 16) {
            return new ApiKeyguardState(keyguardManager);
        }
        return new LegacyKeyguardState();
    }
}
