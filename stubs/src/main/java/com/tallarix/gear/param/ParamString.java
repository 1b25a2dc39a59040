package com.tallarix.gear.param;

import com.tallarix.gear.device.Device;

/**
 * Stand-in for the host library's ParamString: text values; null becomes "".
 */
public class ParamString extends Param<String> {

	public ParamString(Device device, String label, ObjectID oid, int access, String[] value) {
		super(device, label, oid, access, "string", value);
	}

	@Override
	protected String convert(String old, int index, Object value, UpdateType type) {
		return value == null ? "" : value.toString();
	}
}
