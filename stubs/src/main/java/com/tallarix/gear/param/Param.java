package com.tallarix.gear.param;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.structs.ISubParam;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the host library's Param: a device's parameter, an array of values under an OID.
 * Linked copies share one value array. A change with any type but Init is reported to the
 * device of this parameter and of each linked copy.
 */
public abstract class Param<T> implements ISubParam, Cloneable {

	public enum UpdateType {
		Init, SetResponse
	}

	/** The value array and the parameters that share it. */
	private static final class Shared<T> {
		volatile T[] value;
		final List<Param<T>> members = new CopyOnWriteArrayList<>();

		Shared(T[] value, Param<T> member) {
			this.value = value;
			members.add(member);
		}
	}

	private Device device;
	private ObjectID oid;
	private final String label;
	private int access;
	private String type;
	private Shared<T> shared;

	protected Param(Device device, String label, ObjectID oid, int access, String type, T[] value) {
		this.device = device;
		this.label = label;
		this.oid = oid;
		this.access = access;
		this.type = type;
		this.shared = new Shared<>(value, this);
	}

	public Device getDevice() {
		return device;
	}

	public ObjectID getOid() {
		return oid;
	}

	public void setAccess(int access) {
		this.access = access;
	}

	public String getType() {
		return type;
	}

	public T[] getValue() {
		return shared.value;
	}

	public T getValue(int index) {
		return shared.value[index];
	}

	public String getValueAsString() {
		T[] value = shared.value;
		return value.length == 0 || value[0] == null ? null : value[0].toString();
	}

	/**
	 * value is an array, an Object[] as JSON gives it, or one value.
	 */
	public void setValue(Object source, Object value, UpdateType type) throws ParameterEncodingException {
		Object[] in = value instanceof Object[] ? (Object[]) value : new Object[] { value };
		T[] old = shared.value;
		T[] out = Arrays.copyOf(old, in.length);
		for (int i = 0; i < in.length; i++) {
			out[i] = convert(i < old.length ? old[i] : null, i, in[i], type);
		}
		store(out, type);
	}

	/**
	 * Sets one element; an index past the end grows the array.
	 */
	public void setValue(Object source, Object value, int index, UpdateType type) throws ParameterEncodingException {
		T[] old = shared.value;
		T[] out = Arrays.copyOf(old, Math.max(old.length, index + 1));
		out[index] = convert(index < old.length ? old[index] : null, index, value, type);
		store(out, type);
	}

	/**
	 * Turns one given value into an element; old is the element it replaces, or null.
	 */
	protected abstract T convert(T old, int index, Object value, UpdateType type) throws ParameterEncodingException;

	private void store(T[] value, UpdateType type) {
		shared.value = value;
		if (type != UpdateType.Init) {
			for (Param<T> p : shared.members) {
				p.device.notifyParamChanged(p);
			}
		}
	}

	/**
	 * A parameter of the same class under another OID; linked, it shares this one's value.
	 */
	@SuppressWarnings("unchecked")
	public Param<T> createLinkedCopy(Device device, ObjectID oid, String type, boolean linked) {
		try {
			Param<T> copy = (Param<T>) clone();
			copy.device = device;
			copy.oid = oid;
			copy.type = type;
			copy.shared = linked ? shared : new Shared<>(shared.value, copy);
			if (linked) {
				shared.members.add(copy);
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Unlinks this parameter from its linked copies; it keeps the current value.
	 */
	public void close() {
		shared.members.remove(this);
		shared = new Shared<>(shared.value, this);
	}

	@Override
	public Param<?> getParam() {
		return this;
	}

	@Override
	public String toString() {
		T[] value = shared.value;
		return value.length == 1 ? String.valueOf(value[0]) : Arrays.toString(value);
	}
}
