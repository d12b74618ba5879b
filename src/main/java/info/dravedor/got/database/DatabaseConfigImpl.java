/*
 * Holds regular expressions added by DatabaseFactory, and reports a table name as ignored when the
 * name is not blank and fully matches any of them.
 */
package info.dravedor.got.database;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DatabaseConfigImpl implements DatabaseConfig {
	private List<String> ignoreReaderRegexs = new ArrayList<>();

	@Override
	public boolean ignoreReader(String tableName) {
		for (String ignoreReaderRegex : ignoreReaderRegexs) {
			// String.matches must match the whole name; e.g. "Tmp.*" matches "TmpOrder" but not
			// "OrderTmp". A null or blank name is never ignored.
			if (StringUtils.isNotBlank(tableName) && tableName.matches(ignoreReaderRegex)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Package-private, so rules can only be added within this package, as DatabaseFactory does.
	 */
	void addIgnoreReaderRegex(String regex) {
		ignoreReaderRegexs.add(regex);
	}

}
