package com.tallarix.joystick.rice.device;

import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.structs.ISubParamParent;

/**
 * Stand-in for the joystick library's button mapping. Action 0 (momentary): pressed gives
 * value_on, released value_off. Action 1 (toggle): each press flips between them.
 */
public class ButtonJSControlMapping extends AbstractJSControlMapping {
	private boolean readOnly;

	public ButtonJSControlMapping(ButtonJSControl control, ISubParamParent fields) {
		super(control, fields);
	}

	@Override
	protected Param<?> createMappedParam(IControlMapping controlMapping, String mapping) {
		return controlMapping.createButtonMapping(this, mapping);
	}

	public void updateButton(boolean pressed) {
		if (readOnly || (getAction() == 1 && !pressed)) {
			return;
		}
		boolean on = pressed && (getAction() != 1 || getCurrentValue() != getValueOn());
		int value = on ? getValueOn() : getInt("value_off");
		if (value != getCurrentValue()) {
			setCurrentValue(value);
		}
	}

	public int getCurrentValue() {
		return getInt("value");
	}

	public int getAction() {
		return getInt("action");
	}

	public int getValueOn() {
		return getInt("value_on");
	}

	/**
	 * A read-only control leaves its value to the host: presses change nothing.
	 */
	public void setControlReadyOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}
}
