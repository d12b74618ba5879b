/*
 * Describes one table field for both the dictionary reader and the database code: its type,
 * length, scale, nullability, default and auto-increment, plus the ordered array items of a
 * Component field. Each ArrayItem keeps a back reference to its field, which only addArrayItem
 * sets, so an item can reach its field's name and table. TableField.clone is shallow.
 * ArrayItem.clone also copies the owning field, so a caller can rename the copied field without
 * touching the original.
 */
package info.dravedor.got;

import java.util.ArrayList;
import java.util.List;

/**
 * A field of a table. A Component field has no column of its own: each of its array items is a
 * column named field_item.
 */
public class TableField implements Cloneable {
	private String tableId;
	/**
	 * Either name form works here, because getDBTableName leaves a name without dots unchanged and
	 * converts "demo.Customer" to "demo$Customer".
	 */
	private String tableName;
	private String fieldId;
	private String fieldName;
	private GOTDataType dataType;
	private int max_length;
	private int precision;
	private int scale;
	private boolean allowNull;
	private String defaultValue;
	private boolean autoIncrement;
	/**
	 * The order matters: getLastArrayItem and getFirstArrayItem work by position in this list.
	 */
	private List<ArrayItem> arrayItems = new ArrayList<>();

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

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public GOTDataType getDataType() {
		return dataType;
	}

	public void setDataType(GOTDataType dataType) {
		this.dataType = dataType;
	}

	public int getMax_length() {
		return max_length;
	}

	public void setMax_length(int max_length) {
		this.max_length = max_length;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public boolean isAllowNull() {
		return allowNull;
	}

	public void setAllowNull(boolean allowNull) {
		this.allowNull = allowNull;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isAutoIncrement() {
		return autoIncrement;
	}

	public void setAutoIncrement(boolean autoIncrement) {
		this.autoIncrement = autoIncrement;
	}

	public List<ArrayItem> getArrayItems() {
		return arrayItems;
	}

	/**
	 * Adds the item to this field, which becomes the field that holds it.
	 */
	public void addArrayItem(ArrayItem arrayItem) {
		// ArrayItem has no setter for its field, so this is the only place the back reference is
		// set. Items built elsewhere have a null field until they are added here.
		arrayItem.tableField = this;
		arrayItems.add(arrayItem);
	}

	public ArrayItem getArrayItemByName(String itemName) {
		for (ArrayItem arrayItem : arrayItems) {
			if (arrayItem.getItemName().equals(itemName)) {
				return arrayItem;
			}
		}
		return null;
	}

	public ArrayItem getArrayItemById(String itemId) {
		for (ArrayItem arrayItem : arrayItems) {
			if (arrayItem.getItemId().equals(itemId)) {
				return arrayItem;
			}
		}
		return null;
	}

	public ArrayItem getLastArrayItem() {
		// Null for a field with no items, as every non-Component field is. The type test relies on
		// this to pass either a Component's item or null.
		return arrayItems.isEmpty() ? null : arrayItems.get(arrayItems.size() - 1);
	}

	/**
	 * The item just before the given one, null for the first.
	 */
	public ArrayItem getFirstArrayItem(ArrayItem arrayItem) {
		// indexOf compares with equals, which ArrayItem does not override, so the match is by
		// identity. An item not in the list gives -1 and, like the first item at index 0, yields
		// null. For example, with items City and Zip, passing Zip returns City.
		int index = arrayItems.indexOf(arrayItem);
		return index > 0 ? arrayItems.get(index - 1) : null;
	}

	@Override
	public TableField clone() {
		try {
			// Object.clone copies fields shallowly, so the copy shares the arrayItems list, and
			// the items in it, with this field.
			return (TableField) super.clone();
		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so this cannot happen in practice; wrapping it
			// spares callers a checked exception.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * An array item of a Component field.
	 */
	public static class ArrayItem implements Cloneable {
		/**
		 * Set only by TableField.addArrayItem. clone dereferences it, so an item must be added to
		 * a field before it is cloned.
		 */
		private TableField tableField;
		private String itemId;
		private String itemName;
		private GOTDataType dataType;
		private int max_length;
		private int scale;
		private String defaultValue;

		public TableField getTableField() {
			return tableField;
		}

		public String getItemId() {
			return itemId;
		}

		public void setItemId(String itemId) {
			this.itemId = itemId;
		}

		public String getItemName() {
			return itemName;
		}

		public void setItemName(String itemName) {
			this.itemName = itemName;
		}

		public GOTDataType getDataType() {
			return dataType;
		}

		public void setDataType(GOTDataType dataType) {
			this.dataType = dataType;
		}

		public int getMax_length() {
			return max_length;
		}

		public void setMax_length(int max_length) {
			this.max_length = max_length;
		}

		public int getScale() {
			return scale;
		}

		public void setScale(int scale) {
			this.scale = scale;
		}

		public String getDefaultValue() {
			return defaultValue;
		}

		public void setDefaultValue(String defaultValue) {
			this.defaultValue = defaultValue;
		}

		/**
		 * Copies the field that holds the item too, so that the copy's field can be renamed alone.
		 */
		@Override
		public ArrayItem clone() {
			try {
				ArrayItem arrayItem = (ArrayItem) super.clone();
				// The field copy still shares its item list with the original field, so only
				// scalar changes such as a new name stay separate.
				arrayItem.tableField = tableField.clone();
				return arrayItem;
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
