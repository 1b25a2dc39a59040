/*
 * Holds a frame's devices by slot, telling listeners of each device added and of each removed by
 * closeAllDevices.
 */
package com.tallarix.gear.device;

import com.tallarix.common.connection.ConnectionSettings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the host library's GearFrame: a named group of devices in slots.
 */
public abstract class GearFrame {
	private final ConnectionSettings settings;
	private final DeviceTable devices = new DeviceTable();
	private final List<GearFrameListener> listeners = new CopyOnWriteArrayList<>();

	public GearFrame(ConnectionSettings settings) {
		this.settings = settings;
	}

	public String getName() {
		return settings.getSetting("node-name");
	}

	public abstract String getStatusText();

	public DeviceTable getDevices() {
		return devices;
	}

	public void addGearFrameListener(GearFrameListener listener) {
		listeners.add(listener);
	}

	public void addDevice(Device device) {
		devices.put(device);
		for (GearFrameListener l : listeners) {
			l.deviceAdded(this, device);
		}
	}

	public void closeAllDevices() {
		for (Device device : devices) {
			device.close();
			devices.remove(device);
			for (GearFrameListener l : listeners) {
				l.deviceRemoved(this, device);
			}
		}
	}
}
