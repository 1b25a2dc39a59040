package com.tallarix.gear.dashlight;

import com.tallarix.gear.device.Device;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's connection manager: the list of connected devices.
 */
public class FrameConnectionManager {
	private final Set<Device> devices = ConcurrentHashMap.newKeySet();

	public void registerDevice(Device device) {
		devices.add(device);
	}

	public void unregisterDevice(Device device) {
		devices.remove(device);
	}

	public Set<Device> getDevices() {
		return devices;
	}
}
