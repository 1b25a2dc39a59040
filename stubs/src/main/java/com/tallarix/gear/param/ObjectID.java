package com.tallarix.gear.param;

/**
 * Stand-in for the host library's ObjectID: a parameter's address, either a dotted name or a
 * number written 0x%04X. Made by OIDUtils.getFrom.
 */
public final class ObjectID implements Comparable<ObjectID> {
	private final String text;

	ObjectID(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ObjectID && text.equals(((ObjectID) obj).text);
	}

	@Override
	public int hashCode() {
		return text.hashCode();
	}

	@Override
	public int compareTo(ObjectID other) {
		return text.compareTo(other.text);
	}
}
