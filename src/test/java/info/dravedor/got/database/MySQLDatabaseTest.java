/*
 * Tests the MySQL Database against a got_mysql database that is dropped and recreated before each
 * test. The tests cover reading tables, columns and indexes into the model; creating tables and
 * columns in model order; changing, renaming and dropping them; reordering columns; bringing a
 * table to its model; inspecting stored data; running parameterised SQL in transactions; and
 * mapping every GOTDataType to a column type and back. Small helpers build models under the name
 * demo.Customer, and columns reads the live column order from information_schema to check results.
 */
package info.dravedor.got.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.MariaDB;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableField.ArrayItem;
import info.dravedor.got.TableIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.ResultSetExtractor;

public class MySQLDatabaseTest {
	/**
	 * The physical name of the model table demo.Customer, as formatTableName produces it.
	 */
	private static final String CUSTOMER = "demo$Customer";
	private Database database;

	@Before
	public void createDatabase() {
		// Rebuilt before every test, so no test sees another's tables. The pattern makes
		// readerTables and readerTable skip tables such as log_Event.
		database = MariaDB.createDatabase("got_mysql", Collections.singleton("log_.*"));
	}

	@After
	public void close() {
		database.close();
	}

	/**
	 * The length argument goes into both max_length and scale. That is how the Decimal Amount in
	 * customer() gets scale 2 from the value 2.
	 */
	static TableField field(String name, GOTDataType dataType, int length, String defaultValue) {
		TableField field = new TableField();
		field.setTableName("demo.Customer");
		field.setFieldName(name);
		field.setDataType(dataType);
		field.setMax_length(length);
		field.setScale(length);
		field.setDefaultValue(defaultValue);
		return field;
	}

	/**
	 * Every item is a String with an empty default. It is attached through addArrayItem, so its
	 * field is set.
	 */
	static ArrayItem item(TableField field, String name, int length) {
		ArrayItem item = new ArrayItem();
		item.setItemName(name);
		item.setDataType(GOTDataType.String);
		item.setMax_length(length);
		item.setDefaultValue("");
		field.addArrayItem(item);
		return item;
	}

	static TableIndex index(String name, boolean unique, String... columns) {
		TableIndex index = new TableIndex();
		index.setTableName("demo.Customer");
		index.setIndexName(name);
		// Only an index named RecIdx becomes the primary key, matching the name the reader gives
		// the primary index.
		index.setPrimarykey("RecIdx".equals(name));
		index.setUnique(unique);
		// No array item names are recorded, so the index columns are physical column names used
		// directly.
		index.addIndexFields(Arrays.asList(columns));
		return index;
	}

	/**
	 * demo.Customer: RecId (auto-increment key), Name VARCHAR(40) with a unique index, Address
	 * {City, Zip}, Amount DECIMAL(26,2) and Born DATE NULL.
	 */
	static Table customer() {
		Table table = new Table();
		table.setTableName("demo.Customer");
		TableField recId = field("RecId", GOTDataType.Long, 0, "0");
		recId.setAutoIncrement(true);
		// Address has no column of its own; its items produce the columns Address_City and
		// Address_Zip.
		TableField address = field("Address", GOTDataType.Component, 0, null);
		item(address, "City", 20);
		item(address, "Zip", 6);
		TableField born = field("Born", GOTDataType.Date, 0, null);
		born.setAllowNull(true);
		// The order of this list is the column order that createTable and synchronizeColumnOrder
		// must produce.
		table.addAllTableField(Arrays.asList(recId, field("Name", GOTDataType.String, 40, ""), address,
				field("Amount", GOTDataType.Decimal, 2, "0"), born));
		table.addAllTableIndex(Arrays.asList(index("RecIdx", true, "RecId"), index("NameIdx", true, "Name")));
		return table;
	}

	/**
	 * The table's columns in their order.
	 */
	public static List<String> columns(Database database, String tableName) {
		// ORDINAL_POSITION is the physical column order, which the ordering tests compare against.
		// The schema name comes from the Database under test.
		return database.query("SELECT COLUMN_NAME FROM information_schema.COLUMNS WHERE TABLE_SCHEMA=? AND TABLE_NAME=? ORDER BY ORDINAL_POSITION",
				new Object[] { database.getDatabaseName(), tableName }, (ResultSetExtractor<List<String>>) rs -> {
					List<String> columns = new ArrayList<>();
					while (rs.next()) {
						columns.add(rs.getString(1));
					}
					return columns;
				});
	}

	@Test
	public void readsTablesColumnsAndIndexes() {
		assertEquals("got_mysql", database.getDatabaseName());
		assertTrue(database.exitDatabase("got_mysql"));
		assertFalse(database.exitDatabase("got_none"));
		// Name's default 'x' differs from the model's empty default, so the reader's default can
		// be checked as non-empty. NameIdx spans two columns, and CityIdx sits on an array item's
		// column.
		database.execute("CREATE TABLE demo$Customer (RecId BIGINT(20) NOT NULL AUTO_INCREMENT, Name VARCHAR(40) NOT NULL DEFAULT 'x',"
				+ " Amount DECIMAL(26,4) NOT NULL DEFAULT '0', Born DATE NULL, Address_City VARCHAR(20) NOT NULL DEFAULT '',"
				+ " PRIMARY KEY (RecId), UNIQUE INDEX NameIdx (Name, Amount), INDEX CityIdx (Address_City))");
		database.execute("CREATE TABLE log_Event (RecId BIGINT(20) NOT NULL, PRIMARY KEY (RecId))");

		List<String> tableNames = new ArrayList<>();
		for (Table table : database.readerTables()) {
			tableNames.add(table.getTableName());
		}
		// log_Event is left out because it matches log_.*, and demo$Line has not been created yet.
		assertEquals(Arrays.asList(CUSTOMER), tableNames);
		assertNull(database.readerTable("log_Event"));
		// exitTable still finds a table that the reader ignores.
		assertTrue(database.exitTable("log_Event"));
		database.execute("CREATE TABLE demo$Line (OrderId BIGINT NOT NULL, LineNo INT NOT NULL, PRIMARY KEY (OrderId, LineNo))");
		Table line = database.readerTable("demo$Line");
		// A composite PRIMARY KEY comes back as a single index whose columns keep their declared
		// order.
		assertEquals(1, line.getTableIndexs().size());
		assertEquals(Arrays.asList("OrderId", "LineNo"), line.getPrimaryIndex().getIndexFields());

		Table table = database.readerTable(CUSTOMER);
		TableField recId = table.getTableFieldByName("RecId");
		assertTrue(recId.isAutoIncrement() && !recId.isAllowNull());
		TableField name = table.getTableFieldByName("Name");
		assertEquals(GOTDataType.String, name.getDataType());
		assertEquals(40, name.getMax_length());
		assertFalse(name.getDefaultValue().isEmpty());
		// The scale comes from the database's DECIMAL(26,4), not from the model's 2.
		assertEquals(4, table.getTableFieldByName("Amount").getScale());
		assertTrue(table.getTableFieldByName("Born").isAllowNull());
		assertEquals(GOTDataType.Date, table.getTableFieldByName("Born").getDataType());

		TableIndex nameIdx = table.getTableIndexByName("NameIdx");
		assertTrue(nameIdx.isUnique() && !nameIdx.isPrimarykey());
		assertEquals(Arrays.asList("Name", "Amount"), nameIdx.getIndexFields());
		assertFalse(table.getTableIndexByName("CityIdx").isUnique());
		assertEquals("RecIdx", table.getPrimaryIndex().getIndexName());

		assertEquals(GOTDataType.Decimal, database.readerColumn(CUSTOMER, "Amount").getDataType());
		assertNull(database.readerColumn(CUSTOMER, "Missing"));
		assertTrue(database.readerIndex(CUSTOMER, "RecIdx").isPrimarykey());
		assertEquals(Arrays.asList("Name", "Amount"), database.readerIndex(CUSTOMER, "NameIdx").getIndexFields());
		assertNull(database.readerIndex(CUSTOMER, "Missing"));

		Table model = customer();
		// The name form takes the physical table name, while the TableField form uses the field's
		// dictionary table name, demo.Customer.
		assertTrue(database.exitColumn(CUSTOMER, "Name"));
		assertFalse(database.exitColumn(CUSTOMER, "Missing"));
		assertTrue(database.exitColumn(model.getTableFieldByName("Name")));
		// Address has City but not Zip.
		TableField address = model.getTableFieldByName("Address");
		assertTrue(database.exitColumn(address.getArrayItemByName("City")));
		// Address_City exists but Address_Zip does not, so the City item is found while the
		// Component field as a whole is reported missing.
		assertFalse(database.exitColumn(address));
		assertTrue(database.exitIndex(CUSTOMER, "NameIdx"));
		// Looked up by the name RecIdx, the primary key is not found, yet the model's primary
		// index is, matching how the reader reports it under that name.
		assertFalse(database.exitIndex(CUSTOMER, "RecIdx"));
		assertTrue(database.exitIndex(model.getPrimaryIndex()));
		assertFalse(database.exitIndex(index("OtherIdx", false, "Name")));
	}

	@Test
	public void createsTheTableOfTheModel() {
		database.createTable(customer());
		// Each array item becomes a field_item column, placed where the Component sits in the
		// model.
		assertEquals(Arrays.asList("RecId", "Name", "Address_City", "Address_Zip", "Amount", "Born"), columns(database, CUSTOMER));
		Table table = database.readerTable(CUSTOMER);
		// Read back from the database, the item's column is an ordinary field with the item's
		// length, 6.
		assertEquals(6, table.getTableFieldByName("Address_Zip").getMax_length());
		assertEquals(2, table.getTableFieldByName("Amount").getScale());
		assertTrue(table.getTableFieldByName("RecId").isAutoIncrement());
		assertTrue(table.getTableIndexByName("NameIdx").isUnique());
		assertTrue(database.exitColumn(customer().getTableFieldByName("Address")));

		Table note = new Table();
		note.setTableName("demo.Note");
		// A table with a single column and no indexes or key can still be created.
		note.addAllTableField(Arrays.asList(field("Text", GOTDataType.String, 20, "")));
		database.createTable(note);
		assertEquals(Arrays.asList("Text"), columns(database, "demo$Note"));
	}

	@Test
	public void createsColumnsFirstOrAfterTheColumnBefore() {
		Table model = customer();
		TableField address = model.getTableFieldByName("Address");
		database.execute("CREATE TABLE demo$Customer (Name VARCHAR(40) NOT NULL, Address_City VARCHAR(20) NOT NULL, Address_Zip VARCHAR(6) NOT NULL)");
		// A null previous field puts Born first. A Component as the previous field puts the new
		// column after that field's last item column, so Amount follows Address_Zip.
		database.createColumn(model.getTableFieldByName("Born"), null);
		database.createColumn(model.getTableFieldByName("Amount"), address);
		TableField phone = field("Phone", GOTDataType.Component, 0, null);
		item(phone, "Home", 20);
		item(phone, "Work", 20);
		// A new Component adds all its item columns in item order, here Phone_Home and Phone_Work
		// after Name.
		database.createColumn(phone, model.getTableFieldByName("Name"));
		ArrayItem street = item(address, "Street", 30);
		// An array item goes after the given item's column, so Street lands between City and Zip.
		database.createColumn(street, address.getArrayItemByName("City"));
		ArrayItem mobile = item(phone, "Mobile", 20);
		database.createColumn(mobile, model.getTableFieldByName("Amount"));
		TableField fax = field("Fax", GOTDataType.Component, 0, null);
		// Phone's last item is now Mobile, so Fax_Main follows Phone_Mobile rather than
		// Phone_Work.
		database.createColumn(item(fax, "Main", 20), phone);
		// The cast selects the TableField overload for a null argument, which puts Fax_Top before
		// Born.
		database.createColumn(item(fax, "Top", 20), (TableField) null);
		assertEquals(Arrays.asList("Fax_Top", "Born", "Name", "Phone_Home", "Phone_Work", "Address_City", "Address_Street", "Address_Zip",
				"Amount", "Phone_Mobile", "Fax_Main"), columns(database, CUSTOMER));
	}

	@Test
	public void dropsRenamesAndChangesColumnsIndexesAndTables() {
		Table model = customer();
		database.createTable(model);
		// Dropping a table that does not exist must not throw.
		database.dropTable("demo$Missing");
		// The index keeps the column order it was given, Amount then Name, not the table's order.
		database.createIndex(index("AmountIdx", false, "Amount", "Name"));
		assertEquals(Arrays.asList("Amount", "Name"), database.readerIndex(CUSTOMER, "AmountIdx").getIndexFields());

		TableField name = model.getTableFieldByName("Name");
		name.setMax_length(60);
		database.changeColumn(name);
		assertEquals(60, database.readerColumn(CUSTOMER, "Name").getMax_length());
		TableField address = model.getTableFieldByName("Address");
		address.getArrayItemByName("City").setMax_length(25);
		database.changeColumn(address.getArrayItemByName("City"));
		assertEquals(25, database.readerColumn(CUSTOMER, "Address_City").getMax_length());
		address.getArrayItemByName("Zip").setMax_length(8);
		// Changing the whole Component applies its items' current lengths, so Zip's new length 8
		// reaches Address_Zip.
		database.changeColumn(address);
		assertEquals(8, database.readerColumn(CUSTOMER, "Address_Zip").getMax_length());

		database.renameColumn(model.getTableFieldByName("Amount"), "Total");
		// Renaming a Component renames the prefix of its item columns, so Address_City becomes
		// Place_City; the model is renamed to match.
		database.renameColumn(address, "Place");
		address.setFieldName("Place");
		// With "Place" and "Code", the Zip item's column ends up as Place_Code.
		database.renameColumn(address.getArrayItemByName("Zip"), "Place", "Code");
		assertEquals(Arrays.asList("RecId", "Name", "Place_City", "Place_Code", "Total", "Born"), columns(database, CUSTOMER));

		database.dropIndex(model.getTableIndexByName("NameIdx"));
		database.dropIndex(CUSTOMER, "AmountIdx");
		assertFalse(database.exitIndex(CUSTOMER, "NameIdx") || database.exitIndex(CUSTOMER, "AmountIdx"));
		// MySQL requires an auto-increment column to be part of a key, so RecId loses
		// AUTO_INCREMENT before the primary index can be dropped.
		database.changeColumn(model.getTableFieldByName("RecId"));
		TableField recId = model.getTableFieldByName("RecId");
		recId.setAutoIncrement(false);
		database.changeColumn(recId);
		database.dropIndex(model.getPrimaryIndex());
		assertNull(database.readerTable(CUSTOMER).getPrimaryIndex());

		database.dropColumn(model.getTableFieldByName("Born"));
		database.dropColumn(CUSTOMER, "Total");
		// Dropping one item drops only Place_City. After the model drops City and renames Zip to
		// Code, dropping the Component removes the remaining Place_Code.
		database.dropColumn(address.getArrayItemByName("City"));
		// The item list is edited in place; index 0 is City, which leaves Zip.
		address.getArrayItems().remove(0);
		address.getArrayItemByName("Zip").setItemName("Code");
		database.dropColumn(address);
		assertEquals(Arrays.asList("RecId", "Name"), columns(database, CUSTOMER));

		// Both names are physical.
		database.renameTable(CUSTOMER, "demo$Client");
		assertTrue(database.exitTable("demo$Client") && !database.exitTable(CUSTOMER));
		database.dropTable("demo$Client");
		assertFalse(database.exitTable("demo$Client"));
	}

	@Test
	public void putsTheColumnsInTheModelsOrder() {
		// Every column starts out of model order, so synchronizeColumnOrder must move them into
		// model order without losing any.
		database.execute("CREATE TABLE demo$Customer (Born DATE NULL, Amount DECIMAL(26,2) NOT NULL, Address_Zip VARCHAR(6) NOT NULL,"
				+ " Name VARCHAR(40) NOT NULL, Address_City VARCHAR(20) NOT NULL, RecId BIGINT(20) NOT NULL AUTO_INCREMENT, PRIMARY KEY (RecId))");
		database.synchronizeColumnOrder(customer());
		assertEquals(Arrays.asList("RecId", "Name", "Address_City", "Address_Zip", "Amount", "Born"), columns(database, CUSTOMER));
	}

	@Test
	public void bringsATableToItsModel() {
		Table model = customer();
		try {
			// The table must exist first; the message names it in dictionary form, demo.Customer.
			database.synchronizeTable(model);
			fail();
		} catch (RuntimeException e) {
			assertEquals("数据库demo.Customer表不存在", e.getMessage());
		}
		// The starting table lacks Address_City, Amount and NameIdx, and Name is only 10 long, so
		// synchronizeTable must add the missing columns and index and widen Name to 40.
		database.execute("CREATE TABLE demo$Customer (RecId BIGINT(20) NOT NULL AUTO_INCREMENT, Name VARCHAR(10) NOT NULL, Address_Zip VARCHAR(6) NOT NULL,"
				+ " Born DATE NULL, PRIMARY KEY (RecId))");
		database.synchronizeTable(model);
		assertEquals(Arrays.asList("RecId", "Name", "Address_City", "Address_Zip", "Amount", "Born"), columns(database, CUSTOMER));
		assertEquals(40, database.readerColumn(CUSTOMER, "Name").getMax_length());
		assertTrue(database.readerIndex(CUSTOMER, "NameIdx").isUnique());
	}

	@Test
	public void inspectsStoredData() {
		database.createTable(customer());
		// A null column list counts as unique on the empty table, while the empty array checked
		// below, after rows exist, does not.
		assertTrue(database.isUniqueColumn(CUSTOMER, null));
		// Takes the dictionary name and gives 0 on an empty table; after the insert, "Anna" makes
		// it 4.
		assertEquals(0, database.maximumLength("demo.Customer", "Name"));
		database.execute("INSERT INTO demo$Customer (Name, Address_City, Address_Zip, Amount) VALUES ('Anna', 'Rome', '1', 1.5), ('Bo', 'Rome', '1', 2.25)");
		assertEquals(4, database.maximumLength("demo.Customer", "Name"));
		// 2.25 needs two decimals, so the largest scale is 2.
		assertEquals(2, database.maximumScale("demo.Customer", "Amount"));
		assertEquals(2, database.getRowCount(CUSTOMER));
		assertTrue(database.isUniqueColumn(CUSTOMER, new String[] { "Name" }));
		// Both rows share City Rome and Zip 1, so only the column sets that include Name are
		// unique.
		assertTrue(database.isUniqueColumn(CUSTOMER, new String[] { "Address_City", "Name" }));
		assertFalse(database.isUniqueColumn(CUSTOMER, new String[] { "Address_City", "Address_Zip" }));
		assertFalse(database.isUniqueColumn(CUSTOMER, new String[0]));
	}

	@Test
	public void runsSqlWithParametersAndTransactions() {
		// A table named t needs no model; the SQL helpers work on any table.
		database.execute("CREATE TABLE t (id INT NOT NULL, name VARCHAR(10) NOT NULL)");
		database.execute("INSERT INTO t VALUES (?, ?)", new Object[] { 1, "one" });
		Map<String, Object> params = new HashMap<>();
		params.put("id", 2);
		params.put("name", "two");
		database.execute("INSERT INTO t VALUES (:id, :name)", params);
		// The callback forms return what the action returns, here the update count 1. Row 1 is
		// renamed uno, and the map's id 2 removes row 2.
		assertEquals(Integer.valueOf(1), database.execute("UPDATE t SET name=? WHERE id=?", new Object[] { "uno", 1 }, ps -> ps.executeUpdate()));
		assertEquals(Integer.valueOf(1), database.execute("DELETE FROM t WHERE id=:id", params, ps -> ps.executeUpdate()));

		database.beginTransaction();
		database.execute("INSERT INTO t VALUES (?, ?)", new Object[] { 3, "three" });
		database.commitTransaction();
		database.beginTransaction();
		database.execute("INSERT INTO t VALUES (?, ?)", new Object[] { 4, "four" });
		// Row 3 is committed and row 4 rolled back, which leaves uno and three.
		database.rollbackTransaction();

		ResultSetExtractor<String> names = rs -> {
			StringBuilder builder = new StringBuilder();
			while (rs.next()) {
				builder.append(rs.getString(1)).append(' ');
			}
			return builder.toString();
		};
		assertEquals("uno three ", database.query("SELECT name FROM t ORDER BY id", names));
		assertEquals("three ", database.query("SELECT name FROM t WHERE id>?", new Object[] { 1 }, names));
		// params still holds id 2, so only id 1 is below it.
		assertEquals("uno ", database.query("SELECT name FROM t WHERE id<:id", params, names));
	}

	@Test
	public void mapsEveryDataTypeBothWays() {
		StringBuilder sql = new StringBuilder("CREATE TABLE t (");
		for (GOTDataType dataType : GOTDataType.values()) {
			TableField field = field(dataType.name(), dataType, 10, null);
			if (dataType == GOTDataType.Component) {
				item(field, "Item", 10);
			}
			ArrayItem item = field.getLastArrayItem();
			// For a Component, the last item, a String of length 10, is passed; every other type
			// passes null. The column names are back-quoted because they are the type names
			// themselves.
			sql.append(String.format("`%s` %s NULL,", dataType, database.getColumnDataType(field, item)));
		}
		database.execute(sql.append("x INT)").toString());
		for (GOTDataType dataType : GOTDataType.values()) {
			// A Component's column reads back as String, the type of its only item.
			GOTDataType expected = dataType == GOTDataType.Component ? GOTDataType.String : dataType;
			assertEquals(expected, database.readerColumn("t", dataType.name()).getDataType());
		}
		try {
			// A column type with no GOTDataType counterpart must throw IllegalArgumentException.
			database.getGOTDataType("float");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("无效的数据类型【float】", e.getMessage());
		}
		TableField field = field("Address", GOTDataType.Component, 0, null);
		// A Component item of type Long must be refused by getColumnDataType.
		item(field, "Code", 10).setDataType(GOTDataType.Long);
		try {
			database.getColumnDataType(field, field.getLastArrayItem());
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("不支持的数据类型"));
		}
	}
}
