package ui.utils;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs each task 50 ms after scheduling on a single background thread.
 */
public class Debouncer {
	private Runnable pendingTask = null;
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
				executor.remove(pendingTask);
			}
			
			// schedule the new update
			pendingTask = task;
			executor.schedule(pendingTask, 50, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			// ignore
		}
	}
}
