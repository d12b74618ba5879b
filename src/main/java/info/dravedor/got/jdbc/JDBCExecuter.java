/*
 * Declares the SQL operations over one data source: statements with no parameters, positional
 * parameters or named parameters; callback forms that return the callback's result; queries read
 * through a ResultSetExtractor; and the thread-bound transactions inherited from JDBCTransaction.
 */
package info.dravedor.got.jdbc;

import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementCallback;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Runs SQL with positional (?) or named (:name) parameters.
 */
public interface JDBCExecuter extends JDBCTransaction {

	public void execute(String sql);

	public void execute(String sql, Object[] params);

	/**
	 * The callback receives the statement with its parameters already bound, and its return value
	 * is passed back to the caller.
	 */
	public <T> T execute(String sql, Object[] params, PreparedStatementCallback<T> action);

	public void execute(String sql, Map<String, Object> params);

	public <T> T execute(String sql, Map<String, Object> params, PreparedStatementCallback<T> action);

	public <T> T query(String sql, ResultSetExtractor<T> rse) throws DataAccessException;

	public <T> T query(String sql, Object[] args, ResultSetExtractor<T> rse) throws DataAccessException;

	public <T> T query(String sql, Map<String, ?> paramMap, ResultSetExtractor<T> rse) throws DataAccessException;

	/**
	 * The database (catalog) that the connections use.
	 */
	public String getCatalog();

	public void close();
}
