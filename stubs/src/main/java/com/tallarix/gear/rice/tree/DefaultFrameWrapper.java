package com.tallarix.gear.rice.tree;

import com.tallarix.gear.device.GearFrame;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

import org.eclipse.ui.IMemento;

/**
 * Stand-in for the host library's tree node of a frame; its children are the device nodes.
 */
public abstract class DefaultFrameWrapper extends TreeParent {
	private final GearFrame frame;

	/**
	 * wrapDevices: whether the host adds a node per device. This stand-in adds none; a frame
	 * wrapper passing false adds its own.
	 */
	public DefaultFrameWrapper(GearFrame frame, boolean wrapDevices) {
		this.frame = frame;
	}

	public GearFrame getFrame() {
		return frame;
	}

	public abstract void close();

	public abstract String getCategory();

	public abstract void restoreServerState(IMemento memento);
}
