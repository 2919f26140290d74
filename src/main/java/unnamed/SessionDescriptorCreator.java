/*
 * Parcelable creator that rebuilds SessionDescriptor objects from a Parcel. The untyped framework
 * overrides delegate to typed helpers, so the framework gets SessionDescriptor instances and
 * arrays.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import ru.zalvolia.voice.signaling.SessionDescriptor;

public final class SessionDescriptorCreator implements Parcelable.Creator {
	public SessionDescriptor createDescriptor(Parcel in) {
		return new SessionDescriptor(in);
	}

	public SessionDescriptor[] newDescriptorArray(int size) {
		return new SessionDescriptor[size];
	}
	
	@Override
	public Object createFromParcel(Parcel in) {
		return createDescriptor(in);
	}

	@Override
	public Object[] newArray(int size) {
		return newDescriptorArray(size);
	}
}
