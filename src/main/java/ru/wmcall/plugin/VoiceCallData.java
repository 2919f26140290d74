/*
 * Plain Parcelable holder for call details. The Parcel constructor reads the ten strings and then
 * the long in exactly the order writeToParcel writes them, so adding or reordering a field means
 * changing both together.
 */
package ru.wmcall.plugin;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.VoiceCallDataCreator;

/**
 * The call data the host hands over under "cdata": who calls whom, the server session and the
 * host's own payload. Every field may be null; timestamp 0 means "now".
 */
public class VoiceCallData implements Parcelable {
	public static final Parcelable.Creator CREATOR = new VoiceCallDataCreator();

	public String number;
	public String lookupKey;
	public String displayName;
	public String wmid;
	public String callerId;
	public String calleeId;
	public String sessionId;
	public String deviceId;
	public String extraData;
	public String peerAddress;
	public long timestamp;

	public VoiceCallData() {
	}

	/**
	 * Fields written as null read back as null, since writeString and readString carry nulls.
	 */
	public VoiceCallData(Parcel in) {
		number = in.readString();
		lookupKey = in.readString();
		displayName = in.readString();
		wmid = in.readString();
		callerId = in.readString();
		calleeId = in.readString();
		sessionId = in.readString();
		deviceId = in.readString();
		extraData = in.readString();
		peerAddress = in.readString();
		timestamp = in.readLong();
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(number);
		out.writeString(lookupKey);
		out.writeString(displayName);
		out.writeString(wmid);
		out.writeString(callerId);
		out.writeString(calleeId);
		out.writeString(sessionId);
		out.writeString(deviceId);
		out.writeString(extraData);
		out.writeString(peerAddress);
		out.writeLong(timestamp);
	}
}
