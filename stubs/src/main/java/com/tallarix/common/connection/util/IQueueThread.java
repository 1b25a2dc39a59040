package com.tallarix.common.connection.util;

/**
 * Stand-in for the shared library's IQueueThread: a queue whose work runs on its own thread.
 */
public interface IQueueThread {
	void execute(Runnable work);
}
