/*
 * Tests the SQL Server statements that the Database gets from DatabaseFactory. Each test builds it
 * over a proxied JDBC Connection whose metadata reports a sqlserver URL and whose statements
 * record every string passed to execute. The tests then call Database methods and compare the
 * recorded list with the expected SQL. The setup builds one table with an identity Long, a String
 * with a default, and a Component with one item, plus two unique indexes, and numbers its field
 * ids by position.
 */
package info.dravedor.got.database;

import static info.dravedor.got.database.MySQLDatabaseTest.field;
import static info.dravedor.got.database.MySQLDatabaseTest.index;
import static info.dravedor.got.database.MySQLDatabaseTest.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * SQL Server cannot run here: the statements are checked through a connection that records them.
 */
public class SQLServerDatabaseTest {
	/**
	 * Filled in call order by the recording Statement; JUnit 4 makes a new instance for each test,
	 * so each test starts with an empty list.
	 */
	private final List<String> statements = new ArrayList<>();
	private Database database;
	private Table table;

	/**
	 * Reads the single element of a fresh one-element array of the primitive return type, giving
	 * 0, false or '\0'; object and void returns get null. A proxy that returned null for a
	 * primitive return type would fail with a NullPointerException when the value is unboxed.
	 */
	private static Object defaultValue(Method method) {
		Class<?> type = method.getReturnType();
		return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
	}

	private static Object proxy(Class<?> type, InvocationHandler handler) {
		return Proxy.newProxyInstance(SQLServerDatabaseTest.class.getClassLoader(), new Class<?>[] { type }, handler);
	}

	@Before
	public void openRecordingConnection() {
		// Only getMetaData and createStatement return proxies; any other Connection call, such as
		// close or getAutoCommit, returns the default value of its return type.
		Connection connection = (Connection) proxy(Connection.class, (connectionProxy, method, args) -> {
			if ("getMetaData".equals(method.getName())) {
				// The URL is the only metadata value answered; every other DatabaseMetaData getter
				// yields a default.
				return proxy(DatabaseMetaData.class, (metaData, getter, none) -> "getURL".equals(getter.getName())
						? "jdbc:sqlserver://localhost;databaseName=erp" : defaultValue(getter));
			} else if ("createStatement".equals(method.getName())) {
				return proxy(Statement.class, (statement, execute, sql) -> {
					if ("execute".equals(execute.getName())) {
						// Only calls named execute are recorded, taking the first argument as the
						// SQL; other Statement methods just return defaults.
						statements.add((String) sql[0]);
					}
					return defaultValue(execute);
				});
			}
			return defaultValue(method);
		});
		database = DatabaseFactory.createDatabase(connection, null);

		table = new Table();
		table.setTableName("demo.Customer");
		table.setTableId("T1");
		TableField recId = field("RecId", GOTDataType.Long, 0, null);
		recId.setAutoIncrement(true);
		TableField address = field("Address", GOTDataType.Component, 0, null);
		// The item becomes the column Address_City, and its default constraint name DF_T1_F2_I1
		// joins the table, field and item ids.
		item(address, "City", 20).setItemId("I1");
		table.addAllTableField(Arrays.asList(recId, field("Name", GOTDataType.String, 40, ""), address));
		table.addAllTableIndex(Arrays.asList(index("RecIdx", true, "RecId"), index("NameIdx", true, "Name")));
		// Ids follow list position, so RecId is F0, Name is F1 and Address is F2, which is where
		// DF_T1_F1 and DF_T1_F2_I1 come from.
		for (int i = 0; i < table.getTableFields().size(); i++) {
			table.getTableFields().get(i).setTableId("T1");
			table.getTableFields().get(i).setFieldId("F" + i);
		}
		for (TableIndex tableIndex : table.getTableIndexs()) {
			tableIndex.setTableId("T1");
		}
	}

	@Test
	public void createsTheTableWithConstraintsNamedByIds() {
		database.createTable(table);
		// A single execute string holds both CREATE TABLE and CREATE UNIQUE INDEX. The dot in the
		// table name becomes $, RecIdx turns into the PK_T1 primary key, and the identity RecId
		// gets no default constraint.
		assertEquals(Arrays.asList("CREATE TABLE [demo$Customer] ([RecId] bigint IDENTITY NOT NULL,"
				+ "[Name] nvarchar(40) CONSTRAINT [DF_T1_F1] DEFAULT ('') NOT NULL,"
				+ "[Address_City] nvarchar(20) CONSTRAINT [DF_T1_F2_I1] DEFAULT ('') NOT NULL,"
				+ "CONSTRAINT [PK_T1] PRIMARY KEY (RecId))CREATE UNIQUE INDEX [NameIdx] ON [demo$Customer](Name)"), statements);
	}

	@Test
	public void addsRenamesAndDropsColumnsWithTheirDefaults() {
		TableField address = table.getTableFieldByName("Address");
		// With Zip added, createColumn on the whole Address field emits one ADD listing both item
		// columns.
		item(address, "Zip", 6).setItemId("I2");
		database.createColumn(address, null);
		database.renameColumn(table.getTableFieldByName("Name"), "FullName");
		// The field part of the name becomes Place and the item part Town, so Address_City is
		// renamed to Place_Town.
		database.renameColumn(address.getArrayItemByName("City"), "Place", "Town");
		// Name has a default, so its constraint is dropped before the column. RecId has none, so
		// it only gets DROP COLUMN.
		database.dropColumn(table.getTableFieldByName("Name"));
		database.dropColumn(table.getTableFieldByName("RecId"));
		assertEquals(Arrays.asList("ALTER TABLE [demo$Customer] ADD [Address_City] nvarchar(20) CONSTRAINT [DF_T1_F2_I1] DEFAULT ('') NOT NULL,"
				+ "[Address_Zip] nvarchar(6) CONSTRAINT [DF_T1_F2_I2] DEFAULT ('') NOT NULL",
				"EXECUTE sp_rename [demo$Customer.Name], [FullName],'COLUMN'",
				"EXECUTE sp_rename [demo$Customer.Address_City], [Place_Town],'COLUMN'",
				"ALTER TABLE [demo$Customer] DROP CONSTRAINT  [DF_T1_F1]",
				"ALTER TABLE [demo$Customer] DROP COLUMN [Name]", "ALTER TABLE [demo$Customer] DROP COLUMN [RecId]"), statements);
	}

	@Test
	public void mapsEveryDataTypeBothWays() {
		// Each type gets length 10 and one item. The round trip strips the parenthesised part, so
		// nvarchar(10) becomes nvarchar, except for nvarchar(max), which is looked up whole.
		// Component comes back as String.
		for (GOTDataType dataType : GOTDataType.values()) {
			TableField field = field("Field", dataType, 10, null);
			item(field, "Item", 10);
			String columnType = database.getColumnDataType(field, field.getLastArrayItem());
			GOTDataType expected = dataType == GOTDataType.Component ? GOTDataType.String : dataType;
			assertEquals(expected, database.getGOTDataType("nvarchar(max)".equals(columnType) ? columnType : columnType.replaceAll("\\(.*\\)", "")));
		}
		try {
			// A column type with no mapping throws IllegalArgumentException; the assertion also
			// fixes the exact message text.
			database.getGOTDataType("float");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("无效的数据类型【float】", e.getMessage());
		}
	}
}
