/*
 * Creates daemon threads named RunAsUserThread-pool-N-thread-M, where N counts factory instances
 * across the process and M counts threads within one factory.
 */
package com.raldanor.common.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory creating named daemon threads for running services as another user.
 *
 */
public class RunAsUserThreadFactory implements ThreadFactory {
	private final static AtomicInteger poolNumber = new AtomicInteger(1);
	private final AtomicInteger threadNumber = new AtomicInteger(1);
	private final String namePrefix;

	public RunAsUserThreadFactory() {
		this.namePrefix = String.format("RunAsUserThread-pool-%d-thread-", poolNumber.getAndIncrement());
	}

	@Override
	public Thread newThread(final Runnable r) {
		final Thread thread = new Thread(r, this.namePrefix + this.threadNumber.getAndIncrement());
		// Daemon threads do not keep the JVM running at shutdown.
		thread.setDaemon(true);
		return thread;
	}
}
