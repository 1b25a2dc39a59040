package com.tallarix.midi.rice.device;

import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.structs.ISubParam;
import com.tallarix.gear.param.structs.ISubParamParent;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.joystick.rice.device.AbstractJSControlMapping;
import com.tallarix.joystick.rice.device.AxisJSControlMapping;
import com.tallarix.joystick.rice.device.ButtonJSControlMapping;
import com.tallarix.joystick.rice.device.IControlMapping;
import com.tallarix.midi.rice.MidiInstance;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps the buttons and axes of a MIDI device to the control mapping params.
 */
public class ParamMidiController extends MidiInstance {

	/**
	 * Axis control struct from the device tree; null when it was not found, and scanForControls
	 * then skips it.
	 */
	private ParamStruct axis;
	/**
	 * Keyed by control id. Insertion order is kept, so lookups go through controls in the order
	 * they were scanned or created.
	 */
	private Map<String, AxisMidiControl> axisMapping = new LinkedHashMap<String, AxisMidiControl>();
	
	private ParamStruct buttons;
	private Map<String, ButtonMidiControl> buttonMapping = new LinkedHashMap<String, ButtonMidiControl>();

	/**
	 * These stay true until a control of that kind is mapped, either by a scan or on demand. The
	 * value is passed only when a new control is created on demand.
	 */
	private boolean firstButton = true;
	private boolean firstAxis = true;
	
	private IControlMapping controllerDevice;
	private boolean isInitialized = false;
	
	public ParamMidiController(String id, String name, IControlMapping controllerDevice) {
		super(id, name);
		this.controllerDevice = controllerDevice;
		
		// check for controls
		axis = (ParamStruct)controllerDevice.getDevice().locateParam("params.joy.axis");
		buttons = (ParamStruct)controllerDevice.getDevice().locateParam("params.joy.button");
		
		// init the midi system and interfaces
		isInitialized = initMidiDevice();
	}
	
	/**
	 * Inits the midi controller settings by checking the param tree
	 * @return whether the midi device was initialized
	 */
	public boolean init() {
		// scan for control mapping params
		scanForControls(true);
		// Axes are scanned before buttons. Each scan clears its own first flag once any entry with
		// a non-empty id is found.
		scanForControls(false);

		// check for send all mapping
		enableSendAll(controllerDevice.getDevice().locateParam("params.send_all"));

		// This is the result from construction. The scans above run even if MIDI init failed.
		return isInitialized;
	}
	
	/**
	 * Enables or disables send-all mode from the given param
	 * @param p the param holding the send-all value; below 1 disables it
	 */
	public void enableSendAll(Param<?> p) {
		// Nothing is sent when MIDI init failed. A null or non-integer param is ignored by the
		// instanceof check.
		if (!isInitialized) return;
		
		if (p instanceof ParamInt) {
			// Zero or a negative count turns send-all off; any positive count is passed on as is.
			int numControls = ((Number)((ParamInt)p).getValue(0)).intValue();
			if (numControls < 1) {
				disableSendAll();
			} else {
				enableSendAll(numControls);
			}
		}
	}
	
	/** 
	 * Gets the mapping settings given to the axises
	 * @return the axis settings
	 */
	public Collection<AxisMidiControl> getAllAxisSettings() {
		return axisMapping.values();
	}
	
	/**
	 * Gets the mapping settings given to the buttons
	 * @return the button settings
	 */
	public Collection<ButtonMidiControl> getAllButtonSettings() {
		return buttonMapping.values();
	}
	
	/*-******************************************************-*
	 * Mapping tree crawling methods
	 *-******************************************************-*/
	
	/**
	 * Scans the control mappings for the kind given
	 * @param isAxis whether we are scanning the axises or buttons
	 */
	private void scanForControls(boolean isAxis) {
		ParamStruct struct = null;
		if (isAxis) {
			struct = this.axis;
		} else {
			struct = this.buttons;
		}
		
		if (struct == null) return;
		ISubParamParent[] vals = struct.getValue();
		if (vals != null) {
			for (ISubParamParent p : vals) {
				if (p != null) {
					ISubParam subP = p.getSubParam("id");
					if (subP != null) {
						Param<?> idParam = subP.getParam();
						if (idParam != null) {
							String idVal = idParam.getValueAsString();
							// Entries without an id param, or with an empty id, are skipped. A
							// repeated id replaces the earlier control but keeps its first
							// position in the map.
							if (idVal != null && !idVal.isEmpty()) {
								if (isAxis) {
									this.firstAxis = false;
									AxisMidiControl cp = new AxisMidiControl(idVal,
										controllerDevice, p);
									axisMapping.put(idVal, cp);
								} else {
									this.firstButton = false;
									ButtonMidiControl cp = new ButtonMidiControl(idVal,
											controllerDevice, p);
									buttonMapping.put(idVal, cp);
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Checks whether a control is mapped
	 * @param oid the path of the control to check
	 * @return whether the control is mapped
	 */
	public boolean hasMapping(final String oid) {
		// Buttons are checked before axes, so a button mapping wins when both map the same path.
		if (oid == null || oid.isEmpty()) return false;
		
		for (ButtonMidiControl c : buttonMapping.values()) {
			if (c.hasMapping(oid)) return true;
		}
		for (AxisMidiControl c : axisMapping.values()) {
			if (c.hasMapping(oid)) return true;
		}
		return false;
	}
	
	/**
	 * Gets the mapping of the control given
	 * @param oid the path to the control
	 * @return the settings for the control mapping
	 */
	public AbstractJSControlMapping getMapping(final String oid) {
		if (oid == null || oid.isEmpty()) return null;
		
		for (ButtonMidiControl c : buttonMapping.values()) {
			if (c.hasMapping(oid)) return c.getMapping(oid);
		}
		for (AxisMidiControl c : axisMapping.values()) {
			if (c.hasMapping(oid)) return c.getMapping(oid);
		}
		return null;
	}
	
	@Override
	public void close(){
		super.close();
	}
	
	/*-******************************************************-*
	 * MIDI IO Methods
	 *-******************************************************-*/
	
	@Override
	public boolean updateButton(final int channel, final int control,
			final boolean selected) {
		// look up in the list, add if not existent yet
		String id = Integer.toString(control);
		// The key is the control number in decimal, the same key space as the scanned "id" values.
		ButtonMidiControl button = buttonMapping.get(id);
		if (button == null) {
			// If the constructor throws, nothing is stored and false is returned, so the next
			// event for this control tries again.
			try {
				button = new ButtonMidiControl(id, buttons, controllerDevice,
						firstButton);
				this.firstButton = false;
				buttonMapping.put(id, button);
			} catch (ParameterEncodingException e) {
				// no update if nothing to map to
				return false;
			} // end of try/catch
		}
		
		return button.updateButton("", id, selected);
	}

	@Override
	public boolean updateAxis(final int channel, final int control, final int value) {
		// look up in the list, add if not existent yet
		String id = Integer.toString(control);
		AxisMidiControl axis = axisMapping.get(id);
		if (axis == null) {
			try {
				axis = new AxisMidiControl(id, this.axis,
						controllerDevice, firstAxis);
				firstAxis = false;
				axisMapping.put(id, axis);
			} catch (ParameterEncodingException e) {
				// no update if nothing to map to
				return false;
			} // end of try/catch
		}
		
		// MIDI values 0 to 127 are scaled to 0 to 1; for example, 64 becomes about 0.504. The
		// channel is not used.
		return axis.updateAxis("", id, value / 127f);
	}
	
	/**
	 * Interface back to the control mapping, also sends the update to all controls
	 * mapped to it
	 * @param oid the path of the control to update
	 * @param newValue the new value of the current control
	 */
	public void updateDeviceControl(final String oid, final int newValue) {
		if (oid == null || oid.isEmpty()) return;

		// Every button mapped to this path gets the new value.
		for (String id : buttonMapping.keySet()) {
			if (buttonMapping.get(id).hasMapping(oid)) {
				ButtonJSControlMapping mapping = (ButtonJSControlMapping)
						buttonMapping.get(id).getMapping(oid);

				mapping.setCurrentValue(newValue);
				
				// skip sending when the mapping has no action
				if (mapping.getAction() == 0) {
					continue;
				}
				
				// send all mappings to this control
				setNoteValue(0, Integer.valueOf(id),
						(mapping.getCurrentValue() ==
						mapping.getValueOn()) ? 127 : 0);
			}
		}
		for (String id : axisMapping.keySet()) {
			if (axisMapping.get(id).hasMapping(oid)) {
				AxisJSControlMapping mapping = (AxisJSControlMapping)
						axisMapping.get(id).getMapping(oid);

				mapping.setCurrentValue(newValue);

				// send all mappings to this control
				setControlValue(0, Integer.valueOf(id),
						Math.round(mapping.getState()));
			}
		}
	}
	
} // end of class ParamMidiController()
