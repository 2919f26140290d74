package unnamed;

/**
 * The audio routes a call can take: handset, speaker or Bluetooth headset.
 */
public enum AudioRoute {
	DEFAULT, SPEAKER, HEADSET
}
