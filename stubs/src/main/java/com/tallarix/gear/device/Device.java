/*
 * Models a device in a frame slot with a parameter table kept in OID order. Lookups try the table
 * by OID first, then search struct fields named oid.index.key. Each listener callback is queued as
 * its own task on the subclass's update notification thread. Closing marks the device closed and
 * offline before reporting the status change.
 */
package com.tallarix.gear.device;

import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.structs.ISubParam;
import com.tallarix.gear.param.structs.ISubParamParent;
import com.tallarix.gear.param.structs.ParamStruct;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the host library's Device: a device in a slot of a frame, with its parameter
 * table. Listeners are told of changes on the device's update notification thread.
 */
public abstract class Device {
	private final int slot;
	private volatile boolean online;
	private volatile boolean closed;
	private final ParamTable params = new ParamTable();
	private final List<DeviceListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * The device does not add itself to the frame.
	 */
	public Device(int slot, GearFrame frame) {
		this.slot = slot;
	}

	public int getSlot() {
		return slot;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public boolean isClosed() {
		return closed;
	}

	public void close() {
		closed = true;
		online = false;
		notifyStatusChanged();
	}

	public ParamTable getParams() {
		return params;
	}

	public boolean putParam(Param<?> p) {
		params.put(p);
		return true;
	}

	public Param<?> locateParam(String oid) {
		return locateParam(OIDUtils.getFrom(oid));
	}

	public Param<?> locateParam(int oid) {
		return locateParam(OIDUtils.getFrom(oid));
	}

	/**
	 * Finds a parameter of the table, or a field inside one of its structs; null when none.
	 */
	public Param<?> locateParam(ObjectID oid) {
		if (oid == null) {
			return null;
		}
		Param<?> found = params.get(oid);
		for (Iterator<Param<?>> it = params.iterator(); found == null && it.hasNext();) {
			found = find(it.next(), oid.toString());
		}
		return found;
	}

	private static Param<?> find(Param<?> p, String oid) {
		String own = p.getOid().toString();
		if (own.equals(oid)) {
			return p;
		}
		if (!(p instanceof ParamStruct) || !oid.startsWith(own + ".")) {
			return null;
		}
		String[] parts = oid.substring(own.length() + 1).split("\\.", 3);
		ISubParamParent[] elements = ((ParamStruct) p).getValue();
		if (parts.length < 2 || !parts[0].matches("\\d+") || Integer.parseInt(parts[0]) >= elements.length) {
			return null;
		}
		ISubParam field = elements[Integer.parseInt(parts[0])].getSubParam(parts[1]);
		return field == null ? null : find(field.getParam(), oid);
	}

	public void addDeviceListener(DeviceListener listener) {
		listeners.add(listener);
	}

	public void notifyParamChanged(Param<?> param) {
		for (DeviceListener l : listeners) {
			getUpdateNotificationThread().execute(() -> l.paramChanged(this, param));
		}
	}

	public void notifyDeviceChanged() {
		for (DeviceListener l : listeners) {
			getUpdateNotificationThread().execute(() -> l.deviceChanged(this));
		}
	}

	public void notifyStatusChanged() {
		for (DeviceListener l : listeners) {
			getUpdateNotificationThread().execute(() -> l.statusChanged(this));
		}
	}

	/**
	 * Init has finished: the parameter set is complete, so listeners hear that it changed.
	 */
	protected void doInitDevice() {
		notifyDeviceChanged();
	}

	public abstract IQueueThread getUpdateNotificationThread();

	public abstract void requestParamChange(Param<?> param, Object newValue) throws ParameterEncodingException;

	public abstract void requestParamChange(Param<?> param, int index, Object newValue)
			throws ParameterEncodingException;

	public abstract String getPrimaryIdentifier();

	public abstract ExternalObject getExternalObject(int oid) throws ExternalObjectException;

	public abstract ExternalObject getExternalObject(int oid, boolean storeInCache) throws ExternalObjectException;

	public abstract ExternalObject getExternalObject(int oid, boolean storeInCache, boolean forceRefresh)
			throws ExternalObjectException;

	public abstract void reboot() throws IOException;
}
