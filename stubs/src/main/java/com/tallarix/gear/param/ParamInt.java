package com.tallarix.gear.param;

import com.tallarix.gear.device.Device;

/**
 * Stand-in for the host library's ParamInt: integer values, kept as Integer.
 */
public class ParamInt extends Param<Number> {

	/**
	 * size, flags and precision describe the encoding on the wire, which this stand-in has none
	 * of.
	 */
	public ParamInt(Device device, String label, ObjectID oid, int access, int size, int flags, Number[] value,
			int precision) {
		super(device, label, oid, access, "int", value);
	}

	@Override
	protected Number convert(Number old, int index, Object value, UpdateType type) throws ParameterEncodingException {
		if (!(value instanceof Number)) {
			throw new ParameterEncodingException(getOid() + " takes numbers, not " + value);
		}
		return ((Number) value).intValue();
	}
}
