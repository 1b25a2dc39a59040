/*
 * Button control for MIDI notes that builds the default parameter map for a new button from its
 * note number.
 */
package com.tallarix.midi.rice.device;

import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.structs.ISubParamParent;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.joystick.rice.device.ButtonJSControl;
import com.tallarix.joystick.rice.device.IControlMapping;
import com.tallarix.midi.rice.MidiInstance;

import java.util.LinkedHashMap;
import java.util.Map;

public class ButtonMidiControl extends ButtonJSControl {

	public ButtonMidiControl(String id, IControlMapping controllerDevice, ISubParamParent struct) {
		super(id, controllerDevice, struct);
	}

	public ButtonMidiControl(String id, ParamStruct structParam, IControlMapping controllerDevice, boolean first) throws ParameterEncodingException {
		super(id, structParam, controllerDevice, first);
	}

	/**
	 * The id must parse as an integer. For "60" the name is "C3", and the single mapping sends 0
	 * when off and 1 when on, targeting "audiomixer.button.60".
	 */
	public Map<String, Object> createFirstParamValue(String id) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("id", id);
		map.put("name", MidiInstance.getNoteName(Integer.valueOf(id)));
		map.put("value", 0);
		Map<String, Object> mapping = new LinkedHashMap<String, Object>();
		mapping.put("shift_state", "");
		mapping.put("type", 1);
		mapping.put("state_id", "");
		mapping.put("value", 0);
		mapping.put("min", 0);
		mapping.put("max", 127);
		mapping.put("action", 0);
		mapping.put("value_off", 0);
		mapping.put("value_on", 1);
		mapping.put("hold", 0);
		mapping.put("mapping", "audiomixer.button."+id);
		map.put("mappings", new Object[] {mapping});
		return map;
	}
}
