package com.bellator.common.util;

/**
 * A thread that runs its task again and again, waiting the period between the end of one run and
 * the start of the next, until it is interrupted.
 */
public class RepeatingThread extends Thread {

	private final Runnable task;

	private final long periodMs;

	/**
	 * @param name the thread's name
	 * @param task the task to repeat
	 * @param periodMs the wait after each run, in milliseconds
	 */
	public RepeatingThread(String name, Runnable task, long periodMs) {
		super(name);
		this.task = task;
		this.periodMs = periodMs;
	}

	@Override
	public void run() {
		try {
			while (!isInterrupted()) {
				task.run();
				Thread.sleep(periodMs);
			}
		} catch (InterruptedException e) {
			// interrupted while waiting: the thread ends
		}
	}
}
