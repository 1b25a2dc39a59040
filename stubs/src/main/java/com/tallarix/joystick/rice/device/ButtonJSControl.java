package com.tallarix.joystick.rice.device;

import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.structs.ISubParamParent;
import com.tallarix.gear.param.structs.ParamStruct;

import java.util.List;

/**
 * Stand-in for the joystick library's button control.
 */
public abstract class ButtonJSControl extends AbstractJSControl<ButtonJSControlMapping> {

	public ButtonJSControl(String id, IControlMapping controlMapping, ISubParamParent entry) {
		super(id, controlMapping, entry);
	}

	public ButtonJSControl(String id, ParamStruct struct, IControlMapping controlMapping, boolean first)
			throws ParameterEncodingException {
		super(id, struct, controlMapping, first);
	}

	@Override
	protected ButtonJSControlMapping createMapping(ISubParamParent mapping) {
		return new ButtonJSControlMapping(this, mapping);
	}

	/**
	 * Hands the press or release to each mapping of this shift state; true when one took it.
	 */
	public boolean updateButton(String shiftState, String id, boolean pressed) {
		List<ButtonJSControlMapping> mappings = getMappings(shiftState);
		mappings.forEach(m -> m.updateButton(pressed));
		return !mappings.isEmpty();
	}
}
