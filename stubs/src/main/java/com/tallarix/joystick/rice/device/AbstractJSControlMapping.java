package com.tallarix.joystick.rice.device;

import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.Param.UpdateType;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.structs.ISubParam;
import com.tallarix.gear.param.structs.ISubParamParent;

/**
 * Stand-in for the joystick library's control mapping: one element of a control's "mappings".
 * It registers under the OID of its "mapping" field and drives the parameter that the "mapping"
 * text names.
 */
public abstract class AbstractJSControlMapping {
	private final IControlMapping controlMapping;
	private final ISubParamParent fields;
	private Param<?> mapped;

	protected AbstractJSControlMapping(AbstractJSControl<?> control, ISubParamParent fields) {
		this.controlMapping = control.getControlMapping();
		this.fields = fields;
		controlMapping.registerMapping(getParam("mapping").getOid().toString(), this);
		mapped = createMappedParam(controlMapping, getString("mapping"));
	}

	/**
	 * The parameter the mapping text names, made or found by the device.
	 */
	protected abstract Param<?> createMappedParam(IControlMapping controlMapping, String mapping);

	/**
	 * null when there is no such field.
	 */
	public Param<?> getParam(String key) {
		ISubParam field = fields.getSubParam(key);
		return field == null ? null : field.getParam();
	}

	String getString(String key) {
		return getParam(key).getValueAsString();
	}

	public int getInt(String key) {
		return ((Number) getParam(key).getValue(0)).intValue();
	}

	/**
	 * With notify, the device's listeners hear of the change.
	 */
	public void setInt(String key, int value, boolean notify) {
		set(getParam(key), value, notify);
	}

	private void set(Param<?> param, int value, boolean notify) {
		try {
			param.setValue(controlMapping.getDevice(), value, 0, notify ? UpdateType.SetResponse : UpdateType.Init);
		} catch (ParameterEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Sets "value" and the mapped parameter, unless it already followed as a linked copy.
	 */
	public void setCurrentValue(int value) {
		setInt("value", value, true);
		if (mapped != null && ((Number) mapped.getValue(0)).intValue() != value) {
			set(mapped, value, true);
		}
	}

	/**
	 * Drops the mapped parameter and takes the one the current mapping text names.
	 */
	public void updateMapping() {
		controlMapping.destroyMapping(mapped);
		mapped = createMappedParam(controlMapping, getString("mapping"));
	}
}
