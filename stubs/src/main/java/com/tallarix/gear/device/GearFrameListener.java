/*
 * Callbacks for a frame's events.
 */
package com.tallarix.gear.device;

/**
 * Stand-in for the host library's GearFrameListener.
 */
public interface GearFrameListener {
	void deviceAdded(GearFrame frame, Device device);

	void deviceRemoved(GearFrame frame, Device device);

	void frameClosed(GearFrame frame, int closeReason);

	void statusChanged(GearFrame frame, int newStatus, String message);
}
