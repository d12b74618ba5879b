/*
 * Contract for one database connection. It combines reading, statement execution and transaction
 * control with schema checks (database, column, index), DDL for tables, columns and indexes, and
 * data probes such as maximum length, scale, uniqueness and row count. A model field of Component
 * type is handled through its ArrayItems, so each column operation has a field form and an item
 * form. Type names are mapped both ways between database types and GOTDataType.
 */
package info.dravedor.got.database;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Reader;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableField.ArrayItem;
import info.dravedor.got.TableIndex;
import info.dravedor.got.jdbc.JDBCExecuter;
import info.dravedor.got.jdbc.JDBCTransaction;

public interface Database extends Reader, JDBCExecuter, JDBCTransaction {

	public boolean exitDatabase(String databaseName);

	public boolean exitColumn(String tableName, String columnName);
	
	public boolean exitIndex(String tableName, String indexName);

	public String getDatabaseName();

	public void createDatabase(String databaseName);

	public void createTable(Table table);

	/**
	 * lastColumn is the column the new one follows; AbstractDatabase.synchronizeTable passes null
	 * for the first model field.
	 */
	public void createColumn(TableField column, TableField lastColumn);

	public void createColumn(ArrayItem arrayItem, TableField lastColumn);

	/**
	 * Places an item column after another item column rather than after a field.
	 */
	public void createColumn(ArrayItem arrayItem, ArrayItem lastArrayItem);

	public void createIndex(TableIndex index);

	public void dropTable(String tableName);

	public void dropColumn(TableField column);

	public void dropColumn(ArrayItem arrayItem);

	public void dropColumn(String tableName, String columnName);

	public void dropIndex(TableIndex index);

	public void dropIndex(String tableName, String indexName);

	public void renameTable(String oldTableName, String newTableName);

	public void renameColumn(TableField column, String newColumnName);

	public void renameColumn(ArrayItem arrayItem, String oldItemName, String newItemName);

	public void changeColumn(TableField column);

	public void changeColumn(ArrayItem arrayItem);

	/**
	 * AbstractDatabase implements this by changing or adding columns, then adding missing indexes.
	 */
	public void synchronizeTable(Table table);
	
	public void synchronizeColumnOrder(Table table);
	
	public int maximumLength(String tableName, String columnName);
	
	public int maximumScale(String tableName, String columnName);

	public boolean isUniqueColumn(String tableName, String[] columnNames);
	
	public int getRowCount(String tableName);

	public GOTDataType getGOTDataType(String typeName);

	public String getColumnDataType(TableField column, ArrayItem arrayItem);
	
	public void close();

	public DatabaseConfig getDatabaseConfig();
}
