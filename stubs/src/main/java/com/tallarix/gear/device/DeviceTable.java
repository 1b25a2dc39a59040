package com.tallarix.gear.device;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Stand-in for the host library's DeviceTable: a frame's devices by slot.
 */
public class DeviceTable implements Iterable<Device> {
	private final Map<Integer, Device> devices = new ConcurrentSkipListMap<>();

	/**
	 * null when the slot is empty.
	 */
	public Device get(int slot) {
		return devices.get(slot);
	}

	void put(Device device) {
		devices.put(device.getSlot(), device);
	}

	void remove(Device device) {
		devices.remove(device.getSlot(), device);
	}

	@Override
	public Iterator<Device> iterator() {
		return devices.values().iterator();
	}
}
