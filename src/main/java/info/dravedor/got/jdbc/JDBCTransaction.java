package info.dravedor.got.jdbc;

/**
 * The statements run between begin and commit or rollback share one connection.
 */
public interface JDBCTransaction {

	/**
	 * Each begin is paired with exactly one commit or rollback.
	 */
	public void beginTransaction();

	public void commitTransaction();

	public void rollbackTransaction();
}
