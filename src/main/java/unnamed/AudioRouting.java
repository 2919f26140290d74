package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

/**
 * Sets the call's audio route on AudioManager: handset, speakerphone or Bluetooth SCO.
 */
public final class AudioRouting {
	private AudioRouting() {
	}

	/**
	 * The broadcast action that reports Bluetooth SCO audio state changes.
	 */
	@SuppressWarnings("deprecation")
	public static String getScoStateAction() {
		if (Build.VERSION.SDK_INT >= 14) {
			return AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED;
		}
		return AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED;
	}

	/**
	 * Turns speakerphone and Bluetooth SCO both on or both off; off is the handset.
	 */
	public static void setSpeakerAndBluetooth(Context context, boolean on) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		am.setSpeakerphoneOn(on);
		setSco(am, on);
	}

	public static void enableSpeakerphone(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		setSco(am, false);
		am.setSpeakerphoneOn(true);
	}

	public static void startBluetoothSco(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		am.setSpeakerphoneOn(false);
		setSco(am, true);
	}

	private static void setSco(AudioManager am, boolean on) {
		if (on) {
			am.startBluetoothSco();
		} else {
			am.stopBluetoothSco();
		}
		am.setBluetoothScoOn(on);
	}
}
