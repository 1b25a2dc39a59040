/*
 * Axis control for MIDI controller numbers that uses AxisMidiControlMapping for its mappings and
 * builds the default parameter map for a new control.
 */
package com.tallarix.midi.rice.device;

import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.structs.ISubParamParent;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.joystick.rice.device.AxisJSControl;
import com.tallarix.joystick.rice.device.IControlMapping;
import com.tallarix.midi.rice.MidiInstance;

import java.util.LinkedHashMap;
import java.util.Map;

public class AxisMidiControl extends AxisJSControl {

	public AxisMidiControl(String id, IControlMapping controllerDevice, ISubParamParent struct) {
		super(id, controllerDevice, struct);
	}

	public AxisMidiControl(String id, ParamStruct structParam, IControlMapping controllerDevice, boolean first) throws ParameterEncodingException {
		super(id, structParam, controllerDevice, first);
	}

	/**
	 * Supplying the MIDI mapping makes stored values pass through its 0..127 transforms.
	 */
	@Override
	protected AxisMidiControlMapping createMapping(ISubParamParent struct) {
		return new AxisMidiControlMapping(this, struct);
	}

	/**
	 * The id must parse as an integer, or Integer.valueOf throws NumberFormatException. For "7"
	 * the name is "CC7" and the single mapping gets the defaults targeting "audiomixer.control.7".
	 */
	public Map<String, Object> createFirstParamValue(String id) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("id", id);
		map.put("name", MidiInstance.getControlName(Integer.valueOf(id)));
		map.put("value", 0);
		Map<String, Object> mapping = new LinkedHashMap<String, Object>();
		AxisMidiControlMapping.createFirstParamValue(id, mapping);
		map.put("mappings", new Object[] {mapping});
		return map;
	}
}
