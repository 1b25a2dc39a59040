package com.tallarix.gear.device;

/**
 * Stand-in for the host library's ExternalObjectException: an external object that cannot be had.
 */
public class ExternalObjectException extends Exception {
	private static final long serialVersionUID = 1L;
}
