package info.dravedor.got.utils;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;

public abstract class ExecutorUtils {

	/**
	 * Runs the task on the common fork/join pool and waits for its result.
	 */
	public static <T> T forkJoin(ForkJoinTask<T> task) {
		// Blocks the caller. The common pool is shared across the JVM, so long tasks tie up its
		// workers.
		return ForkJoinPool.commonPool().invoke(task);
	}
}
