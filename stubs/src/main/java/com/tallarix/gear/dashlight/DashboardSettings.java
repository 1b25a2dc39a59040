package com.tallarix.gear.dashlight;

/**
 * Stand-in for the host's dashboard settings: holds the host's connection manager.
 */
public class DashboardSettings {
	private static final FrameConnectionManager MANAGER = new FrameConnectionManager();

	public static FrameConnectionManager getFrameConnectionManager() {
		return MANAGER;
	}
}
