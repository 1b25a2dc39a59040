package com.tallarix.joystick.rice.device;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.Param;

/**
 * Stand-in for the joystick library's IControlMapping: the device that makes and drops the
 * parameters that control mappings drive.
 */
public interface IControlMapping {
	Device getDevice();

	Param<?> createAxisMapping(AxisJSControlMapping axis, String mapping);

	Param<?> createButtonMapping(ButtonJSControlMapping button, String mapping);

	void destroyMapping(Param<?> oldMapped);

	void registerMapping(String objectID, AbstractJSControlMapping mapping);
}
