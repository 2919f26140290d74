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
            result = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER);
        } else {
            result = new VibrationChecker().shouldVibrate(context);
        }
        return result;
    }
}
