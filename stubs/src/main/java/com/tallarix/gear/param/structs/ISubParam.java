package com.tallarix.gear.param.structs;

import com.tallarix.gear.param.Param;

/**
 * Stand-in for the host library's ISubParam: one field of a struct element.
 */
public interface ISubParam {
	Param<?> getParam();
}
