package com.tallarix.common.connection.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the shared library's QueueThread: runs queued work in order on up to the given
 * number of named threads, which end after idleMillis without work.
 */
public class QueueThread extends ThreadPoolExecutor implements IQueueThread {

	public QueueThread(String name, int threads, boolean daemon, long idleMillis) {
		super(threads, threads, idleMillis, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), work -> {
			Thread t = new Thread(work, name);
			t.setDaemon(daemon);
			return t;
		});
		allowCoreThreadTimeOut(true);
	}
}
