/*
 * Converts between the MIDI 0..127 scale and a -1..1 state. It offers three transformations: plain
 * linear, a volume curve through yPointsVolume, and a middle-point mode with a widened center.
 * updateState applies the inward transform before storing and getState the outward one.
 * transformationChanged resets sensitivity, min and max when the stored transformation differs
 * from the cached one.
 */
package com.tallarix.midi.rice.device;

import com.tallarix.gear.param.structs.ISubParamParent;
import com.tallarix.joystick.rice.device.AxisJSControl;
import com.tallarix.joystick.rice.device.AxisJSControlMapping;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;

public class AxisMidiControlMapping extends AxisJSControlMapping {
	public static final String SOID_TRANSFORMATION = "transformation";
	public static final int TRANSFORMATION_DISABLED = 0;
	public static final int TRANSFORMATION_VOLUME = 1;
	public static final int TRANSFORMATION_MIDDLE_POINT = 2;

	public AxisMidiControlMapping(AxisJSControl control, ISubParamParent struct) {
		super(control, struct);
	}

	/**
	 * These defaults (linear, 0..127, sensitivity 128) match what transformationChanged sets for
	 * TRANSFORMATION_DISABLED.
	 */
	public static void createFirstParamValue(String valueID, Map<String, Object> retMap) {
		retMap.put("shift_state", "");
		retMap.put("type", 1);
		retMap.put("state_id", "");
		retMap.put("value", 0);
		retMap.put("min", 0);
		retMap.put("max", 127);
		retMap.put("invert", 0);
		retMap.put("sensitivity", 128);
		retMap.put("speed", 100);
		retMap.put(SOID_TRANSFORMATION, TRANSFORMATION_DISABLED);
		retMap.put("mapping", "audiomixer.control."+valueID);
	}

	@Override
	public void updateState(float value) {
		super.updateState(transformValueIn(value));
	}

	@Override
	public float getState() {
		return transformValueOut(super.getState());
	}

	public int getTransformation() {
		return getInt(SOID_TRANSFORMATION);
	}

	public void setTransformation(int action) {
		setInt(SOID_TRANSFORMATION, action, true);
	}

	/**
	 * 17 ascending points give 16 equal segments across 0..127, covering -128 to 10, a span of
	 * 138.
	 */
	static final TreeSet<Float> yPointsVolume = new TreeSet<Float>(
		Arrays.asList(-128f, -60f, -50f, -40f, -30f, -25f, -20f, -15f, -10f, -7.5f, -5f, -2.5f, 0f, 2.5f, 5f, 7.5f, 10f)
	);

	private float transformValueIn(float value) {
		// Example, disabled: 0.5 becomes 63.5, and 63.5 / 127 * 2 - 1 = 0.
		value *= 127f; // make value inclusive from 0 to 127
		if (getTransformation() == TRANSFORMATION_VOLUME) {
			value = Interpolate.LinearInterpolateY(yPointsVolume, 0f, 127f, value);
			// Example: 0.5 becomes 63.5, which is segment 8 of 16, giving -10; then (-10 + 128) /
			// 138 ≈ 0.855 and 0.855 * 2 - 1 ≈ 0.710.
			value = (value - yPointsVolume.first()) / (yPointsVolume.last() - yPointsVolume.first());	// change to between 0 to 1 instead of the range
			value = (value * 2f) - 1f; // change to range from -1 to 1
		} else if (getTransformation() == TRANSFORMATION_MIDDLE_POINT) {
			// add a small offset so that the middle range is 1 point bigger instead of 0 points
			if (value <= 74f && value > 54f) {
				value -= 0.5f;
			}
			value = (value / 127f)*2f - 1f; // change to range from -1 to 1
		} else { // disabled, just change to range from -1 to 1
			value = value / 127f * 2f - 1f;
		}
		return value;
	}

	private float transformValueOut(float value) {
		if (getTransformation() == TRANSFORMATION_VOLUME) {
			value = (value + 1f) / 2f; // change range from -1 to 1 to 0 to 1
			value = (value * (yPointsVolume.last() - yPointsVolume.first())) + yPointsVolume.first();	// change to between min to max range
			value = Interpolate.LinearInterpolateX(yPointsVolume, 0f, 127f, value);
		} else { // otherwise, just change range from -1 to 1 to 0 to 127
			value = (value + 1f) / 2f * 127f;
		}
		return value;
	}

	/**
	 * Starts as DISABLED, so a first call while still disabled returns without resetting the
	 * limits.
	 */
	int transformation = TRANSFORMATION_DISABLED;

	public void  transformationChanged() {
		if (transformation == getTransformation()) {
			return;
		}
		transformation = getTransformation();
		if (getTransformation() == TRANSFORMATION_VOLUME) {
			// With the 138 span this sets sensitivity 552, min -1280 and max 100.
			setSensitivity(Math.round((yPointsVolume.last() - yPointsVolume.first())*4));
			setMin(Math.round(yPointsVolume.first()*10));
			setMax(Math.round(yPointsVolume.last()*10));
		} else if (getTransformation() == TRANSFORMATION_MIDDLE_POINT) {
			setSensitivity(200+1);
			setMin(-100);
			setMax(100);
		} else if (getTransformation() == TRANSFORMATION_DISABLED) {
			setSensitivity(128);
			setMin(0);
			setMax(127);
		}
	}
}
