/*
 * Checks DatabaseFactory against the test server. A table created with SQL must read back into the
 * model. An unknown URL and a bad password must fail with their own messages. A Database built on
 * a caller's Connection or DataSource must see the same table. A data area file under a temporary
 * dravedor.dir must either open the database or report a broken or missing file. The got_factory
 * database is dropped, created and filled once for the whole class.
 */
package info.dravedor.got.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.MariaDB;
import info.dravedor.got.Table;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class DatabaseFactoryTest {
	/**
	 * This is the same database that createDatabase builds, so the direct connections and data
	 * sources made from this URL reach the table created there.
	 */
	private static final String URL = MariaDB.SERVER_URL + "got_factory";
	private static Database database;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void createDatabase() {
		// Runs once for the class. Unlike MySQLDatabaseTest, it passes no ignore patterns.
		database = MariaDB.createDatabase("got_factory", null);
		database.execute("CREATE TABLE demo$Customer (RecId BIGINT(20) NOT NULL AUTO_INCREMENT, Name VARCHAR(40) NOT NULL DEFAULT '', PRIMARY KEY (RecId))");
	}

	@AfterClass
	public static void close() {
		database.close();
	}

	@Test
	public void readsBackATableCreatedOnTheServer() {
		Table table = database.readerTable("demo$Customer");
		// The physical name demo$Customer maps back to demo.Customer through
		// Table.getGOTTableName.
		assertEquals("demo.Customer", table.getGOTTableName());
		assertEquals(GOTDataType.Long, table.getTableFieldByName("RecId").getDataType());
		assertTrue(table.getTableFieldByName("RecId").isAutoIncrement());
		assertEquals(40, table.getTableFieldByName("Name").getMax_length());
		// The reader reports the primary index as RecIdx even though the SQL declared PRIMARY KEY
		// without a name.
		assertEquals("RecIdx", table.getPrimaryIndex().getIndexName());
		assertEquals(Arrays.asList("RecId"), table.getPrimaryIndex().getIndexFields());
	}

	/**
	 * The test is limited to 30 seconds, so a connection attempt that hangs fails the test instead
	 * of blocking the run.
	 */
	@Test(timeout = 30000)
	public void refusesAnUnknownUrlOrAFailingConnection() {
		try {
			// The factory does not recognise this URL prefix, and its message echoes the whole
			// URL.
			DatabaseFactory.createDatabase("jdbc:postgresql://localhost/got", "got", "got", null);
			fail();
		} catch (RuntimeException e) {
			assertEquals("无法识别的数据库类型【jdbc:postgresql://localhost/got】", e.getMessage());
		}
		try {
			// A recognised URL with a wrong password must fail with the connection message, not
			// the unknown-type one.
			DatabaseFactory.createDatabase(URL, MariaDB.USER, MariaDB.PASSWORD + "-wrong", null);
			fail();
		} catch (RuntimeException e) {
			assertEquals("数据库连接异常!", e.getMessage());
		}
	}

	@Test
	public void opensFromAConnectionAndLeavesItOpen() throws Exception {
		try (Connection connection = DriverManager.getConnection(URL, MariaDB.USER, MariaDB.PASSWORD)) {
			Database fromConnection = DatabaseFactory.createDatabase(connection, null);
			assertEquals("got_factory", fromConnection.getDatabaseName());
			assertTrue(fromConnection.exitTable("demo$Customer"));
			fromConnection.close();
			// The caller's connection stays open after close, so closing it remains the job of
			// whoever opened it, here the try-with-resources.
			assertFalse(connection.isClosed());
		}
		Database fromDataSource = DatabaseFactory.createDatabase(new DriverManagerDataSource(URL, MariaDB.USER, MariaDB.PASSWORD), null);
		// Built from a DataSource, the Database must read the same table with as many fields as
		// the class's main database does.
		assertEquals(database.readerTable("demo$Customer").getTableFields().size(), fromDataSource.readerTable("demo$Customer").getTableFields().size());
	}

	private void writeDataArea(String name, String properties) throws Exception {
		// The factory finds data area files below this property, so pointing it at the rule's
		// folder gives each test its own files.
		System.setProperty("dravedor.dir", folder.getRoot().getPath());
		// Files are named dataArea.<name>.xml under this path; for example, the name demo gives
		// dataArea.demo.xml.
		File file = new File(folder.getRoot(), "Project/Server/DravedorERP/WEB-INF/config/dataArea/dataArea." + name + ".xml");
		FileUtils.writeStringToFile(file, "<dataArea><hibernate-configuration><session-factory>" + properties
				+ "</session-factory></hibernate-configuration></dataArea>", StandardCharsets.UTF_8);
	}

	@Test
	public void opensTheDatabaseOfADataArea() throws Exception {
		writeDataArea("demo", String.format("<property name=\"hibernate.connection.url\">%s</property>"
				+ "<property name=\"hibernate.connection.username\">%s</property><property name=\"hibernate.connection.password\">%s</property>"
				+ "<property name=\"hibernate.connection.driver_class\">com.mysql.cj.jdbc.Driver</property>", URL, MariaDB.USER, MariaDB.PASSWORD));
		Database fromDataArea = DatabaseFactory.createDatabaseFromDataArea("demo", null);
		try {
			assertEquals("got_factory", fromDataArea.getDatabaseName());
		} finally {
			fromDataArea.close();
		}
		// This file has only the URL, with no user, password or driver class, so reading it must
		// fail with a message that begins with the area's name, bad.
		writeDataArea("bad", "<property name=\"hibernate.connection.url\">" + URL + "</property>");
		try {
			DatabaseFactory.createDatabaseFromDataArea("bad", null);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("解析账套【bad】配置文件异常【"));
		}
		try {
			// No file was written for "missing", so this must give the file-not-found message.
			DatabaseFactory.createDatabaseFromDataArea("missing", null);
			fail();
		} catch (RuntimeException e) {
			assertEquals("账套【missing】配置文件不存在。", e.getMessage());
		}
	}
}
