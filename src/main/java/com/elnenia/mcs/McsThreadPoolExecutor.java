package com.elnenia.mcs;

import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 
 * Extends the standard {@link ThreadPoolExecutor} with additional functionality
 * for submitting tasks that can handle "escaped" throwables. The
 * "escapedThrowableHandler" callback is run when a task submitted with
 * {@link #submit(Runnable, Runnable)} ends with a throwable.
 * 
 */
public class McsThreadPoolExecutor extends ThreadPoolExecutor {

	/**
	 * 
	 * Specialized {@link FutureTask} class that adds an escaped throwable handler.
	 * 
	 */
private static class FutureTaskWithCleanup extends FutureTask<Void> {
	/**
	 * Run by afterExecute on the worker thread when the wrapped task fails or is cancelled.
	 */
	public Runnable escapedThrowableHandler;

	public FutureTaskWithCleanup(Runnable r, Runnable escapedThrowableHandler) {
		super(r, null);
		this.escapedThrowableHandler = escapedThrowableHandler;
	}
}

public McsThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
		long keepAliveTime, TimeUnit unit,
		BlockingQueue<Runnable> workQueue) {
	super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
}

/**
 * Submits a runnable task with a handler for escaped throwables.
 * 
 * @param task The runnable task to execute.
 * @param escapedThrowableHandler The handler to invoke when an escaping throwable occurs.
 * @return A {@link Future} representing pending completion of the task.
 */
public Future<?> submit(Runnable task, Runnable escapedThrowableHandler) {
	Objects.requireNonNull(task, "task");
	Objects.requireNonNull(escapedThrowableHandler, "escapedThrowableHandler");
	RunnableFuture<Void> ftask = new FutureTaskWithCleanup(task, escapedThrowableHandler);
	// execute is used rather than submit, so the wrapper is not wrapped again and afterExecute
	// receives this exact object.
	super.execute(ftask);
	return ftask;
}

/**
 * Hook method called after a task completes, used to capture and handle escaped throwables.
 * 
 * @param task The task that was executed.
 * @param t The throwable that was thrown during task execution, or null if none.
 */
@Override
protected void afterExecute(Runnable task, Throwable t) {
	// FutureTask catches the task's exception itself, so t arrives null here. Calling get() on the
	// finished task rethrows the failure as ExecutionException, or as CancellationException if the
	// task was cancelled.
	if (t == null && task instanceof Future<?>) {
		try {
			((Future<?>)task).get();
		}
		catch (Throwable taskThrowable) {
			// The task ended with a throwable.
			t = taskThrowable;
		}
	}
	// Only tasks given to submit(Runnable, Runnable) carry a handler. Failures of other tasks stop
	// here.
	if (t != null && task instanceof FutureTaskWithCleanup) {
		((FutureTaskWithCleanup)task).escapedThrowableHandler.run();
	}
}
}
