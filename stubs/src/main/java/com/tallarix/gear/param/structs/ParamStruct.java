package com.tallarix.gear.param.structs;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParameterEncodingException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host library's ParamStruct: an array of elements built from Maps. A field's
 * OID is struct oid.index.key. Setting a value updates the existing elements and their fields in
 * place, so parameters already handed out stay the live ones.
 */
public class ParamStruct extends Param<ISubParamParent> {

	private static final class Element implements ISubParamParent {
		private final Map<String, ISubParam> fields = new LinkedHashMap<>();

		@Override
		public Map<String, ISubParam> getSubParams() {
			return fields;
		}

		@Override
		public String toString() {
			return fields.toString();
		}
	}

	public ParamStruct(Device device, String label, ObjectID oid, Object value) throws ParameterEncodingException {
		super(device, label, oid, 0, "struct", new ISubParamParent[0]);
		setValue(device, value, UpdateType.Init);
	}

	/**
	 * A String gives a ParamString, a Number a ParamInt, an Object[] or a Map a ParamStruct.
	 */
	public static Param<?> paramFor(Device device, ObjectID oid, Object value) throws ParameterEncodingException {
		if (value instanceof Number) {
			return new ParamInt(device, oid.toString(), oid, 0, 4, 0, new Number[] { ((Number) value).intValue() }, 0);
		} else if (value instanceof Object[] || value instanceof Map) {
			return new ParamStruct(device, oid.toString(), oid, value);
		}
		return new ParamString(device, oid.toString(), oid, 0, new String[] { value == null ? "" : value.toString() });
	}

	@Override
	protected ISubParamParent convert(ISubParamParent old, int index, Object value, UpdateType type)
			throws ParameterEncodingException {
		if (value instanceof ISubParamParent) {
			return (ISubParamParent) value;
		} else if (!(value instanceof Map)) {
			throw new ParameterEncodingException(getOid() + " takes maps, not " + value);
		}
		Element element = old instanceof Element ? (Element) old : new Element();
		for (Map.Entry<?, ?> field : ((Map<?, ?>) value).entrySet()) {
			String key = field.getKey().toString();
			ISubParam existing = element.fields.get(key);
			if (existing != null) {
				existing.getParam().setValue(this, field.getValue(), type);
			} else {
				element.fields.put(key, paramFor(getDevice(), OIDUtils.getFrom(getOid() + "." + index + "." + key),
					field.getValue()));
			}
		}
		return element;
	}
}
