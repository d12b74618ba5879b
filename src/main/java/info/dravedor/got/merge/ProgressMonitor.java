package info.dravedor.got.merge;

/**
 * 反馈信息: the caller's callback for the steps of MergeDatabase.
 */
public interface ProgressMonitor {

	void onStart();

	/**
	 * Reports one step for the named table, with a message.
	 */
	void onWorked(String tableId, String tableName, String message);

	void onException(Throwable e);

	void onComplete();
}
