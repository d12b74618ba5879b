package info.dravedor.got.datadictionary;

import info.dravedor.got.Table;

import java.util.Collection;

import org.dom4j.Element;

/**
 * A data dictionary: its tables as the model, and its Table and Enum elements by name.
 */
public interface Datadictionary {

	public Collection<Table> readerTables();

	/**
	 * Null when the dictionary has no table of that name.
	 */
	public Table readerTable(String tableName);

	/**
	 * Null when no Table element has that name attribute; the same holds for getEnumElement.
	 */
	public Element getTableElement(String tableName);

	public Element getEnumElement(String enumName);
}
