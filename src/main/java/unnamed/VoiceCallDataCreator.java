/*
 * Recreates VoiceCallData objects from a Parcel through its Parcel constructor, and allocates
 * arrays of the requested length for them.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import ru.wmcall.plugin.VoiceCallData;

public final class VoiceCallDataCreator implements Parcelable.Creator
{
	@Override
	public VoiceCallData createFromParcel(Parcel parcel) {
		return new VoiceCallData(parcel);
	}

	@Override
	public VoiceCallData[] newArray(int arrayLen) {
		return new VoiceCallData[arrayLen];
	}
}
