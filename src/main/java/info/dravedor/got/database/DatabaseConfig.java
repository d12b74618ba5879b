package info.dravedor.got.database;

/**
 * Decides whether a table name is left out when tables are read.
 */
public interface DatabaseConfig {
	boolean ignoreReader(String tableName);

}
