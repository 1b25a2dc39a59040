package com.tallarix.gear.device;

/**
 * Stand-in for the host library's ExternalObject: a device's file (a panel, an icon, an export).
 */
public class ExternalObject {
	private final int oid;
	private final String type;
	private final byte[] data;
	private boolean showStatus;

	public ExternalObject(int oid, String type, byte[] data) {
		this.oid = oid;
		this.type = type;
		this.data = data;
	}

	public int getOid() {
		return oid;
	}

	public String getType() {
		return type;
	}

	public byte[] getData() {
		return data;
	}

	public boolean isShowStatus() {
		return showStatus;
	}

	public void setShowStatus(boolean showStatus) {
		this.showStatus = showStatus;
	}
}
