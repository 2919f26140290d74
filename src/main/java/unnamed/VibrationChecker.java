package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;
import android.provider.Settings;

@TargetApi(value = 16)
class VibrationChecker {
    VibrationChecker()
    {
    }

    /**
     * False without a vibrator. With the vibrate-when-ringing setting off, vibrate only in vibrate
     * ringer mode. With it on, vibrate unless the ringer is silent.
     */
    boolean shouldVibrate(Context context)
    {
        boolean shouldVibrate = true;
        AudioManager audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        Vibrator vibrator = ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
        if ((vibrator != null) && (vibrator.hasVibrator())) {
            if (Settings.System.getInt(context.getContentResolver(), "vibrate_when_ringing", 0) == 0) {
                switch (audioManager.getRingerMode()) {
                    case AudioManager.RINGER_MODE_VIBRATE:
                        return shouldVibrate;
                }
                shouldVibrate = false;
            } else {
                switch (audioManager.getRingerMode()) {
                    case AudioManager.RINGER_MODE_SILENT:
                        return false;
                }
            }
        } else {
            return false;
        }
        return shouldVibrate;
    }
}
