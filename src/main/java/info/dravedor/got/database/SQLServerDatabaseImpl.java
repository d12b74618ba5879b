/*
 * Generates and runs SQL Server DDL that turns the GOT table model (Table, TableField with its
 * array items, TableIndex) into databases, tables, columns and indexes, and reads that model back
 * from the sys catalog views. Write methods build a T-SQL string and hand it to the inherited
 * execute, while existence checks and readers go through the inherited query with a
 * ResultSetExtractor. Component fields are spread into one column per array item, named
 * field_item, and constraint names are derived from ids (DF_ for defaults, PK_ for primary keys)
 * so later drop calls can rebuild the same names. getColumnDataType and getGOTDataType translate
 * between model types and SQL Server type names in both directions. Readers report a primary key
 * under the name "RecIdx", which exitIndex and readerIndex map back to the real name.
 */
package info.dravedor.got.database;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableField.ArrayItem;
import info.dravedor.got.TableIndex;
import info.dravedor.got.jdbc.JDBCExecuter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

class SQLServerDatabaseImpl extends AbstractDatabase {

	public SQLServerDatabaseImpl(JDBCExecuter jdbcExecuter,
			DatabaseConfig databaseConfig){
		super(jdbcExecuter, databaseConfig);
	}

	@Override
	public boolean exitDatabase(String databaseName) {
		// Counts databases with that exact name; the extractor yields true only when the count is
		// 1, so an empty result or any other count gives false.
		String sql = "SELECT COUNT(*) FROM sys.databases WHERE name=?";
		
		return query(sql, new Object[]{databaseName}, new ResultSetExtractor<Boolean>() {

			@Override
			public Boolean extractData(ResultSet rs) throws SQLException,
					DataAccessException {
				if(rs.next() && rs.getInt(1) == 1){
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public void createDatabase(String databaseName) {
		// The name is put in square brackets so it is taken as an identifier, e.g. "got" becomes
		// CREATE DATABASE [got].
		String sql = String.format("CREATE DATABASE [%s]", databaseName);
		execute(sql);
	}

	@Override
	public void createTable(Table table) {
		StringBuilder sqlBuilder = new StringBuilder();
		
		// The whole statement, including any secondary indexes, is gathered in one builder and
		// sent with a single execute call at the end.
		sqlBuilder.append(String.format("CREATE TABLE [%s] (", table.getDBTableName()));
		
		List<TableField> tableFields = table.getTableFields();
		for(int i=0; i<tableFields.size(); i++){
			TableField tableField = tableFields.get(i);
			// A Component field has no column of its own; each array item becomes a column named
			// field_item, e.g. field "addr" with items "city" and "zip" gives [addr_city] and
			// [addr_zip], each typed from the item via getColumnDataType.
			if(tableField.getDataType() == GOTDataType.Component){
				for(int j=0; j<tableField.getArrayItems().size(); j++){
					TableField.ArrayItem arrayItem = tableField.getArrayItems().get(j);
					sqlBuilder.append(String.format("[%s_%s]", tableField.getFieldName(), arrayItem.getItemName()))
						.append(" ")
						.append(getColumnDataType(tableField, arrayItem));
					if(tableField.isAutoIncrement()){
						sqlBuilder.append(" ").append("IDENTITY");
					}else{
						// The constraint is named DF_tableId_fieldId_itemId; dropColumn(ArrayItem)
						// rebuilds exactly this name to remove it before dropping the column, so
						// both places must change together.
						sqlBuilder.append(" ").append(
								String.format("CONSTRAINT [DF_%s_%s_%s] DEFAULT ('%s')", table.getTableId(), 
										tableField.getFieldId(), arrayItem.getItemId(), arrayItem.getDefaultValue()));
					}
					sqlBuilder.append(" ").append(tableField.isAllowNull()?"NULL":"NOT NULL");
					// Every column ends with a comma, which is valid only because the primary key
					// constraint is always appended after the last column.
					sqlBuilder.append(",");
				}
			}else{
				sqlBuilder.append(String.format("[%s]", tableField.getFieldName()))
					.append(" ")
					.append(getColumnDefinition(tableField));
				
				sqlBuilder.append(",");
			}
		}
		// getPrimaryIndex must not return null here, since its fields are read without a check;
		// the key is named PK_tableId, the same name dropIndex and exitIndex use.
		TableIndex primaryIndex = table.getPrimaryIndex();
		sqlBuilder.append(String.format("CONSTRAINT [PK_%s]", table.getTableId())).append(" ").append("PRIMARY KEY ")
			.append("(");
		List<String> indexFields = primaryIndex.getIndexFields();
		for(int j=0; j<indexFields.size(); j++){
			// Index field names are written as given, without brackets, and joined by commas with
			// none after the last, e.g. ["id","code"] gives (id,code).
			sqlBuilder.append(indexFields.get(j));
			if(j < indexFields.size()-1){
				sqlBuilder.append(",");
			}
		}
		sqlBuilder.append(")");
		// The second parenthesis closes the column list opened by CREATE TABLE.
		sqlBuilder.append(")");
		
		// create other index
		List<TableIndex> tableIndexs = table.getTableIndexs();
		for(int i=0; i<tableIndexs.size(); i++){
			TableIndex index = tableIndexs.get(i);
			// The primary index may also appear in this list, so it is skipped here because it was
			// already written as the PK constraint.
			if(!index.isPrimarykey()){
				sqlBuilder.append("CREATE ");
				if(index.isUnique()){
					sqlBuilder.append("UNIQUE ");
				}
				// Each further index is appended straight after the table statement in the same
				// string, e.g. CREATE UNIQUE INDEX [ix] ON [t](code).
				sqlBuilder.append(String.format("INDEX [%s] ON [%s]", index.getIndexName(), table.getDBTableName()));
				sqlBuilder.append("(");
				indexFields = index.getIndexFields();
				for(int j=0; j<indexFields.size(); j++){
					sqlBuilder.append(indexFields.get(j));
					if(j < indexFields.size()-1){
						sqlBuilder.append(",");
					}
				}
				sqlBuilder.append(")");
			}
		}
		String sql = sqlBuilder.toString();
		execute(sql);
	}

	@Override
	public void createColumn(TableField tableColumn, TableField beforeColumn) {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append(String.format("ALTER TABLE [%s] ", tableColumn.getDBTableName()));
		
		// All item columns of a Component field are added by one ALTER TABLE: "ADD " is written
		// only before the first item and a comma separates items, e.g. ADD [addr_city]
		// nvarchar(20) ..., [addr_zip] nvarchar(10) ...
		if(tableColumn.getDataType() == GOTDataType.Component){
			List<ArrayItem> arrayItems = tableColumn.getArrayItems();
			for(int j=0; j<arrayItems.size(); j++){
				ArrayItem arrayItem = arrayItems.get(j);
				sqlBuilder.append(String.format("%s[%s_%s] %s", j == 0 ? "ADD " : "",
						tableColumn.getFieldName(), arrayItem.getItemName(), getColumnDataType(tableColumn, arrayItem)));
				
				// Each item column gets a default constraint named DF_tableId_fieldId_itemId, the
				// name dropColumn(ArrayItem) drops before removing the column.
				sqlBuilder.append(String.format(" CONSTRAINT [DF_%s_%s_%s] DEFAULT ('%s')", tableColumn.getTableId(), 
						tableColumn.getFieldId(), arrayItem.getItemId(), arrayItem.getDefaultValue()));
				
				sqlBuilder.append(" ").append(tableColumn.isAllowNull()?"NULL":"NOT NULL");
				
				if(j < arrayItems.size()-1){
					sqlBuilder.append(",");
				}
			}
		}else{
			// Plain fields reuse getColumnDefinition, so type, IDENTITY or default, and
			// nullability follow the same rules as in createTable.
			sqlBuilder.append(String.format("ADD [%s] %s ", 
					tableColumn.getFieldName(), getColumnDefinition(tableColumn)));
		}
		
		String sql = sqlBuilder.toString();
		execute(sql);
	}
	
	@Override
	public void createColumn(ArrayItem arrayItem, TableField beforeColumn) {
		StringBuilder sqlBuilder = new StringBuilder();
		// The owning field supplies the table name, field name, ids and nullability; the item adds
		// only its own name, id, type and default value.
		TableField tableColumn = arrayItem.getTableField();
		sqlBuilder.append(String.format("ALTER TABLE [%s] ", tableColumn.getDBTableName()));
		
		sqlBuilder.append(String.format("ADD [%s_%s] %s",
				tableColumn.getFieldName(), arrayItem.getItemName(), getColumnDataType(tableColumn, arrayItem)));
		
		sqlBuilder.append(String.format(" CONSTRAINT [DF_%s_%s_%s] DEFAULT ('%s')", tableColumn.getTableId(), 
				tableColumn.getFieldId(), arrayItem.getItemId(), arrayItem.getDefaultValue()));
		
		sqlBuilder.append(" ").append(tableColumn.isAllowNull()?"NULL":"NOT NULL");
		

		String sql = sqlBuilder.toString();
		execute(sql);
	}

	/**
	 * Builds the part of a plain column definition after its name: data type, then IDENTITY or an
	 * optional default constraint DF_tableId_fieldId, then NULL or NOT NULL. Example: a String
	 * field of length 20 with default "x", table id T and field id F gives nvarchar(20) CONSTRAINT
	 * [DF_T_F] DEFAULT ('x') NOT NULL.
	 */
	private String getColumnDefinition(TableField tableField) {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append(getColumnDataType(tableField, null));
		// use autoincrement, has be a non null field
		if(tableField.isAutoIncrement()){
			sqlBuilder.append(" ").append("IDENTITY");
		}else{
			String defaultValue = tableField.getDefaultValue();
			// A null default writes no constraint, and dropColumn(TableField) checks the same
			// condition before dropping DF_tableId_fieldId.
			if(defaultValue != null){
				sqlBuilder.append(" ").append(
						String.format("CONSTRAINT [DF_%s_%s] DEFAULT ('%s')", 
								tableField.getTableId(), tableField.getFieldId(), defaultValue));
			}
		}
		if(!tableField.getDataType().equals(GOTDataType.Date) 
				&& !tableField.getDataType().equals(GOTDataType.Time)
				&& !tableField.getDataType().equals(GOTDataType.DateTime)
				&& !tableField.getDataType().equals(GOTDataType.Blob)
				&& !tableField.getDataType().equals(GOTDataType.Clob)){
			// Every type except Date, Time, DateTime, Blob and Clob is created NOT NULL regardless
			// of isAllowNull.
			sqlBuilder.append(" NOT NULL");
		}else{
			// Only for the five types listed above does isAllowNull decide the nullability.
			if(tableField.isAllowNull()){
				sqlBuilder.append(" NULL");
			}else{
				sqlBuilder.append(" NOT NULL");
			}
		}
		
		return sqlBuilder.toString();
	}

	@Override
	public void createColumn(ArrayItem arrayItem,  ArrayItem beforeColumn) {
		// The null is cast so the call resolves to the (ArrayItem, TableField) overload; a bare
		// null would match this overload as well and the call would be ambiguous.
		createColumn(arrayItem, (TableField)null);
	}

	@Override
	public void createIndex(TableIndex tableIndex) {
		StringBuilder sqlBuilder = new StringBuilder();
		
		// A primary key is added as a table constraint named PK_tableId rather than as an index,
		// matching the constraint createTable writes.
		if(tableIndex.isPrimarykey()){
			sqlBuilder.append(String.format("ALTER TABLE [%s]", tableIndex.getDBTableName()));
			sqlBuilder.append(String.format(" ADD  CONSTRAINT [PK_%s] PRIMARY KEY", tableIndex.getTableId()));
			
			sqlBuilder.append("(");
			List<String> indexFields = tableIndex.getIndexFields();
			for(int j=0; j<indexFields.size(); j++){
				sqlBuilder.append(indexFields.get(j));
				if(j < indexFields.size()-1){
					sqlBuilder.append(",");
				}
			}
			sqlBuilder.append(")");
		}else{
			// When the index is not unique the format leaves an empty word, giving "CREATE  INDEX
			// [name] ON [table]".
			sqlBuilder.append(String.format("CREATE %s INDEX [%s] ON [%s]", 
					tableIndex.isUnique()?"UNIQUE":"", tableIndex.getIndexName(), tableIndex.getDBTableName()));
			
			sqlBuilder.append("(");
			List<String> indexFields = tableIndex.getIndexFields();
			for(int j=0; j<indexFields.size(); j++){
				sqlBuilder.append(indexFields.get(j));
				if(j < indexFields.size()-1){
					sqlBuilder.append(",");
				}
			}
			sqlBuilder.append(")");
		}
		
		String sql = sqlBuilder.toString();
		execute(sql);
	}

	@Override
	public void dropTable(String tableName) {
		// The name is formatted before both the existence check and the DROP; a table that does
		// not exist is left alone and no error is raised.
		tableName = formatTableName(tableName);
		if(exitTable(tableName)){
			String sql = String.format("DROP TABLE [%s]", tableName);
			execute(sql);
		}
	}

	@Override
	public void renameTable(String sourceName, String targetName) {
		// Both checks run before sp_rename, so a missing source or an existing target fails with a
		// RuntimeException naming both tables instead of a database error.
		if(exitTable(sourceName) && !exitTable(targetName)){
			String sql = "EXECUTE sp_rename [%s], [%s]";
			execute(String.format(sql, sourceName, targetName));
		}else{
			throw new RuntimeException(String.format("重命名失败【%s-->%s】, 源名称表不存在或目标表名重复", sourceName, targetName));
		}
	}

	@Override
	public void renameColumn(TableField tableColumn, String targetColumnName) {
		// Renaming a Component field renames each item column and keeps the item suffix, e.g.
		// addr_city with target "home" becomes home_city.
		if(tableColumn.getDataType() == GOTDataType.Component){
			List<ArrayItem> arrayItems = tableColumn.getArrayItems();
			for(int j=0; j<arrayItems.size(); j++){
				ArrayItem arrayItem = arrayItems.get(j);
				
				String sql = "EXECUTE sp_rename [%s.%s_%s], [%s_%s],'COLUMN'";
				sql = String.format(sql, tableColumn.getDBTableName(), tableColumn.getFieldName(), arrayItem.getItemName(), 
						targetColumnName, arrayItem.getItemName());
				execute(sql);
			}
		}else{
			// sp_rename takes the old name as table.column and the new bare column name, with
			// 'COLUMN' giving the object kind.
			String sql = "EXECUTE sp_rename [%s.%s], [%s],'COLUMN'";
			sql = String.format(sql, tableColumn.getDBTableName(), tableColumn.getFieldName(), targetColumnName);
			execute(sql);
		}
	}
	
	@Override
	public void renameColumn(ArrayItem arrayItem, String targetColumnName, String targetArrayItemName) {
		TableField tableColumn = arrayItem.getTableField();
		// Both the field part and the item part of the column name can change here, e.g. addr_city
		// renamed with "home" and "town" gives home_town.
		String sql = "EXECUTE sp_rename [%s.%s_%s], [%s_%s],'COLUMN'";
		sql = String.format(sql, tableColumn.getDBTableName(), tableColumn.getFieldName(), arrayItem.getItemName(), 
				targetColumnName, targetArrayItemName);
		execute(sql);
	}

	@Override
	public void changeColumn(TableField tableColumn) {
		StringBuilder sqlBuilder = new StringBuilder();
		// Component fields are changed item by item through changeColumn(ArrayItem), each running
		// its own ALTER statement, then the method returns early.
		if(tableColumn.getDataType() == GOTDataType.Component){
			for(ArrayItem arrayItem : tableColumn.getArrayItems()){
				changeColumn(arrayItem);
			}
			return;
		}else{
			sqlBuilder.append(String.format("ALTER TABLE [%s] ", tableColumn.getDBTableName()));
			sqlBuilder.append("ALTER COLUMN ").append(tableColumn.getFieldName());
			// ALTER COLUMN needs the full type again, so the type from getColumnDataType and the
			// nullability are both restated; a default constraint is not touched.
			sqlBuilder.append(" ").append(getColumnDataType(tableColumn, null));
			// SQL Server does not accept IDENTITY in ALTER COLUMN and keeps it on the column, so it
			// is not written here.
			sqlBuilder.append(" ").append(tableColumn.isAllowNull()?"NULL":"NOT NULL");
		}
		String sql = sqlBuilder.toString();
		execute(sql);
	}
	
	@Override
	public void changeColumn(ArrayItem arrayItem) {
		StringBuilder sqlBuilder = new StringBuilder();
		TableField tableColumn = arrayItem.getTableField();
			
		sqlBuilder.append(String.format("ALTER TABLE [%s] ", tableColumn.getDBTableName()));
		// The item column name field_item is rebuilt from the parent field and must match the name
		// under which it was created.
		sqlBuilder.append("ALTER COLUMN ").append(String.format("%s_%s ", tableColumn.getFieldName(), arrayItem.getItemName()));
		sqlBuilder.append(getColumnDataType(tableColumn, arrayItem));
		
		// Nullability of an item column comes from its parent field.
		sqlBuilder.append(" ").append(tableColumn.isAllowNull()?" NULL":" NOT NULL");
		
		String sql = sqlBuilder.toString();
		execute(sql);
	}

	@Override
	public void dropColumn(TableField column) {
		// Each item column of a Component field is dropped through dropColumn(ArrayItem), which
		// removes its own default constraint first.
		if(column.getDataType() == GOTDataType.Component){
			List<ArrayItem> arrayItems = column.getArrayItems();
			for(int j=0; j<arrayItems.size(); j++){
				dropColumn(arrayItems.get(j));
			}
			return;
		}
		// drop default value constraint first; getColumnDefinition creates it only for a default
		// value on a column that is not auto-increment
		if(!column.isAutoIncrement() && column.getDefaultValue() != null){
			String sql = String.format("ALTER TABLE [%s] DROP CONSTRAINT  [DF_%s_%s]", 
					column.getDBTableName(), column.getTableId(), column.getFieldId());
			execute(sql);
		}
		// SQL Server refuses to drop a column that still has a default constraint bound to it,
		// which is why the constraint goes first.
		dropColumn(column.getDBTableName(), column.getFieldName());
	}

	@Override
	public void dropColumn(String tableName, String columnName) {
		String sql = String.format("ALTER TABLE [%s] DROP COLUMN [%s]", tableName, columnName);
		execute(sql);
	}
	
	@Override
	public void dropColumn(ArrayItem arrayItem) {
		// The name DF_tableId_fieldId_itemId must match the one built when the item column was
		// created, and it is dropped before the column for the same reason as in
		// dropColumn(TableField).
		String sql = String.format("ALTER TABLE [%s] DROP CONSTRAINT  [DF_%s_%s_%s]", 
				arrayItem.getTableField().getDBTableName(), 
				arrayItem.getTableField().getTableId(), 
				arrayItem.getTableField().getFieldId(), 
				arrayItem.getItemId());
		
		execute(sql);
		
		sql = String.format("ALTER TABLE [%s] DROP COLUMN [%s_%s]", arrayItem.getTableField().getDBTableName(), arrayItem.getTableField().getFieldName(), arrayItem.getItemName());
		execute(sql);
	}

	@Override
	public void dropIndex(TableIndex index) {
		// A primary key is dropped as the PK_tableId constraint without an existence check,
		// whereas other indexes are dropped only if exitIndex finds them.
		if(index.isPrimarykey()){
			String sql = String.format("ALTER TABLE [%s] DROP CONSTRAINT [PK_%s]", index.getDBTableName(), index.getTableId());
			execute(sql);
		}else if(exitIndex(index)){
			String sql = String.format("DROP INDEX [%s] ON [%s]", index.getIndexName(), index.getDBTableName());
			execute(sql);
		}
	}

	@Override
	public void dropIndex(String tableName, String indexName) {
		// A missing index is skipped silently.
		if(exitIndex(tableName, indexName)){
			String sql = String.format("DROP INDEX [%s] ON [%s]", indexName, tableName);
			execute(sql);
		}
	}

	@Override
	public boolean exitTable(String tableName) {
		// Counts tables with the formatted name; true only when exactly one matches.
		String sql = "SELECT COUNT(*) FROM sys.tables t WHERE t.name=?";
		
		return query(sql, new Object[]{formatTableName(tableName)}, new ResultSetExtractor<Boolean>() {

			@Override
			public Boolean extractData(ResultSet rs) throws SQLException,
					DataAccessException {
				if(rs.next() && rs.getInt(1) == 1){
					return true;
				}
				return false;
			}
		});
	}
	
	@Override
	public boolean exitColumn(String tableName, String columnName) {
		// Joins columns to their table by object_id; true only when exactly one column of that
		// name is found in a table of that name.
		String sql = "SELECT COUNT(*) FROM sys.columns c INNER JOIN sys.tables t ON c.object_id = t.object_id WHERE t.name=? AND c.name=?";
		
		return query(sql, new Object[]{formatTableName(tableName), columnName}, new ResultSetExtractor<Boolean>() {

			@Override
			public Boolean extractData(ResultSet rs) throws SQLException,
					DataAccessException {
				if(rs.next() && rs.getInt(1) == 1){
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public boolean exitIndex(TableIndex index) {
		String indexName = index.getIndexName();
		// The model may name its primary index differently (readers set "RecIdx"), but in the
		// database it is the constraint PK_tableId, so that name is looked up instead.
		if(index.isPrimarykey()){
			indexName = "PK_" + index.getTableId();
		}
		return exitIndex(index.getDBTableName(), indexName);
	}

	@Override
	public boolean exitIndex(String tableName, String indexName) {
		// The table name is passed as given; true only when exactly one index with that name
		// exists on it.
		String sql = "SELECT COUNT(*) FROM sys.indexes i INNER JOIN sys.tables t ON i.object_id = t.object_id WHERE t.name=? AND i.name=?";
		
		return query(sql, new Object[]{tableName, indexName}, new ResultSetExtractor<Boolean>() {

			@Override
			public Boolean extractData(ResultSet rs) throws SQLException,
					DataAccessException {
				if(rs.next() && rs.getInt(1) == 1){
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public void synchronizeColumnOrder(Table table) {
		// Only logs a warning; the column order in the database is not changed.
		log.warn("SQL Server不支持字段顺序调整!");
	}

	@Override
	protected List<String> readTableNames() {
		// type 'U' keeps user tables only.
		String sql = "SELECT name FROM sys.tables WHERE type='U'";
		
		return query(sql, new ResultSetExtractor<List<String>>() {

			@Override
			public List<String> extractData(ResultSet rs) throws SQLException,
					DataAccessException {
				List<String> tableNames = new ArrayList<String>();
				while(rs.next()){
					String tableName = rs.getString("name");
					tableNames.add(tableName);
				}
				return tableNames;
			}
		});
	}
	
	@Override
	public Table readerTable(final String tableName) {
		log.debug("Reader Table :" + tableName);
		// The result stays null when the table is ignored by configuration or does not exist, so
		// callers must handle null.
		Table table = null;
		
		// ignore reader
		if(getDatabaseConfig().ignoreReader(tableName)){
			return table;
		}
		
		if(exitTable(tableName)){
			table = new Table();
			
			table.setTableName(tableName);
			
			// Each row describes one column: its type name from sys.types, size, precision, scale,
			// nullability, default definition from the left join (null if there is none) and
			// whether it is an identity column; the aliases are the names read below.
			String sql = "SELECT c.name name, _type.name type, c.max_length max_length, c.precision percision, c.scale scale, c.is_nullable nulllable, _default.definition default_value, c.is_identity autoIncrement FROM sys.columns c INNER JOIN sys.tables t ON c.object_id = t.object_id" +
					" INNER JOIN sys.types _type ON c.user_type_id = _type.user_type_id" +
					" LEFT JOIN sys.default_constraints _default ON c.default_object_id = _default.object_id WHERE t.name=?";
			
			List<TableField> tableFields = query(sql, new Object[]{tableName}, new ResultSetExtractor<List<TableField>>() {

				@Override
				public List<TableField> extractData(ResultSet rs) throws SQLException, DataAccessException {
					List<TableField> tableFields = new ArrayList<TableField>();
					while(rs.next()){
						TableField tableField = new TableField();
						tableField.setTableName(tableName);
						tableField.setFieldName(rs.getString("name"));
						
						// read data type and size length
						String type = rs.getString("type");
						
						// SQL Server reports nvarchar(max) with max_length -1, so that case is
						// mapped through the name "nvarchar(max)" to Clob instead of String.
						if("nvarchar".equals(type) && rs.getInt("max_length") == -1){
							tableField.setDataType(getGOTDataType("nvarchar(max)"));
						}else{
							tableField.setDataType(getGOTDataType(rs.getString("type")));
						}
						if(tableField.getDataType() == GOTDataType.String){
							// max_length is in bytes and nvarchar stores two bytes per character,
							// so nvarchar(50) reports 100 and is read back as 50.
							tableField.setMax_length(rs.getInt("max_length")/2);
						}else{
							tableField.setMax_length(rs.getInt("max_length"));
						}
						tableField.setPrecision(rs.getInt("percision"));
						tableField.setScale(rs.getInt("scale"));
						
						tableField.setAllowNull(rs.getInt("nulllable")==1);
						
						String defaultValue = rs.getString("default_value");
						if(defaultValue != null){
							// The stored default definition is wrapped in two characters on each
							// side; "('abc')" of length 7 gives substring(2,5), that is "abc", and
							// "((0))" gives "0".
							String value = defaultValue.substring(2, defaultValue.length()-2);
							tableField.setDefaultValue(value);
						}
						
						tableField.setAutoIncrement(rs.getInt("autoIncrement")==1);
						
						tableFields.add(tableField);
					}
					return tableFields;
				}
			});
			
			table.addAllTableField(tableFields);
			
			// Each index row then runs its own query for its columns, one extra round trip per
			// index.
			sql = "SELECT i.name name, i.is_unique indexUnique, i.is_primary_key primary_key FROM sys.indexes i INNER JOIN sys.tables t ON i.object_id = t.object_id WHERE t.name=?";
			
			List<TableIndex> tableIndexs = query(sql, new Object[]{tableName}, new ResultSetExtractor<List<TableIndex>>() {

				@Override
				public List<TableIndex> extractData(ResultSet rs)
						throws SQLException, DataAccessException {
					List<TableIndex> tableIndexs = new ArrayList<TableIndex>();
					while(rs.next()){
						TableIndex tableIndex = new TableIndex();
						String indexName = rs.getString("name");
						tableIndex.setTableName(tableName);
						tableIndex.setIndexName(indexName);
						tableIndex.setUnique(rs.getInt("indexUnique")==1);
						tableIndex.setPrimarykey(rs.getInt("primary_key")==1);
						
						// ORDER BY key_ordinal keeps the columns in key order, so an index on
						// (a,b) is not read back as (b,a).
						String sql = "SELECT c.name column_name FROM sys.index_columns ic INNER JOIN sys.indexes i ON ic.object_id = i.object_id AND ic.index_id = i.index_id" +
								" INNER JOIN sys.columns c ON c.object_id = i.object_id AND ic.column_id = c.column_id INNER JOIN sys.tables t ON i.object_id = t.object_id" +
								" WHERE t.name=? AND i.name=? ORDER BY ic.key_ordinal";
						List<String> indexColumns = query(sql, new Object[]{tableName, indexName}, new ResultSetExtractor<List<String>>() {

							@Override
							public List<String> extractData(ResultSet rs) throws SQLException, DataAccessException {
								List<String> indexColumns = new ArrayList<String>();
								while(rs.next()){
									indexColumns.add(rs.getString("column_name"));
								}
								return indexColumns;
							}
						});
						tableIndex.addIndexFields(indexColumns);
						
						if(tableIndex.isPrimarykey()){
							// The primary key is renamed "RecIdx" only after its columns were
							// read, since that query needs the real database name.
							tableIndex.setIndexName("RecIdx");
						}
						
						tableIndexs.add(tableIndex);
					}
					return tableIndexs;
				}
			});
			table.addAllTableIndex(tableIndexs);
		}
		return table;
	}


	@Override
	public TableField readerColumn(final String tableName, final String columnName) {
		log.debug(String.format("Reader Column:%s %s", tableName, columnName));
		
		// ignore reader
		if(getDatabaseConfig().ignoreReader(tableName)){
			// A table ignored by configuration yields null, as does a column the query below does
			// not find.
			return null;
		}
		
		// Same column query as in readerTable, narrowed to one column by name.
		String sql = "SELECT c.name name, _type.name type, c.max_length max_length, c.precision percision, c.scale scale, c.is_nullable nulllable, _default.definition default_value, c.is_identity autoIncrement FROM sys.columns c INNER JOIN sys.tables t ON c.object_id = t.object_id" +
				" INNER JOIN sys.types _type ON c.user_type_id = _type.user_type_id" +
				" LEFT JOIN sys.default_constraints _default ON c.default_object_id = _default.object_id WHERE t.name=? and c.name=?";
		
		return query(sql, new Object[]{tableName, columnName}, new ResultSetExtractor<TableField>() {

			@Override
			public TableField extractData(ResultSet rs) throws SQLException, DataAccessException {
				TableField tableField = null;
				if(rs.next()){
					tableField = new TableField();
					tableField.setTableName(tableName);
					tableField.setFieldName(rs.getString("name"));
					
					// read data type and size length
					String type = rs.getString("type");
					// The nvarchar(max), byte-length and default-stripping rules of readerTable
					// apply here in the same way.
					if("nvarchar".equals(type) && rs.getInt("max_length") == -1){
						tableField.setDataType(getGOTDataType("nvarchar(max)"));
					}else{
						tableField.setDataType(getGOTDataType(rs.getString("type")));
					}
					if(tableField.getDataType() == GOTDataType.String){
						tableField.setMax_length(rs.getInt("max_length")/2);
					}else{
						tableField.setMax_length(rs.getInt("max_length"));
					}
					tableField.setPrecision(rs.getInt("percision"));
					tableField.setScale(rs.getInt("scale"));
					
					tableField.setAllowNull(rs.getInt("nulllable")==1);
					
					String defaultValue = rs.getString("default_value");
					if(defaultValue != null){
						String value = defaultValue.substring(2, defaultValue.length()-2);
						tableField.setDefaultValue(value);
					}
					
					tableField.setAutoIncrement(rs.getInt("autoIncrement")==1);
				}
				return tableField;
			}
		});
	}

	@Override
	public TableIndex readerIndex(final String tableName, String indexName) {
		log.debug(String.format("Reader Index:%s %s", tableName, indexName));
		
		// ignore reader
		if(getDatabaseConfig().ignoreReader(tableName)){
			return null;
		}
		
		// "RecIdx" is the model name of a primary key, so the real primary key name is looked up
		// first; if the table has none, indexName becomes null, the next query finds no row and
		// null is returned.
		if("RecIdx".equals(indexName)){
			String sql = "SELECT i.name indexName FROM sys.indexes i INNER JOIN sys.tables t ON i.object_id = t.object_id WHERE t.name=? AND i.is_primary_key=?";
			
			indexName = query(sql, new Object[]{tableName, 1}, new ResultSetExtractor<String>() {

				@Override
				public String extractData(ResultSet rs) throws SQLException, DataAccessException {
					if(rs.next()){
						return rs.getString("indexName");
					}
					return null;
				}
			});
		}
		
		String sql = "SELECT t.name tableName, i.name indexName, i.is_unique indexUnique, i.is_primary_key primary_key FROM sys.indexes i INNER JOIN sys.tables t ON i.object_id = t.object_id" +
				" WHERE t.name=? AND i.name=?";
		
		return query(sql, new Object[]{tableName, indexName}, new ResultSetExtractor<TableIndex>() {

			@Override
			public TableIndex extractData(ResultSet rs) throws SQLException, DataAccessException {
				TableIndex tableIndex = null;
				if(rs.next()){
					tableIndex = new TableIndex();
					// Table and index names are taken from the row, so the column query below uses
					// the real database index name.
					String tableName = rs.getString("tableName");
					tableIndex.setTableName(tableName);
					String indexName = rs.getString("indexName");
					tableIndex.setIndexName(indexName);
					tableIndex.setUnique(rs.getInt("indexUnique")==1);
					tableIndex.setPrimarykey(rs.getInt("primary_key")==1);
					
					String sql = "SELECT c.name column_name FROM sys.index_columns ic INNER JOIN sys.indexes i ON ic.object_id = i.object_id AND ic.index_id = i.index_id" +
							" INNER JOIN sys.columns c ON c.object_id = i.object_id AND ic.column_id = c.column_id INNER JOIN sys.tables t ON i.object_id = t.object_id" +
							" WHERE t.name=? AND i.name=? ORDER BY ic.key_ordinal";
					List<String> indexColumns = query(sql, new Object[]{tableName, indexName}, new ResultSetExtractor<List<String>>() {

						@Override
						public List<String> extractData(ResultSet rs) throws SQLException, DataAccessException {
							List<String> indexColumns = new ArrayList<String>();
							while(rs.next()){
								indexColumns.add(rs.getString("column_name"));
							}
							return indexColumns;
						}
					});
					tableIndex.addIndexFields(indexColumns);
					
					if(tableIndex.isPrimarykey()){
						// As in readerTable, the primary key is reported as "RecIdx".
						tableIndex.setIndexName("RecIdx");
					}
				}
				return tableIndex;
			}
		});
	}

	@Override
	public int maximumLength(String tableName, String columnName) {
		// LEN counts characters without trailing spaces; on an empty table or a column of only
		// nulls MAX yields NULL, which getInt reads as 0.
		String sql = String.format("SELECT MAX(LEN([%s])) FROM [%s]", columnName, formatTableName(tableName));
		int maximumLength = query(sql, new ResultSetExtractor<Integer>() {

			@Override
			public Integer extractData(ResultSet rs) throws SQLException, DataAccessException {
				if(rs.next()){
					return rs.getInt(1);
				}
				return 0;
			}
		});
		return maximumLength;
	}

	@Override
	public int maximumScale(String tableName, String columnName) {
		// Takes the fractional part as text, drops the leading "0.", reverses it and converts to
		// int so trailing zeros vanish, then measures it: 3.1400 gives "1400" reversed "0041", int
		// 41, length 2. A whole number gives int 0, which NULLIF turns into no length at all.
		String sql = String.format("SELECT MAX(LEN(NULLIF(CONVERT(int, REVERSE(SUBSTRING(CONVERt(nvarchar, [%s]-FLOOR([%s])),3, LEN([%s]-FLOOR([%s])))), 0))) FROM [%s]", columnName, columnName, columnName, columnName, formatTableName(tableName));
		// A NULL maximum (empty table or only whole numbers) reads as 0 through getInt.
		int maximumScale = query(sql, new ResultSetExtractor<Integer>() {

			@Override
			public Integer extractData(ResultSet rs) throws SQLException, DataAccessException {
				if(rs.next()){
					return rs.getInt(1);
				}
				return 0;
			}
		});
		return maximumScale;
	}

	@Override
	public GOTDataType getGOTDataType(String columnType) {
		// Inverse of getColumnDataType by type name; sizes are not part of the name and are read
		// separately. "nvarchar(max)" is passed in by the readers for max-length nvarchar columns,
		// and any other unlisted name, e.g. "varchar", throws IllegalArgumentException.
		if("nvarchar".equals(columnType)){
			return GOTDataType.String;
		}else if("nvarchar(max)".equals(columnType)){
			return GOTDataType.Clob;
		}else if("bigint".equals(columnType)){
			return GOTDataType.Long;
		}else if("decimal".equals(columnType)){
			return GOTDataType.Decimal;
		}else if("date".equals(columnType)){
			return GOTDataType.Date;
		}else if("time".equals(columnType)){
			return GOTDataType.Time;
		}else if("tinyint".equals(columnType)){
			return GOTDataType.Boolean;
		}else if("int".equals(columnType)){
			// int maps to Enum and tinyint to Boolean, matching what getColumnDataType writes for
			// them.
			return GOTDataType.Enum;
		}else if("varbinary".equals(columnType)){
			return GOTDataType.Blob;// varbinary(max)
		}else if("datetime2".equals(columnType)){
			return GOTDataType.DateTime;
		}else{
			throw new IllegalArgumentException(String.format("无效的数据类型【%s】", columnType));
		}
	}

	@Override
	public String getColumnDataType(TableField field, ArrayItem arrayItem){
		// arrayItem is read only for Component fields and must not be null for them; other types
		// pass null.
		GOTDataType dataType = field.getDataType();
		
		if(dataType == GOTDataType.String){
			return String.format("nvarchar(%s)", field.getMax_length());
		}else if(dataType == GOTDataType.Long){
			return "bigint";
		}else if(dataType == GOTDataType.Decimal){
			// Precision is fixed at 26 and only the scale comes from the field, e.g. scale 4 gives
			// decimal(26,4).
			return String.format("decimal(26,%s)", field.getScale());
		}else if(dataType == GOTDataType.Date){
			return "date";
		}else if(dataType == GOTDataType.Time){
			// time(0) keeps whole seconds without a fractional part.
			return "time(0)";
		}else if(dataType == GOTDataType.Boolean){
			return "tinyint";// 1 byte
		}else if(dataType == GOTDataType.Enum){
			return "int"; // 4 byte
		}else if(dataType == GOTDataType.Component){
			// Only String array items are supported; any other item type throws a
			// RuntimeException.
			if(arrayItem.getDataType() == GOTDataType.String){
				return String.format("nvarchar(%s)", arrayItem.getMax_length());
			}else{
				throw new RuntimeException(String.format("不支持的数据类型【%s %s】", dataType, arrayItem.getDataType()));
			}
		}else if(dataType == GOTDataType.Blob){
			return "varbinary(max)";
		}else if(dataType == GOTDataType.Clob){
			return "nvarchar(max)";
		}else if(dataType == GOTDataType.DateTime){
			return "datetime2(7)";
		}else {
			throw new RuntimeException(String.format("不支持的数据类型【%s】", dataType));
		}
	}

}
