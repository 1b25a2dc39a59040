package com.tallarix.gear.param;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Stand-in for the host library's ParamTable: a device's parameters by OID, iterated in OID order.
 */
public class ParamTable implements Iterable<Param<?>> {
	private final Map<ObjectID, Param<?>> params = new ConcurrentSkipListMap<>();

	public void put(Param<?> param) {
		params.put(param.getOid(), param);
	}

	public Param<?> get(ObjectID oid) {
		return params.get(oid);
	}

	public void remove(ObjectID oid) {
		params.remove(oid);
	}

	@Override
	public Iterator<Param<?>> iterator() {
		return params.values().iterator();
	}
}
