package com.tallarix.common.util;

/**
 * Stand-in for the shared library's NamedChoice: a value with the name shown for it.
 */
public class NamedChoice {
	private final String value;
	private final String name;

	public NamedChoice(String value, String name) {
		this.value = value;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getValueString() {
		return value;
	}
}
