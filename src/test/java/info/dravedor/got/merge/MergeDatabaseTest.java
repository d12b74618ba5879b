/*
 * Integration tests for MergeDatabaseImpl against a MariaDB database named got_merge, with
 * dictionaries read from the /merge/source.xml and /merge/target.xml resources. Before each test
 * the source tables are created by modifying from an empty dictionary over all six table ids, and
 * no exception may be reported. Each test runs jobs through run, which checks that onStart and
 * onComplete each fire exactly once, and then compares the collected messages. Two helpers build
 * variants of target.xml: one retypes a field, the other points indexes at a renamed item.
 */
package info.dravedor.got.merge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import info.dravedor.got.MariaDB;
import info.dravedor.got.database.Database;
import info.dravedor.got.database.MySQLDatabaseTest;
import info.dravedor.got.datadictionary.Datadictionary;
import info.dravedor.got.datadictionary.DatadictionaryImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.ResultSetExtractor;

public class MergeDatabaseTest {
	/**
	 * Every table id in the dictionaries; the setup creates all of them.
	 */
	private static final List<String> ALL = Arrays.asList("T1", "T2", "T3", "T4", "T5", "T6");
	private final MergeDatabase merge = new MergeDatabaseImpl();
	private Database database;
	private Datadictionary source;
	private Datadictionary target;

	/**
	 * Collects what MergeDatabase reports; the reports come from two threads in validateGotDatabase.
	 */
	static class Reports implements ProgressMonitor {
		final List<String> worked = Collections.synchronizedList(new ArrayList<>());
		/**
		 * Unlike worked, this is a plain list and the counters are plain ints.
		 */
		final List<Throwable> exceptions = new ArrayList<>();
		int started;
		int completed;

		@Override
		public void onStart() {
			started++;
		}

		@Override
		public void onWorked(String tableId, String tableName, String message) {
			worked.add(message);
		}

		@Override
		public void onException(Throwable e) {
			exceptions.add(e);
		}

		@Override
		public void onComplete() {
			completed++;
		}
	}

	/**
	 * Loads the named XML from the classpath folder /merge/.
	 */
	static Document document(String name) throws Exception {
		return new SAXReader().read(MergeDatabaseTest.class.getResource("/merge/" + name));
	}

	/**
	 * The target dictionary with the Amount field of demo.Customer turned into a String.
	 */
	static Datadictionary retypedTarget() throws Exception {
		Document document = document("target.xml");
		// The XPath finds the DataType property of field F6 in table T1. Setting it to String
		// gives the change that compare reports and modify refuses with one exception.
		Element dataType = (Element) document.selectSingleNode("//Table[@id='T1']/TableFields/TableField[@id='F6']/Property[@name='DataType']");
		dataType.setText("String");
		return new DatadictionaryImpl(document);
	}

	/**
	 * The target dictionary with the renamed item Address_Town in CodeIdx and ZipIdx, and CityIdx
	 * kept as a unique index on it.
	 */
	static Datadictionary townIndexedTarget() throws Exception {
		String town = "<IndexField arrayItem=\"Town\">Address_Town</IndexField>";
		// Edits the serialized XML as text. The Zip index field becomes Town, Town is appended
		// after the Ref index field, and a unique CityIdx (X4) on Town is inserted before X5. A
		// replace whose text is not found leaves the XML unchanged.
		String xml = document("target.xml").asXML()
				.replace("<IndexField arrayItem=\"Zip\">Address_Zip</IndexField>", town)
				.replace("<IndexField>Ref</IndexField>", "<IndexField>Ref</IndexField>" + town)
				.replace("<TableIndex id=\"X5\"", "<TableIndex id=\"X4\" name=\"CityIdx\"><Property name=\"Unique\">true</Property><IndexFields>"
						+ town + "</IndexFields></TableIndex><TableIndex id=\"X5\"");
		return new DatadictionaryImpl(DocumentHelper.parseText(xml));
	}

	/**
	 * Dispatches on the job name; any name other than validate, compare or data, such as modify,
	 * goes to modifyDatabase. validate uses neither second nor tableIds, and compare uses neither
	 * the database nor tableIds.
	 */
	private Reports run(String job, Datadictionary first, Datadictionary second, List<String> tableIds) {
		Reports reports = new Reports();
		if ("validate".equals(job)) {
			merge.validateGotDatabase(first, database, reports);
		} else if ("compare".equals(job)) {
			merge.compareGotDatabase(first, second, reports);
		} else if ("data".equals(job)) {
			merge.validateDatabaseData(first, second, database, reports);
		} else {
			merge.modifyDatabase(tableIds, first, second, database, reports);
		}
		// Every job must start and complete exactly once, even when it reports exceptions.
		assertEquals(1, reports.started);
		assertEquals(1, reports.completed);
		return reports;
	}

	@Before
	public void createSourceTables() throws Exception {
		database = MariaDB.createDatabase("got_merge", null);
		source = new DatadictionaryImpl(document("source.xml"));
		target = new DatadictionaryImpl(document("target.xml"));
		Datadictionary empty = new DatadictionaryImpl(DocumentHelper.createDocument(DocumentHelper.createElement("Datadictionary")));
		Reports reports = run("modify", empty, source, ALL);
		assertEquals(Collections.emptyList(), reports.exceptions);
	}

	@After
	public void close() {
		database.close();
	}

	@Test
	public void validatesBothWays() {
		// Freshly created tables match the source, so validation reports nothing.
		assertEquals(Collections.emptyList(), run("validate", source, null, null).worked);
		// Each change here is meant to produce one message in the list below. Sorting both lists
		// makes the comparison independent of the order the two validating threads report in.
		database.execute("ALTER TABLE demo$Customer DROP COLUMN Note, MODIFY Name VARCHAR(50) NOT NULL, MODIFY Amount DECIMAL(26,2) NOT NULL,"
				+ " MODIFY Born DATE NOT NULL, MODIFY Code BIGINT NOT NULL, MODIFY Address_Zip VARCHAR(9) NOT NULL, DROP COLUMN Address_Street,"
				+ " DROP INDEX RefIdx, DROP INDEX NameIdx, ADD UNIQUE INDEX NameIdx (Name), DROP INDEX CodeIdx, ADD UNIQUE INDEX CodeIdx (Ref),"
				+ " ADD COLUMN Extra INT, ADD COLUMN Address_Extra INT, ADD INDEX ExtraIdx (Extra)");
		database.execute("DROP TABLE demo$Obsolete");
		database.execute("CREATE TABLE demo$Stray (RecId BIGINT)");
		// Dropping the primary key gives two messages: a primary key mismatch and a missing
		// RecIdx.
		database.execute("ALTER TABLE demo$Other MODIFY RecId BIGINT NOT NULL, DROP PRIMARY KEY");
		List<String> worked = run("validate", source, null, null).worked;
		Collections.sort(worked);
		List<String> expected = Arrays.asList("数据库【demo.Customer】表不存在【Note】字段", "【demo.Customer】表【Name】字段长度不一致",
				"【demo.Customer】表【Amount】字段小数位数不一致", "【demo.Customer】表【Born】字段NotNull不一致", "【demo.Customer】表【Code】字段数据类型不一致",
				"【demo.Customer】表【Address_Zip】字段长度不一致", "数据库【demo.Customer】表不存在【Address_Street】字段", "数据库【demo$Customer】表不存在【RefIdx】索引",
				"【demo.Customer】表【NameIdx】索引唯一性不一致", "【demo.Customer】表【CodeIdx】索引的索引列不一致", "got【demo$Customer】表不存在【Extra】字段",
				"got【demo$Customer】表不存在【Address_Extra】字段", "got【demo$Customer】表不存在【ExtraIdx】索引", "数据库【demo.Obsolete】表不存在",
				"got【demo$Stray】表不存在", "【demo.Other】主键索引不一致", "数据库【demo$Other】表不存在【RecIdx】索引");
		Collections.sort(expected);
		assertEquals(expected, worked);
	}

	@Test
	public void comparesTwoDictionaries() throws Exception {
		// Compare works on the two dictionaries alone and must report these messages in exactly
		// this order.
		assertEquals(Arrays.asList("【demo.Customer】表【Name】字段长度改变【40-->20】", "【demo.Customer】表【Code】字段重命名【Code-->Ref】",
				"【demo.Customer】表【Ref】字段重命名【Ref-->Code】", "【demo.Customer】表【Address_City】字段重命名【City-->Town】",
				"【demo.Customer】表【Address_Zip】字段长度改变【6-->10】", "【demo.Customer】表【Address_Street】字段删除",
				"【demo.Customer】表【Amount】字段小数位数改变【4-->2】", "【demo.Customer】表【Born】字段NotNull改变【false-->true】",
				"【demo.Customer】表【Status】字段继承的Enum【demo.Status 状态】枚举项【Closed 关闭】值调整【2-->4】",
				"【demo.Customer】表【Status】字段继承的Enum【demo.Status 状态】删除枚举项【Hold 暂停】", "【demo.Customer】表【Note】字段删除",
				"【demo.Customer】表【NameIdx】索引唯一性改变【false-->true】", "【demo.Customer】表【CodeIdx】索引的索引列改变【[Code]-->[Ref, Code]】",
				"【demo.Customer】表【CityIdx】索引删除", "【demo.Customer】表【RefIdx】索引重命名【RefIdx-->RefIndex】", "【demo.Order】表重命名为【demo.Invoice】",
				"【demo.Invoice】表重命名为【demo.Order】", "删除【demo.Obsolete】表", "【demo.Other】表【Label】字段长度改变【10-->20】",
				"【demo.Customer】表新增【Address_Country】字段", "【demo.Customer】表新增【Phone】字段", "【demo.Customer】表新增【ZipIdx】索引", "【demo.Product】表新增"),
				run("compare", source, target, null).worked);
		// Only checks that the type change is among the messages, since the rest of the list is as
		// above.
		assertTrue(run("compare", source, retypedTarget(), null).worked.contains("【demo.Customer】表【Amount】字段数据类型改变【Decimal-->String】"));
	}

	@Test
	public void checksThatStoredDataFitsTheChange() throws Exception {
		// These rows fit the target: names within 20 characters, amounts with at most 2 decimals,
		// and distinct names and zips, so no message is expected.
		database.execute("INSERT INTO demo$Customer (Name, Code, Ref, Address_Zip, Amount) VALUES ('Anna', 'A', '1', '100', 1.25), ('Bo', 'B', '2', '200', 2.5)");
		assertEquals(Collections.emptyList(), run("data", source, target, null).worked);
		// Each new row breaks one rule. The 25-character name exceeds 20, 3.125 has three
		// decimals, a second Anna breaks the now-unique NameIdx, and a second zip 100 breaks the
		// new unique ZipIdx.
		database.execute("INSERT INTO demo$Customer (Name, Code, Ref, Address_Zip, Amount) VALUES ('A name longer than twenty', 'C', '3', '100', 3.125), ('Anna', 'D', '4', '300', 0)");
		assertEquals(Arrays.asList("【demo.Customer】表【Name】字段长度改小【40-->20】，存在数据溢出", "【demo.Customer】表【Amount】字段小数位数改小【4-->2】，存在数据溢出",
				"【demo.Customer】表【NameIdx】索引修改为唯一索引，数据不满足唯一性", "【demo.Customer】表新增【ZipIdx】唯一索引，数据不满足唯一性"),
				run("data", source, target, null).worked);
		// Checking indexes that name the renamed Town item must not raise any exception.
		Reports renamed = run("data", source, townIndexedTarget(), null);
		assertEquals(Collections.emptyList(), renamed.exceptions);
		// Only the fourth and fifth messages are checked here, covering CityIdx on Town and
		// ZipIdx.
		assertEquals(Arrays.asList("【demo.Customer】表【CityIdx】索引修改为唯一索引，数据不满足唯一性", "【demo.Customer】表新增【ZipIdx】唯一索引，数据不满足唯一性"),
				renamed.worked.subList(3, 5));
	}

	@Test
	public void appliesTheChangeToTheListedTables() {
		// Code A, Ref 1 and City Rome let the renames and column swap be traced in the stored data
		// below.
		database.execute("INSERT INTO demo$Customer (Name, Code, Ref, Address_City, Born) VALUES ('Anna', 'A', '1', 'Rome', '2000-01-01')");
		// T5 is left out of this run and applied on its own at the end.
		Reports reports = run("modify", source, target, Arrays.asList("T1", "T2", "T3", "T4", "T6"));
		assertEquals(Collections.emptyList(), reports.exceptions);
		assertEquals(Arrays.asList("删除【demo.Customer】表【CityIdx】索引", "【demo.Customer】表删除【Address.Street】字段", "【demo.Customer】表删除【Note】字段",
				"删除数据库【demo.Obsolete】表", "【demo.Customer】表【Code】字段重命名【Code-->Ref】", "【demo.Customer】表【Ref】字段重命名【Ref-->Code】",
				"【demo.Customer】表【Address】字段重命名【Address_City-->Address_Town】", "【demo.Order】重命名【demo.Order-->demo.Invoice】",
				"【demo.Invoice】重命名【demo.Invoice-->demo.Order】", "【demo.Customer】表新增【Address_Country】字段", "【demo.Customer】表新增【Phone】字段",
				"【demo.Product】表新增", "【demo.Customer】表【Name】字段长度调整【40-->20】", "【demo.Customer】表【Address_Zip】字段长度调整【6-->10】",
				"【demo.Customer】表【Amount】字段小数位数调整【4-->2】", "【demo.Customer】表【Born】字段NotNull调整【false-->true】", "【demo.Customer】表【NameIdx】索引调整",
				"【demo.Customer】表【CodeIdx】索引调整", "【demo.Customer】表【RefIndex】索引调整", "【demo.Customer】表新增【ZipIdx】索引"), reports.worked);
		// Expected column order of demo$Customer after the change.
		assertEquals(Arrays.asList("RecId", "Name", "Ref", "Code", "Address_Town", "Address_Zip", "Address_Country", "Amount", "Phone", "Born", "Status"),
				MySQLDatabaseTest.columns(database, "demo$Customer"));
		// The row was inserted with Code A and Ref 1 and now reads Code 1, Ref A, so the two names
		// were swapped and each value stayed in its column. Rome survives the rename to
		// Address_Town.
		assertEquals("1 A Rome", database.query("SELECT Code, Ref, Address_Town FROM demo$Customer",
				(ResultSetExtractor<String>) rs -> rs.next() ? rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) : null));
		// The Order and Invoice tables traded names, so each column is now found under the other
		// table name.
		assertTrue(database.exitColumn("demo$Order", "Total") && database.exitColumn("demo$Invoice", "Number"));
		// Label keeps length 10 after this run, although the compare test lists a change from 10
		// to 20.
		assertEquals(10, database.readerColumn("demo$Other", "Label").getMax_length());

		// Applying T5 completes the change, after which the database must validate against the
		// target with no messages.
		run("modify", source, target, Arrays.asList("T5"));
		assertEquals(Collections.emptyList(), run("validate", target, null, null).worked);
	}

	@Test
	public void reportsARefusedChangeAndCompletes() throws Exception {
		// The Decimal-to-String change is reported as exactly one exception, and run still sees
		// one start and one completion.
		Reports reports = run("modify", source, retypedTarget(), ALL);
		assertEquals(1, reports.exceptions.size());
		assertEquals("【demo.Customer】表【Amount】字段数据类型不一致【Decimal-->String】", reports.exceptions.get(0).getMessage());
	}
}
