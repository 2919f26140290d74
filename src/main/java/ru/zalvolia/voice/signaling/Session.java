package ru.zalvolia.voice.signaling;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.SessionDescriptorCreator;

/**
 * A call's session on the signaling server: its id, the relay (host, port) that pairs the two
 * phones, and the options both sides agree on. Two sessions are equal when their ids are.
 */
public class Session implements Parcelable {
	/** Unparcels as a SessionDescriptor, the Session read back from a Parcel. */
	public static final Parcelable.Creator CREATOR = new SessionDescriptorCreator();

	public String host;
	public int port;
	public String id;
	public String wmid;
	public long statsId;
	public int a1;
	public int a2;
	public int primaryOption;
	public int secondaryOption;
	public int cipherId;
	public int keyLengthId;
	/** The session id the speed and call reports name (CallThread.resolveAddress). */
	public String peerAddress;
	/** The wmid the session is accepted for (ResponderCallManager). */
	public String authToken;

	public Session(String host, int port, String id, String wmid, long statsId) {
		this.host = host;
		this.port = port;
		this.id = id;
		this.wmid = wmid;
		this.statsId = statsId;
		this.peerAddress = id;
		this.authToken = wmid;
	}

	protected Session(Parcel in) {
		host = in.readString();
		port = in.readInt();
		id = in.readString();
		wmid = in.readString();
		statsId = in.readLong();
		a1 = in.readInt();
		a2 = in.readInt();
		primaryOption = in.readInt();
		secondaryOption = in.readInt();
		cipherId = in.readInt();
		keyLengthId = in.readInt();
		peerAddress = in.readString();
		authToken = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(host);
		out.writeInt(port);
		out.writeString(id);
		out.writeString(wmid);
		out.writeLong(statsId);
		out.writeInt(a1);
		out.writeInt(a2);
		out.writeInt(primaryOption);
		out.writeInt(secondaryOption);
		out.writeInt(cipherId);
		out.writeInt(keyLengthId);
		out.writeString(peerAddress);
		out.writeString(authToken);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Session && (id == null ? ((Session) o).id == null : id.equals(((Session) o).id));
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
