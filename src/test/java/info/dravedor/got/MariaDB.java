package info.dravedor.got;

import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;

import java.util.Collection;

/**
 * The test server: the settings got.test.url (a server URL ending in /), got.test.user and
 * got.test.password, with the local MariaDB that .ci/run starts as the default.
 */
public abstract class MariaDB {
	/**
	 * Ends in / so that createDatabase can append a database name to it.
	 */
	public static final String SERVER_URL = System.getProperty("got.test.url", "jdbc:mysql://localhost:3306/");
	public static final String USER = System.getProperty("got.test.user", "got");
	public static final String PASSWORD = System.getProperty("got.test.password", "got");

	/**
	 * Drops and creates the database, then opens it through DatabaseFactory.
	 */
	public static Database createDatabase(String databaseName, Collection<String> ignoreReaderRegexs) {
		// No database is named in the URL, so this connects to the server itself to drop and
		// create one.
		Database server = DatabaseFactory.createDatabase(SERVER_URL, USER, PASSWORD, null);
		try {
			// Dropped first so each run starts empty; the backquotes quote the name for MySQL.
			server.execute(String.format("DROP DATABASE IF EXISTS `%s`", databaseName));
			server.createDatabase(databaseName);
		} finally {
			// Closed in finally so a failed drop or create does not leave the server connection
			// open.
			server.close();
		}
		return DatabaseFactory.createDatabase(SERVER_URL + databaseName, USER, PASSWORD, ignoreReaderRegexs);
	}
}
