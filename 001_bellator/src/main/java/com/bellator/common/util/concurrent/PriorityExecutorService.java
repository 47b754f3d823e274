package com.bellator.common.util.concurrent;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A fixed pool of threads that takes waiting tasks by priority: a task of higher priority runs
 * before one of lower priority, tasks of equal priority in the order they came. Priorities follow
 * the thread priority scale; tasks given without one have {@link Thread#NORM_PRIORITY}.
 */
public class PriorityExecutorService extends ThreadPoolExecutor {

	/** Priority of the tasks given without one. */
	public static final int DEFAULT_PRIORITY = Thread.NORM_PRIORITY;

	/** Arrival order, which breaks ties between equal priorities. */
	private final AtomicLong sequence = new AtomicLong();

	/**
	 * @param poolSize the number of threads
	 */
	public PriorityExecutorService(int poolSize) {
		super(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(),
				new NamedThreadFactory());
	}

	/**
	 * Runs the task with the default priority.
	 */
	@Override
	public void execute(Runnable command) {
		execute(command, DEFAULT_PRIORITY);
	}

	/**
	 * Runs the task with the given priority.
	 */
	protected void execute(Runnable command, int priority) {
		if (command == null) {
			throw new NullPointerException();
		}
		super.execute(command instanceof PrioritizedTask ? command
				: new PrioritizedTask(command, priority, sequence.getAndIncrement()));
	}

	/**
	 * A queued task with its priority; the queue takes the smallest first, so that is the one of
	 * highest priority, earliest arrival.
	 */
	static final class PrioritizedTask implements Runnable, Comparable<PrioritizedTask> {

		private final Runnable task;

		private final int priority;

		private final long order;

		PrioritizedTask(Runnable task, int priority, long order) {
			this.task = task;
			this.priority = priority;
			this.order = order;
		}

		public void run() {
			task.run();
		}

		public int compareTo(PrioritizedTask other) {
			if (priority != other.priority) {
				return priority > other.priority ? -1 : 1;
			}
			return order < other.order ? -1 : (order == other.order ? 0 : 1);
		}
	}

	/**
	 * Names the pool's threads "PriorityExecutor-N-M".
	 */
	private static final class NamedThreadFactory implements ThreadFactory {

		private static final AtomicInteger POOL_NUMBER = new AtomicInteger(1);

		private final int poolNumber = POOL_NUMBER.getAndIncrement();

		private final AtomicInteger threadNumber = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "PriorityExecutor-" + poolNumber + "-" + threadNumber.getAndIncrement());
			thread.setDaemon(false);
			thread.setPriority(Thread.NORM_PRIORITY);
			return thread;
		}
	}
}
