package com.bellator.common.util;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A lock that several objects share (e.g. as one bean handed to each), to keep their work on a
 * common resource from overlapping. The holder of the exclusive lock may take it again.
 */
public class SharableLock {

	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	public SharableLock() {
	}

	/**
	 * Waits until no other thread holds the lock, then takes it exclusively.
	 */
	public void lockExclusive() {
		lock.writeLock().lock();
	}

	/**
	 * Gives up one hold of the exclusive lock.
	 *
	 * @throws IllegalMonitorStateException when the current thread does not hold it
	 */
	public void unlockExclusive() {
		lock.writeLock().unlock();
	}
}
