package ru.zalvolia.voice.signaling;

import android.os.Parcel;

/**
 * A Session as read back from a Parcel; SessionDescriptorCreator makes it for Session.CREATOR.
 */
public class SessionDescriptor extends Session {
	public SessionDescriptor(Parcel in) {
		super(in);
	}
}
