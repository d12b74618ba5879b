/*
 * Holds one table's fields and indexes as mutable lists, and converts between the dictionary's
 * dotted table name and the physical name used in SQL. formatTableName turns the last dot into a
 * dollar sign and any earlier dots into underscores, and getGOTTableName reverses that. TableField
 * and TableIndex reuse formatTableName for their own table names. Each lookup scans its list in
 * order and returns the first match, or null.
 */
package info.dravedor.got;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A table of the model, read from a database or from a data dictionary. Its name is the dictionary
 * name (a.b.Order) or the physical one (a_b$Order).
 */
public class Table {
	private String tableId;
	private String tableName;
	private List<TableField> tableFields = new ArrayList<>();
	private List<TableIndex> tableIndexs = new ArrayList<>();

	public String getTableId() {
		return tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getDBTableName() {
		return formatTableName(tableName);
	}

	/**
	 * The dictionary name of a physical name: "a_b$Order" becomes "a.b.Order".
	 */
	public String getGOTTableName() {
		// Only the last $ splits the prefix from the table name, so "a_b$Order" gives prefix "a_b"
		// and name "Order". A name with no $ is returned unchanged, since it needs no conversion.
		int index = tableName.lastIndexOf("$");
		if (index < 0) {
			return tableName;
		}
		return tableName.substring(0, index).replace("_", ".") + "." + tableName.substring(index + 1);
	}

	public List<TableField> getTableFields() {
		return tableFields;
	}

	public List<TableIndex> getTableIndexs() {
		return tableIndexs;
	}

	public void addAllTableField(Collection<TableField> tableFields) {
		this.tableFields.addAll(tableFields);
	}

	public void addAllTableIndex(Collection<TableIndex> tableIndexs) {
		this.tableIndexs.addAll(tableIndexs);
	}

	/**
	 * If several indexes are flagged as primary key, the first one in list order is returned. Null
	 * when none is flagged, as the tests see after the primary index is dropped.
	 */
	public TableIndex getPrimaryIndex() {
		for (TableIndex tableIndex : tableIndexs) {
			if (tableIndex.isPrimarykey()) {
				return tableIndex;
			}
		}
		return null;
	}

	public TableField getTableFieldByName(String fieldName) {
		for (TableField tableField : tableFields) {
			// equals is called on each field's name, so a field whose name is null throws; on
			// duplicate names the earlier field wins.
			if (tableField.getFieldName().equals(fieldName)) {
				return tableField;
			}
		}
		return null;
	}

	public TableField getTableFieldById(String fieldId) {
		for (TableField tableField : tableFields) {
			if (tableField.getFieldId().equals(fieldId)) {
				return tableField;
			}
		}
		return null;
	}

	public TableIndex getTableIndexByName(String indexName) {
		for (TableIndex tableIndex : tableIndexs) {
			if (tableIndex.getIndexName().equals(indexName)) {
				return tableIndex;
			}
		}
		return null;
	}

	public TableIndex getTableIndexById(String indexId) {
		for (TableIndex tableIndex : tableIndexs) {
			if (tableIndex.getIndexId().equals(indexId)) {
				return tableIndex;
			}
		}
		return null;
	}

	static String formatTableName(String tableName) {
		// Splits on the last dot: "a.b.Order" gives "a_b" + "$" + "Order", that is "a_b$Order". A
		// name with no dot, such as "t" or one that is already physical, comes back as is.
		int index = tableName.lastIndexOf(".");
		if (index < 0) {
			return tableName;
		}
		return tableName.substring(0, index).replace(".", "_") + "$" + tableName.substring(index + 1);
	}
}
