package com.tallarix.joystick.rice.device;

import com.tallarix.gear.param.Param.UpdateType;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.structs.ISubParamParent;
import com.tallarix.gear.param.structs.ParamStruct;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for the joystick library's control: wraps one entry of a control struct and makes one
 * mapping for each element of the entry's "mappings".
 */
public abstract class AbstractJSControl<M extends AbstractJSControlMapping> {
	private final IControlMapping controlMapping;
	private final List<M> mappings = new ArrayList<>();

	protected AbstractJSControl(String id, IControlMapping controlMapping, ISubParamParent entry) {
		this.controlMapping = controlMapping;
		wrap(entry);
	}

	/**
	 * Adds the entry createFirstParamValue(id) to the struct, replacing its entries when first,
	 * else appended, and wraps it.
	 */
	protected AbstractJSControl(String id, ParamStruct struct, IControlMapping controlMapping, boolean first)
			throws ParameterEncodingException {
		this.controlMapping = controlMapping;
		if (struct == null) {
			throw new ParameterEncodingException("No struct to add control " + id + " to");
		}
		if (first) {
			struct.setValue(controlMapping.getDevice(), new Object[] { createFirstParamValue(id) }, UpdateType.Init);
		} else {
			struct.setValue(controlMapping.getDevice(), createFirstParamValue(id), struct.getValue().length,
				UpdateType.Init);
		}
		ISubParamParent[] entries = struct.getValue();
		wrap(entries[entries.length - 1]);
	}

	private void wrap(ISubParamParent entry) {
		for (ISubParamParent m : ((ParamStruct) entry.getSubParam("mappings").getParam()).getValue()) {
			mappings.add(createMapping(m));
		}
	}

	public abstract Map<String, Object> createFirstParamValue(String id);

	protected abstract M createMapping(ISubParamParent mapping);

	IControlMapping getControlMapping() {
		return controlMapping;
	}

	protected List<M> getMappings(String shiftState) {
		return mappings.stream().filter(m -> shiftState.equals(m.getString("shift_state")))
			.collect(Collectors.toList());
	}

	public boolean hasMapping(String oid) {
		return getMapping(oid) != null;
	}

	/**
	 * The first mapping whose "mapping" text is oid, or null.
	 */
	public M getMapping(String oid) {
		return mappings.stream().filter(m -> oid.equals(m.getString("mapping"))).findFirst().orElse(null);
	}
}
