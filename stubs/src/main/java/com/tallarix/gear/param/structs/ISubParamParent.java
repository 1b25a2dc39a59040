package com.tallarix.gear.param.structs;

import java.util.Map;

/**
 * Stand-in for the host library's ISubParamParent: one element of a struct, its fields by key.
 */
public interface ISubParamParent {
	Map<String, ISubParam> getSubParams();

	/**
	 * null when the element has no such field.
	 */
	default ISubParam getSubParam(String key) {
		return getSubParams().get(key);
	}
}
