package com.tallarix.joystick.rice.device;

import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.structs.ISubParamParent;

/**
 * Stand-in for the joystick library's axis mapping: turns a state from -1 to 1 into "value",
 * in "sensitivity" steps from "min" to "max".
 */
public class AxisJSControlMapping extends AbstractJSControlMapping {
	private boolean linear;

	public AxisJSControlMapping(AxisJSControl control, ISubParamParent fields) {
		super(control, fields);
	}

	@Override
	protected Param<?> createMappedParam(IControlMapping controlMapping, String mapping) {
		return controlMapping.createAxisMapping(this, mapping);
	}

	/**
	 * Linear: the state is the position. Otherwise the state moves the value by state * speed /
	 * 100.
	 */
	public void updateState(float state) {
		if (getInt("invert") != 0) {
			state = -state;
		}
		int min = getInt("min");
		int steps = getInt("sensitivity") - 1;
		float step = Math.round((state + 1) / 2 * steps);
		int value = linear ? Math.round(min + step * (getInt("max") - min) / steps)
			: getInt("value") + Math.round(state * getInt("speed") / 100f);
		value = clamp(value);
		if (value != getInt("value")) {
			setCurrentValue(value);
		}
	}

	/**
	 * The state, from -1 to 1, that gives the current value.
	 */
	public float getState() {
		int min = getInt("min");
		float state = (getInt("value") - min) * 2f / (getInt("max") - min) - 1;
		return getInt("invert") != 0 ? -state : state;
	}

	public void setSensitivity(int sensitivity) {
		setInt("sensitivity", sensitivity, true);
	}

	public void setMin(int min) {
		setInt("min", min, true);
	}

	public void setMax(int max) {
		setInt("max", max, true);
	}

	public void setLinear(boolean linear) {
		this.linear = linear;
	}

	/**
	 * Keeps "value" within min..max.
	 */
	public void checkConstraint() {
		int value = clamp(getInt("value"));
		if (value != getInt("value")) {
			setInt("value", value, false);
		}
	}

	private int clamp(int value) {
		return Math.max(getInt("min"), Math.min(getInt("max"), value));
	}
}
