package com.tallarix.gear.device;

import com.tallarix.gear.param.Param;

/**
 * Stand-in for the host library's device listener: value changes, parameter-set changes and
 * status changes. Each method does nothing unless overridden.
 */
public interface DeviceListener {
	default void paramChanged(Device device, Param<?> param) {
	}

	default void deviceChanged(Device device) {
	}

	default void statusChanged(Device device) {
	}
}
