/*
 * Base class for dialect-specific databases. It passes every transaction, statement and query call
 * to the JDBCExecuter given at construction. On top of that it builds schema work: matching a live
 * table to its model, checking uniqueness and row counts, testing whether columns exist, and
 * reading all tables. These rest on calls that a subclass supplies, such as exitColumn(String,
 * String), createColumn, changeColumn, exitTable, exitIndex, readerTable and readTableNames. The
 * executer and the config are the only state, and both are fixed at construction.
 */
package info.dravedor.got.database;

import dravedor.erp.framework.exception.ERPException;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableField.ArrayItem;
import info.dravedor.got.TableIndex;
import info.dravedor.got.jdbc.JDBCExecuter;
import info.dravedor.got.utils.ExecutorUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.RecursiveTask;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementCallback;
import org.springframework.jdbc.core.ResultSetExtractor;

public abstract class AbstractDatabase implements Database {
	protected Logger log = Logger.getLogger(AbstractDatabase.class);
	/**
	 * Private, so subclasses reach the connection only through the final delegating methods below,
	 * which all pass straight through to it.
	 */
	private JDBCExecuter jdbcExecuter;
	private DatabaseConfig databaseConfig;

	public AbstractDatabase(JDBCExecuter jdbcExecuter, DatabaseConfig databaseConfig) {
		this.jdbcExecuter = jdbcExecuter;
		this.databaseConfig = databaseConfig;
	}

	@Override
	public final void beginTransaction() {
		jdbcExecuter.beginTransaction();
	}

	@Override
	public final void commitTransaction() {
		jdbcExecuter.commitTransaction();
	}

	@Override
	public final void rollbackTransaction() {
		jdbcExecuter.rollbackTransaction();
	}

	@Override
	public final void close() {
		jdbcExecuter.close();
	}

	@Override
	public final void execute(String sql) {
		jdbcExecuter.execute(sql);
	}

	@Override
	public final void execute(String sql, Object[] params) {
		jdbcExecuter.execute(sql, params);
	}

	@Override
	public final <T> T execute(String sql, Object[] params, PreparedStatementCallback<T> action) {
		return jdbcExecuter.execute(sql, params, action);
	}

	@Override
	public final void execute(String sql, Map<String, Object> params) {
		jdbcExecuter.execute(sql, params);
	}

	@Override
	public final <T> T execute(String sql, Map<String, Object> params, PreparedStatementCallback<T> action) {
		return jdbcExecuter.execute(sql, params, action);
	}

	@Override
	public final <T> T query(String sql, ResultSetExtractor<T> rse) throws DataAccessException {
		return jdbcExecuter.query(sql, rse);
	}

	@Override
	public final <T> T query(String sql, Object[] args, ResultSetExtractor<T> rse) throws DataAccessException {
		return jdbcExecuter.query(sql, args, rse);
	}

	@Override
	public final <T> T query(String sql, Map<String, ?> paramMap, ResultSetExtractor<T> rse) throws DataAccessException {
		return jdbcExecuter.query(sql, paramMap, rse);
	}

	@Override
	public final String getCatalog() {
		return jdbcExecuter.getCatalog();
	}

	@Override
	public final String getDatabaseName() {
		// The database name is the executer's current catalog, so both methods always return the
		// same value.
		return getCatalog();
	}

	@Override
	public DatabaseConfig getDatabaseConfig() {
		return databaseConfig;
	}

	@Override
	public void synchronizeTable(Table table) {
		// The table must already exist under its database name, otherwise ERPException is thrown;
		// the message uses the model's table name instead.
		if (!exitTable(table.getDBTableName())) {
			throw new ERPException(String.format("数据库%s表不存在", table.getTableName()));
		}
		// Each column of the model is changed to its definition, or created after the column
		// before it in the model when the table lacks it; then each missing index is created.
		List<TableField> tableFields = table.getTableFields();
		for (int i = 0; i < tableFields.size(); i++) {
			TableField tableField = tableFields.get(i);
			// The previous model field is the position anchor for a new column; it is null for the
			// first field, and createColumn receives that null.
			TableField lastColumn = i > 0 ? tableFields.get(i - 1) : null;
			// A non-Component field maps to a single column; a Component field expands into one
			// column per array item.
			if (tableField.getDataType() != GOTDataType.Component) {
				if (exitColumn(tableField)) {
					changeColumn(tableField);
				} else {
					createColumn(tableField, lastColumn);
				}
				continue;
			}
			for (ArrayItem arrayItem : tableField.getArrayItems()) {
				// When getFirstArrayItem returns an item, a missing item column is placed after
				// that item; when it returns null, it goes after the previous model field.
				ArrayItem lastArrayItem = tableField.getFirstArrayItem(arrayItem);
				if (exitColumn(arrayItem)) {
					changeColumn(arrayItem);
				} else if (lastArrayItem != null) {
					createColumn(arrayItem, lastArrayItem);
				} else {
					createColumn(arrayItem, lastColumn);
				}
			}
		}
		for (TableIndex tableIndex : table.getTableIndexs()) {
			if (!exitIndex(tableIndex)) {
				createIndex(tableIndex);
			}
		}
	}

	@Override
	public boolean isUniqueColumn(String tableName, String[] columnNames) {
		boolean unique = false;
		long startTimeMillis = System.currentTimeMillis();
		// With columns given, rows are grouped by them, and any group of more than one row is a
		// duplicate; e.g. ["Code","Year"] on table T gives "SELECT Code FROM T GROUP BY Code, Year
		// HAVING COUNT(*)>1".
		if (columnNames != null && columnNames.length > 0) {
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT ").append(columnNames[0]).append(" FROM ").append(tableName);
			sqlBuilder.append(" GROUP BY ");
			for (int i = 0; i < columnNames.length; i++) {
				sqlBuilder.append(columnNames[i]);
				if (i < columnNames.length - 1) {
					sqlBuilder.append(", ");
				}
			}
			sqlBuilder.append(" HAVING COUNT(*)>1");
			String sql = sqlBuilder.toString();
			unique = query(sql, new ResultSetExtractor<Boolean>() {

				@Override
				public Boolean extractData(ResultSet rs) throws SQLException, DataAccessException {
					// No returned group means no combination of values repeats, so the columns are
					// unique.
					return !rs.next();
				}
			});
		} else {
			// With null or empty column names, the whole table counts as unique when it holds at
			// most one row.
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT COUNT(*) FROM ").append(tableName);
			String sql = sqlBuilder.toString();
			unique = query(sql, new ResultSetExtractor<Boolean>() {

				@Override
				public Boolean extractData(ResultSet rs) throws SQLException, DataAccessException {
					// COUNT(*) yields one row; a count of 0 or 1 gives true.
					return rs.next() && rs.getInt(1) <= 1;
				}
			});
		}
		// Timing is logged only for calls slower than 50 ms, at debug level.
		if (System.currentTimeMillis() - startTimeMillis > 50) {
			log.debug(String.format("isUniqueColumn tableName：%s，columnNames：%s, timeMillis：%s ms", tableName, Arrays.toString(columnNames),
					System.currentTimeMillis() - startTimeMillis));
		}

		return unique;
	}
	
	@Override
	public int getRowCount(String tableName) {
		long startTimeMillis = System.currentTimeMillis();

		// COUNT(RecId) counts the non-null RecId values, so the table must have a RecId column.
		String sql = String.format("SELECT COUNT(RecId) FROM %s", tableName);
		int rowCount = query(sql, new ResultSetExtractor<Integer>() {
			@Override
			public Integer extractData(ResultSet rs) throws SQLException, DataAccessException {
				// If no row comes back, the count is 0.
				return rs.next() ? rs.getInt(1) : 0;
			}
		});
		if (System.currentTimeMillis() - startTimeMillis > 50) {
			log.debug(String.format("getRowCount tableName:%s, timeMillis：%s ms", tableName, System.currentTimeMillis() - startTimeMillis));
		}
		return rowCount;
	}

	@Override
	public boolean exitColumn(TableField column) {
		// A Component field exists only when every item column exists; with no items, it counts as
		// existing.
		if (column.getDataType() == GOTDataType.Component) {
			List<ArrayItem> arrayItems = column.getArrayItems();
			for (ArrayItem arrayItem : arrayItems) {
				if (!exitColumn(arrayItem)) {
					return false;
				}
			}
			return true;
		}
		String tableName = formatTableName(column.getDBTableName());
		String columnName = column.getFieldName();
		return exitColumn(tableName, columnName);
	}

	@Override
	public boolean exitColumn(ArrayItem arrayItem) {
		TableField column = arrayItem.getTableField();
		String tableName = formatTableName(column.getDBTableName());
		// An item column is named field name, underscore, item name; e.g. field "Amount" with item
		// "Currency" gives "Amount_Currency".
		String columnName = column.getFieldName() + "_" + arrayItem.getItemName();
		return exitColumn(tableName, columnName);
	}

	protected String formatTableName(String tableName) {
		// Everything before the last dot becomes the solution part, with its dots turned into
		// underscores, joined to the simple name by "$"; e.g. "a.b.Order" gives "a_b$Order". A
		// name without a dot is returned unchanged.
		if (tableName.contains(".")) {
			String solutionName = tableName.substring(0, tableName.lastIndexOf("."));
			String simpleEntityName = tableName.substring(tableName.lastIndexOf(".") + 1);
			return solutionName.replace(".", "_") + "$" + simpleEntityName;
		} else {
			return tableName;
		}
	}

	/**
	 * Fork-join reader for table names: fewer than 50 names are read one by one in this task; more
	 * are split into halves. E.g. 120 names split into 60 and 60, then each into 30 and 30, which
	 * are read directly.
	 */
	private class ReadTableTask extends RecursiveTask<List<Table>> {
		private static final long serialVersionUID = 6498341835575020047L;
		/**
		 * The constructor always replaces this initial list.
		 */
		private List<String> tableNames = new ArrayList<String>();

		public ReadTableTask(List<String> tableNames) {
			Objects.requireNonNull(tableNames);
			this.tableNames = tableNames;
		}

		@Override
		protected List<Table> compute() {
			if (tableNames.size() < 50) {
				List<Table> tables = new ArrayList<>();
				Table table;
				// A null table is dropped; any exception stops the task, wrapped with the table's
				// name.
				for (String tableName : tableNames) {
					try {
						table = readerTable(tableName);
					} catch (Exception e) {
						throw new RuntimeException(String.format("读取数据库%s表信息错误", tableName), e);
					}
					if (table != null) {
						tables.add(table);
					}
				}
				return tables;
			} else {
				// subList returns views of the caller's list, so neither half is copied.
				List<String> leftData = tableNames.subList(0, tableNames.size() / 2);
				ReadTableTask leftTask = new ReadTableTask(leftData);
				leftTask.fork();

				List<String> rightData = tableNames.subList(tableNames.size() / 2, tableNames.size());
				ReadTableTask rightTask = new ReadTableTask(rightData);
				rightTask.fork();

				// The left results come first and the right results are appended, so tables keep
				// the order of the names.
				List<Table> tables = leftTask.join();
				tables.addAll(rightTask.join());
				return tables;
			}
		}
	}

	@Override
	public Collection<Table> readerTables() {
		boolean parallel = false;
		long startTimeMillis = System.currentTimeMillis();

		List<String> tableNames = readTableNames();
		List<Table> tables;
		if (parallel) {
			tables = ExecutorUtils.forkJoin(new ReadTableTask(tableNames));
			log.debug(String.format("reader database tables %s ms", System.currentTimeMillis() - startTimeMillis));
			return tables;
		} else {
			tables = new ArrayList<>();
			Table table;
			// Tables are read one by one in name order; a null result is skipped, and the first
			// failure aborts the whole read with the table name in its message.
			for (String tableName : tableNames) {
				try {
					table = readerTable(tableName);
				} catch (Exception e) {
					throw new RuntimeException(String.format("读取数据库%s表信息错误", tableName), e);
				}
				if (table != null) {
					tables.add(table);
				}
			}
			return tables;
		}
	}

	/**
	 * Supplied by each dialect; the order of this list is the order of the returned tables.
	 */
	protected abstract List<String> readTableNames();
}
