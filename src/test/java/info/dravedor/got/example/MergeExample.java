/*
 * Runs every MergeDatabase operation against a live database and prints the results. Arguments 0
 * to 2 are the JDBC URL, user and password, and 3 and 4 are the two dictionary files. It first
 * drops every table named in either dictionary, then creates the first dictionary's tables by
 * modifying from an empty dictionary. Next it compares, validates and checks the stored data, then
 * changes the database to the second dictionary and validates again. The database is closed in
 * finally even if a step throws.
 */
package info.dravedor.got.example;

import info.dravedor.got.Table;
import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;
import info.dravedor.got.datadictionary.Datadictionary;
import info.dravedor.got.datadictionary.DatadictionaryImpl;
import info.dravedor.got.merge.MergeDatabase;
import info.dravedor.got.merge.MergeDatabaseImpl;
import info.dravedor.got.merge.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dom4j.DocumentHelper;

/**
 * A caller of the library: MergeExample url user password first.xml second.xml brings the
 * database to the first dictionary, then compares, validates and changes it to the second.
 */
public class MergeExample {

	public static void main(String[] args) throws Exception {
		Datadictionary first = new DatadictionaryImpl(new File(args[3]));
		Datadictionary second = new DatadictionaryImpl(new File(args[4]));
		// A document whose root is Datadictionary with no tables, so modifying from it to first
		// adds each table of first.
		Datadictionary empty = new DatadictionaryImpl(DocumentHelper.createDocument(DocumentHelper.createElement("Datadictionary")));
		MergeDatabase merge = new MergeDatabaseImpl();
		// Reports are printed rather than thrown, so each step runs to its end and the program
		// goes on to the next one.
		ProgressMonitor monitor = new ProgressMonitor() {
			@Override
			public void onStart() {
			}

			@Override
			public void onWorked(String tableId, String tableName, String message) {
				System.out.printf("  %s %s: %s%n", tableId, tableName, message);
			}

			@Override
			public void onException(Throwable e) {
				System.out.println("  exception: " + e);
			}

			@Override
			public void onComplete() {
				System.out.println("  done");
			}
		};

		Database database = DatabaseFactory.createDatabase(args[0], args[1], args[2], null);
		try {
			List<String> tableIds = new ArrayList<>();
			// Collects each table id once in first-seen order from both dictionaries, and drops
			// each table by its database name so that a rerun starts from no tables.
			for (Datadictionary datadictionary : Arrays.asList(first, second)) {
				for (Table table : datadictionary.readerTables()) {
					database.dropTable(table.getDBTableName());
					if (!tableIds.contains(table.getTableId())) {
						tableIds.add(table.getTableId());
					}
				}
			}
			System.out.println("create the first dictionary's tables");
			merge.modifyDatabase(tableIds, empty, first, database, monitor);
			System.out.println("compareGotDatabase(first, second)");
			merge.compareGotDatabase(first, second, monitor);
			System.out.println("validateGotDatabase(first, database)");
			merge.validateGotDatabase(first, database, monitor);
			System.out.println("validateDatabaseData(first, second, database)");
			merge.validateDatabaseData(first, second, database, monitor);
			System.out.println("modifyDatabase(" + tableIds + ", first, second, database)");
			// The same id list is passed, so every table of either dictionary is in scope for the
			// change.
			merge.modifyDatabase(tableIds, first, second, database, monitor);
			System.out.println("validateGotDatabase(second, database)");
			merge.validateGotDatabase(second, database, monitor);
		} finally {
			database.close();
		}
	}
}
