package com.tallarix.gear.device.json;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.structs.ISubParam;
import com.tallarix.gear.param.structs.ISubParamParent;
import com.tallarix.gear.param.structs.ParamStruct;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host library's JSON device link. A payload maps each OID to its value: text,
 * a number, or an array of maps (a struct).
 */
public class JsonDeviceLink {
	private static final JsonDeviceLink DEFAULT = new JsonDeviceLink();

	public static JsonDeviceLink getDefault() {
		return DEFAULT;
	}

	/**
	 * Replaces the device's parameters with those the payload defines.
	 */
	public void initDevice(Device device, Map<String, Object> payload) throws ParameterEncodingException {
		for (Param<?> p : device.getParams()) {
			device.getParams().remove(p.getOid());
		}
		for (Map.Entry<String, Object> e : payload.entrySet()) {
			device.putParam(ParamStruct.paramFor(device, OIDUtils.getFrom(e.getKey()), e.getValue()));
		}
	}

	/**
	 * The map's "value" holds plain values: a struct as an array of maps, a one-element value as
	 * the element itself.
	 */
	public Map<String, Object> serializeParamValue(Param<?> param, Object value) throws ParameterEncodingException {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("value", plain((Object[]) value));
		return map;
	}

	private static Object plain(Object[] value) {
		if (!(value instanceof ISubParamParent[])) {
			return value.length == 1 ? value[0] : value;
		}
		Object[] elements = new Object[value.length];
		for (int i = 0; i < value.length; i++) {
			Map<String, Object> fields = new LinkedHashMap<>();
			for (Map.Entry<String, ISubParam> f : ((ISubParamParent) value[i]).getSubParams().entrySet()) {
				fields.put(f.getKey(), plain(f.getValue().getParam().getValue()));
			}
			elements[i] = fields;
		}
		return elements;
	}
}
