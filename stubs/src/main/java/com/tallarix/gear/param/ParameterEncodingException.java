package com.tallarix.gear.param;

/**
 * Stand-in for the host library's ParameterEncodingException: a value a parameter cannot hold.
 */
public class ParameterEncodingException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParameterEncodingException(String message) {
		super(message);
	}
}
