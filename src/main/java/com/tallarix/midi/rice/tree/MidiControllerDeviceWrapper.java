/*
 * Exposes a gear device as a tree node: when the device is a MidiControllerDevice its own
 * connection settings are returned, and any other device falls back to the default wrapper's
 * settings.
 */
package com.tallarix.midi.rice.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.rice.tree.DefaultDeviceWrapper;
import com.tallarix.midi.rice.device.MidiControllerDevice;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

public class MidiControllerDeviceWrapper extends DefaultDeviceWrapper {

	public MidiControllerDeviceWrapper(TreeParent parent, final Device theDevice) {
		super(parent, theDevice);
	}

	@Override
	public ConnectionSettings getConnectionSettings() {
		Device d = getDevice();
		if (d instanceof MidiControllerDevice) {
			return ((MidiControllerDevice)d).getConnectionSettings();
		}
		return super.getConnectionSettings();
	}
	
}
