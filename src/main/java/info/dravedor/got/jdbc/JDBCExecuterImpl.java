/*
 * Wraps one DataSource in a JdbcTemplate, a NamedParameterJdbcTemplate built on that template, and
 * a DataSourceTransactionManager, so positional, named and transactional calls all take
 * connections from the same source. Calls with array parameters go to the plain template, and
 * calls with map parameters go to the named one. The templates get their connections through
 * Spring's data source utilities, so statements run on a thread with an open transaction join that
 * transaction.
 */
package info.dravedor.got.jdbc;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCallback;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * JDBCExecuter on a DataSource through Spring's JdbcTemplate. A transaction is bound to the thread
 * that begins it, so that thread's statements share its connection until commit or rollback.
 */
public class JDBCExecuterImpl implements JDBCExecuter {
	private DataSource dataSource;
	private JdbcTemplate jdbcTemplate;
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	private DataSourceTransactionManager transactionManager;
	/**
	 * Holds one status per thread, so concurrent threads can each hold their own transaction. A
	 * thread that never began one has null here.
	 */
	private ThreadLocal<TransactionStatus> transactionStatus = new ThreadLocal<>();

	public JDBCExecuterImpl(DataSource dataSource) {
		this.dataSource = dataSource;
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate);
		this.transactionManager = new DataSourceTransactionManager(dataSource);
	}

	@Override
	public void beginTransaction() {
		transactionStatus.set(transactionManager.getTransaction(new DefaultTransactionDefinition()));
	}

	@Override
	public void commitTransaction() {
		// Must follow beginTransaction on the same thread. Removing the status afterwards lets
		// rollbackTransaction treat the thread as having no transaction and lets the thread begin
		// a new one.
		transactionManager.commit(transactionStatus.get());
		transactionStatus.remove();
	}

	@Override
	public void rollbackTransaction() {
		// Nothing to roll back when no transaction was begun on this thread.
		if (transactionStatus.get() != null) {
			transactionManager.rollback(transactionStatus.get());
			transactionStatus.remove();
		}
	}

	@Override
	public void execute(String sql) {
		jdbcTemplate.execute(sql);
	}

	@Override
	public void execute(String sql, Object[] params) {
		// update binds the array by position, so its elements must follow the order of the ?
		// marks.
		jdbcTemplate.update(sql, params);
	}

	@Override
	public <T> T execute(String sql, Object[] params, PreparedStatementCallback<T> action) {
		// The arguments are bound here before the statement is handed to the caller's action, so
		// the action only runs it and reads the outcome. For example, the test's action returns
		// executeUpdate's count, 1.
		return jdbcTemplate.execute(sql, (PreparedStatementCallback<T>) ps -> {
			new ArgumentPreparedStatementSetter(params).setValues(ps);
			return action.doInPreparedStatement(ps);
		});
	}

	@Override
	public void execute(String sql, Map<String, Object> params) {
		namedParameterJdbcTemplate.update(sql, params);
	}

	@Override
	public <T> T execute(String sql, Map<String, Object> params, PreparedStatementCallback<T> action) {
		// The named template rewrites the :name markers and binds their values from the map before
		// calling the action.
		return namedParameterJdbcTemplate.execute(sql, params, action);
	}

	@Override
	public <T> T query(String sql, ResultSetExtractor<T> rse) throws DataAccessException {
		return jdbcTemplate.query(sql, rse);
	}

	@Override
	public <T> T query(String sql, Object[] args, ResultSetExtractor<T> rse) throws DataAccessException {
		// JdbcTemplate.query takes the arguments last, which is why they are reordered relative to
		// this interface.
		return jdbcTemplate.query(sql, rse, args);
	}

	@Override
	public <T> T query(String sql, Map<String, ?> paramMap, ResultSetExtractor<T> rse) throws DataAccessException {
		return namedParameterJdbcTemplate.query(sql, paramMap, rse);
	}

	@Override
	public String getCatalog() {
		// Borrows a connection only to read its catalog, then releases it through the template.
		return jdbcTemplate.execute(Connection::getCatalog);
	}

	/**
	 * Ends a pool such as the one DatabaseFactory makes; a connection handed in by a caller, held in
	 * a SingleConnectionDataSource, is left open.
	 */
	@Override
	public void close() {
		// Only a closeable data source is shut; for any other, close does nothing. An IOException
		// from close is rethrown unchecked.
		if (dataSource instanceof Closeable) {
			try {
				((Closeable) dataSource).close();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
