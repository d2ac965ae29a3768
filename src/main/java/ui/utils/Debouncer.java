package ui.utils;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs a task 50 ms after scheduling on a single background thread, unless another task is
 * scheduled before then.
 */
public class Debouncer {
	private ScheduledFuture<?> pendingTask = null;
	private ScheduledThreadPoolExecutor executor = null;

	public Debouncer() {
		executor = new ScheduledThreadPoolExecutor(1);
		// Delayed tasks still waiting at shutdown are dropped.
		executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
	}

	/**
	 * Schedules a new update
	 */
	public synchronized void schedule(final Runnable task) {
		// Any scheduling failure, such as rejection after shutdown, is swallowed, and the task
		// does not run.
		try {
			if (pendingTask != null) {
				// kill the current update
				pendingTask.cancel(false);
			}
			
			// schedule the new update
			pendingTask = executor.schedule(task, 50, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			// ignore
		}
	}
}
