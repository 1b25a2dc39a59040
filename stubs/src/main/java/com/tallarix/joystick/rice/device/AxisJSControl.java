package com.tallarix.joystick.rice.device;

import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.structs.ISubParamParent;
import com.tallarix.gear.param.structs.ParamStruct;

import java.util.List;

/**
 * Stand-in for the joystick library's axis control.
 */
public abstract class AxisJSControl extends AbstractJSControl<AxisJSControlMapping> {

	public AxisJSControl(String id, IControlMapping controlMapping, ISubParamParent entry) {
		super(id, controlMapping, entry);
	}

	public AxisJSControl(String id, ParamStruct struct, IControlMapping controlMapping, boolean first)
			throws ParameterEncodingException {
		super(id, struct, controlMapping, first);
	}

	/**
	 * Hands value to each mapping of this shift state; true when one took it.
	 */
	public boolean updateAxis(String shiftState, String id, float value) {
		List<AxisJSControlMapping> mappings = getMappings(shiftState);
		mappings.forEach(m -> m.updateState(value));
		return !mappings.isEmpty();
	}
}
