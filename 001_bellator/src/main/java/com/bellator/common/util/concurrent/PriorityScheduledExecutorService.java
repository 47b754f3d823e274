package com.bellator.common.util.concurrent;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A {@link PriorityExecutorService} that also runs tasks after a delay or periodically. A timer
 * thread waits for each delay; the task then queues for the pool with the default priority like
 * any other. A periodic task is not run again before its previous run has ended, and stops when a
 * run throws.
 */
public class PriorityScheduledExecutorService extends PriorityExecutorService implements ScheduledExecutorService {

	/** Waits for the delays; the tasks themselves run on the pool. */
	private final ScheduledThreadPoolExecutor timer;

	/**
	 * @param poolSize the number of threads that run the tasks
	 */
	public PriorityScheduledExecutorService(int poolSize) {
		super(poolSize);
		timer = new ScheduledThreadPoolExecutor(1, Executors.defaultThreadFactory());
		timer.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		timer.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
	}

	/**
	 * Runs the task with the given priority (higher runs first).
	 *
	 * @return a future that completes with null when the task has run
	 */
	public Future<?> submit(Runnable task, int priority) {
		if (task == null) {
			throw new NullPointerException();
		}
		FutureTask<Object> future = new FutureTask<Object>(task, null);
		execute(future, priority);
		return future;
	}

	public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
		return schedule(Executors.callable(command), delay, unit);
	}

	public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
		DelayedTask<V> task = new DelayedTask<V>(callable, triggerTime(delay, unit), 0);
		task.dispatchLater();
		return task;
	}

	public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
		if (period <= 0) {
			throw new IllegalArgumentException("period must be positive");
		}
		DelayedTask<Object> task = new DelayedTask<Object>(Executors.callable(command),
				triggerTime(initialDelay, unit), unit.toNanos(period));
		task.dispatchLater();
		return task;
	}

	public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
		if (delay <= 0) {
			throw new IllegalArgumentException("delay must be positive");
		}
		DelayedTask<Object> task = new DelayedTask<Object>(Executors.callable(command),
				triggerTime(initialDelay, unit), -unit.toNanos(delay));
		task.dispatchLater();
		return task;
	}

	/**
	 * Stops the timer too: delayed and periodic tasks that have not started do not run.
	 */
	@Override
	public void shutdown() {
		timer.shutdownNow();
		super.shutdown();
	}

	@Override
	public List<Runnable> shutdownNow() {
		timer.shutdownNow();
		return super.shutdownNow();
	}

	private static long triggerTime(long delay, TimeUnit unit) {
		return System.nanoTime() + unit.toNanos(Math.max(delay, 0));
	}

	/**
	 * A task that waits on the timer, then queues for the pool; a periodic one (period above zero
	 * for a fixed rate, below zero for a fixed delay) waits again after each run.
	 */
	private final class DelayedTask<V> extends FutureTask<V> implements ScheduledFuture<V> {

		private final long period;

		private volatile long time;

		private volatile Future<?> pending;

		DelayedTask(Callable<V> callable, long time, long period) {
			super(callable);
			this.time = time;
			this.period = period;
		}

		/**
		 * Waits on the timer until the trigger time, then queues the task for the pool.
		 */
		void dispatchLater() {
			try {
				pending = timer.schedule(new Runnable() {
					public void run() {
						try {
							execute(DelayedTask.this);
						} catch (RejectedExecutionException e) {
							DelayedTask.super.cancel(false);
						}
					}
				}, time - System.nanoTime(), TimeUnit.NANOSECONDS);
			} catch (RejectedExecutionException e) {
				super.cancel(false);
				throw e;
			}
		}

		@Override
		public void run() {
			if (period == 0) {
				super.run();
			} else if (super.runAndReset() && !isShutdown()) {
				time = period > 0 ? time + period : System.nanoTime() - period;
				try {
					dispatchLater();
				} catch (RejectedExecutionException e) {
					// shut down meanwhile: no further runs
				}
			}
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			boolean cancelled = super.cancel(mayInterruptIfRunning);
			Future<?> timerTask = pending;
			if (cancelled && timerTask != null) {
				timerTask.cancel(false);
			}
			return cancelled;
		}

		public long getDelay(TimeUnit unit) {
			return unit.convert(time - System.nanoTime(), TimeUnit.NANOSECONDS);
		}

		public int compareTo(Delayed other) {
			long diff = getDelay(TimeUnit.NANOSECONDS) - other.getDelay(TimeUnit.NANOSECONDS);
			return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
		}
	}
}
