// Stand-in for the ERP framework's executor utilities (outside code, not to be had here): runs the
// work for real on a thread pool and on a fork/join pool.
package dravedor.erp.framework.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.Future;

public abstract class ExecutorServiceUtils {
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "ExecutorServiceUtils");
		thread.setDaemon(true);
		return thread;
	});

	public static Future<?> submit(Runnable task) {
		return EXECUTOR.submit(task);
	}

	public static <T> T invoke(ForkJoinTask<T> task) {
		return ForkJoinPool.commonPool().invoke(task);
	}
}
