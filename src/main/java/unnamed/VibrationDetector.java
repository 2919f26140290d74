package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

class VibrationDetector {
    VibrationDetector()
    {
    }

    boolean shouldVibrate(Context context)
    {
        boolean result;
        // Below API 16, AudioManager decides using vibrate type 0, the ringer. From API 16 the
        // setting-based check is used.
        if (Build.VERSION.SDK_INT < 16) {
            result = ((AudioManager) context.getSystemService("audio")).shouldVibrate(0);
        } else {
            result = new VibrationChecker().shouldVibrate(context);
        }
        return result;
    }
}
