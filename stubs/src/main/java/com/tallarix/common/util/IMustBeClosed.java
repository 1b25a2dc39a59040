package com.tallarix.common.util;

/**
 * Stand-in for the shared library's IMustBeClosed: something that holds resources until closed.
 */
public interface IMustBeClosed {
	void close();
}
