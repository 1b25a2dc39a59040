package com.tallarix.gear.rice.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceListener;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

/**
 * Stand-in for the host library's tree node of a device. It joins its parent on creation and
 * leaves when the device closes.
 */
public class DefaultDeviceWrapper extends TreeObject {
	private final Device device;

	public DefaultDeviceWrapper(TreeParent parent, Device device) {
		this.device = device;
		parent.addChild(this);
		device.addDeviceListener(new DeviceListener() {
			@Override
			public void statusChanged(Device d) {
				if (d.isClosed()) {
					fireClosed(DefaultDeviceWrapper.this);
				}
			}
		});
	}

	public Device getDevice() {
		return device;
	}

	/**
	 * A plain device has no connection settings of its own.
	 */
	public ConnectionSettings getConnectionSettings() {
		return null;
	}

	@Override
	public String getDisplayName() {
		return device.getPrimaryIdentifier();
	}
}
