/*
 * A plain data object for one discovered receiver, with a getter and setter per field. It crosses
 * the binder between the service and the UI as a Parcelable. The parcel constructor and
 * writeToParcel must read and write the ten fields in the same order and with the same types,
 * because a Parcel carries no field names. A new field has to go in at the same position in both.
 */
package com.galsario.m360.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A receiver as the service reports it and as the UI asks to mirror it.
 */
public class AirplayBean implements Parcelable {
	private String address;
	private String name;
	private String deviceId;
	/**
	 * airplayPort and raopPort stay 0 until that half of the receiver is reported, and M360Manager
	 * tests for that 0.
	 */
	private int airplayPort;
	private int raopPort;
	private boolean auth;
	private String mirrorId;
	private String relayAddr;
	private int relayPort;
	private String relayKey;

	public AirplayBean() {
	}

	protected AirplayBean(Parcel in) {
		address = in.readString();
		name = in.readString();
		deviceId = in.readString();
		airplayPort = in.readInt();
		raopPort = in.readInt();
		// A boolean travels as an int, 1 for true and 0 for false, matching writeToParcel.
		auth = in.readInt() != 0;
		mirrorId = in.readString();
		relayAddr = in.readString();
		relayPort = in.readInt();
		relayKey = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(address);
		dest.writeString(name);
		dest.writeString(deviceId);
		dest.writeInt(airplayPort);
		dest.writeInt(raopPort);
		dest.writeInt(auth ? 1 : 0);
		dest.writeString(mirrorId);
		dest.writeString(relayAddr);
		dest.writeInt(relayPort);
		dest.writeString(relayKey);
	}

	@Override
	public int describeContents() {
		// 0 because no field holds a file descriptor.
		return 0;
	}

	/**
	 * Android rebuilds instances from a Parcel through this static field, which must be named
	 * CREATOR.
	 */
	public static final Creator<AirplayBean> CREATOR = new Creator<AirplayBean>() {
		@Override
		public AirplayBean createFromParcel(Parcel in) {
			return new AirplayBean(in);
		}

		@Override
		public AirplayBean[] newArray(int size) {
			return new AirplayBean[size];
		}
	};

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public int getAirplayPort() {
		return airplayPort;
	}

	public void setAirplayPort(int airplayPort) {
		this.airplayPort = airplayPort;
	}

	public int getRaopPort() {
		return raopPort;
	}

	public void setRaopPort(int raopPort) {
		this.raopPort = raopPort;
	}

	public boolean isAuth() {
		return auth;
	}

	public void setAuth(boolean auth) {
		this.auth = auth;
	}

	public String getMirrorId() {
		return mirrorId;
	}

	public void setMirrorId(String mirrorId) {
		this.mirrorId = mirrorId;
	}

	public String getRelayAddr() {
		return relayAddr;
	}

	public void setRelayAddr(String relayAddr) {
		this.relayAddr = relayAddr;
	}

	public int getRelayPort() {
		return relayPort;
	}

	public void setRelayPort(int relayPort) {
		this.relayPort = relayPort;
	}

	public String getRelayKey() {
		return relayKey;
	}

	public void setRelayKey(String relayKey) {
		this.relayKey = relayKey;
	}

	@Override
	public String toString() {
		// Only the name, address, airplay port and device id appear; the relay and mirror fields
		// are left out of the text.
		return name + " " + address + ":" + airplayPort + " (" + deviceId + ")";
	}
}
