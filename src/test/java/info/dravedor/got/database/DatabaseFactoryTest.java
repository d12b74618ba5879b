package info.dravedor.got.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.MariaDB;
import info.dravedor.got.Table;

import java.util.Arrays;

import org.junit.Test;

public class DatabaseFactoryTest {

	@Test
	public void readsBackATableCreatedOnTheServer() {
		Database database = MariaDB.createDatabase("got_factory", null);
		try {
			database.execute("CREATE TABLE demo$Customer (RecId BIGINT(20) NOT NULL AUTO_INCREMENT, Name VARCHAR(40) NOT NULL DEFAULT '', PRIMARY KEY (RecId))");
			Table table = database.readerTable("demo$Customer");
			assertEquals("demo.Customer", table.getGOTTableName());
			assertEquals(GOTDataType.Long, table.getTableFieldByName("RecId").getDataType());
			assertTrue(table.getTableFieldByName("RecId").isAutoIncrement());
			assertEquals(40, table.getTableFieldByName("Name").getMax_length());
			assertEquals("RecIdx", table.getPrimaryIndex().getIndexName());
			assertEquals(Arrays.asList("RecId"), table.getPrimaryIndex().getIndexFields());
			assertFalse(database.exitTable("demo$Order"));
		} finally {
			database.close();
		}
	}
}
