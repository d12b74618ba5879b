package info.dravedor.got;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An index of a table: its columns in order, and for each column of an array item (field_item) the
 * item's name.
 */
public class TableIndex implements Cloneable {
	private String tableId;
	private String tableName;
	private String indexId;
	private String indexName;
	private boolean primarykey;
	private boolean unique;
	/**
	 * The key order of the index; the list may repeat a column.
	 */
	private List<String> indexFields = new ArrayList<>();
	/**
	 * Keyed by column name, so a column listed twice keeps only the last item name.
	 */
	private Map<String, String> arrayItems = new HashMap<>();

	public String getTableId() {
		return tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getDBTableName() {
		return Table.formatTableName(tableName);
	}

	public String getIndexId() {
		return indexId;
	}

	public void setIndexId(String indexId) {
		this.indexId = indexId;
	}

	public String getIndexName() {
		return indexName;
	}

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	public boolean isPrimarykey() {
		return primarykey;
	}

	public void setPrimarykey(boolean primarykey) {
		this.primarykey = primarykey;
	}

	public boolean isUnique() {
		return unique;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	/**
	 * The live list, shared with any clone.
	 */
	public List<String> getIndexFields() {
		return indexFields;
	}

	public void addIndexField(String indexField) {
		indexFields.add(indexField);
	}

	/**
	 * Adds the column of an array item, named field_item.
	 */
	public void addIndexField(String indexField, String arrayItemName) {
		indexFields.add(indexField);
		// arrayItemName may be null (the dictionary reader passes an absent arrayItem attribute);
		// getArrayItem then returns null, as it does for a plain column.
		arrayItems.put(indexField, arrayItemName);
	}

	/**
	 * Plain columns only; no item names are recorded.
	 */
	public void addIndexFields(Collection<String> indexFields) {
		this.indexFields.addAll(indexFields);
	}

	/**
	 * The item name when the index column is an array item's column, else null.
	 */
	public String getArrayItem(String indexField) {
		return arrayItems.get(indexField);
	}

	@Override
	public TableIndex clone() {
		try {
			// Shallow: the copy shares indexFields and arrayItems with the original, so adding a
			// column to one adds it to both.
			return (TableIndex) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
