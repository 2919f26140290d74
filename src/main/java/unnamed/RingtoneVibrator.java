/*
 * Rings for an incoming call by vibrating and by playing a ringtone through a supplied
 * SoundPlayer. The ringtone is a URI stored in default preferences, or else the system default.
 * Vibration runs when there is no ringtone or when VibrationDetector asks for it.
 */
package unnamed;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;

public class RingtoneVibrator extends BasePlayer {
    /**
     * Zero delay, then 1 s on and 1 s off; repeat index 1 loops the on/off pair until cancel.
     */
    private static final long[] vibratePattern = {0, 1000, 1000};
    private final Vibrator vibrator;
    private final SoundPlayer player;

    public RingtoneVibrator(Context context, SoundPlayer soundPlayer) {
        super(context);
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        this.player = soundPlayer;
    }

    private Uri findRingtone() {
        String string = PreferenceManager.getDefaultSharedPreferences(this.context).getString("Csr4Xf", null);
        Uri uri = null;
        if (string != null) {
            try {
                // A stored string that fails to parse falls through to the system default.
                uri = Uri.parse(string);
                if (uri != null) {
                    return uri;
                }
            } catch (Throwable th) {
            }
        }
        // Falls back to the system default ringtone; null when none is available.
        try {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        } catch (Throwable th2) {
            return null;
        }
    }

    public void start() {
        Uri uri = findRingtone();
        if (uri == null || new VibrationDetector().shouldVibrate(this.context)) {
            this.vibrator.vibrate(vibratePattern, 1);
        }
        if (uri != null) {
            // The URI is staged on the player before playErrorTone is called.
            this.player.setPendingUri(uri);
            this.player.playErrorTone();
        }
    }

    public void stop() {
        if (this.player != null) {
            this.player.stopAndRelease(false);
        }
        if (this.vibrator != null) {
            this.vibrator.cancel();
        }
    }
}
