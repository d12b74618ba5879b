package info.dravedor.got;

import info.dravedor.got.TableField.ArrayItem;

import java.util.Collection;

/**
 * Reads tables, columns and indexes into the model; the exit methods report whether one exists.
 */
public interface Reader {

	public Collection<Table> readerTables();

	public Table readerTable(String tableName);

	public TableField readerColumn(String tableName, String columnName);

	public TableIndex readerIndex(String tableName, String indexName);

	/**
	 * True when the physical table exists.
	 */
	public boolean exitTable(String tableName);

	public boolean exitColumn(TableField column);

	/**
	 * An item's column is named field_item, after the field that holds it.
	 */
	public boolean exitColumn(ArrayItem arrayItem);

	public boolean exitIndex(TableIndex index);
}
