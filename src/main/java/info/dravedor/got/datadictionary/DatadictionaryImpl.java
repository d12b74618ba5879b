/*
 * Builds Table models from a dom4j XML tree and keeps only its root element. The file constructor
 * parses with SAXReader and then delegates to the Document constructor. Lookups by name scan the
 * root's direct Table or Enum children for a matching name attribute. readerTable(Element) turns
 * one Table element into a Table with its fields, array items and indexes, stamping each field and
 * index with the table's id and name. Settings come from Property children through
 * GOTPropertyUtils, so a missing Property becomes null, zero or false.
 */
package info.dravedor.got.datadictionary;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableField.ArrayItem;
import info.dravedor.got.TableIndex;
import info.dravedor.got.utils.GOTPropertyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * A data dictionary read from XML: Table elements (id, name) with TableFields/TableField, their
 * ArrayItems/ArrayItem and TableIndexs/TableIndex with IndexFields/IndexField, and Enum elements
 * with EnumItem; settings are Property children (see README).
 */
public class DatadictionaryImpl implements Datadictionary {
	/**
	 * Only direct children of this root are searched, so Table or Enum elements nested deeper are
	 * not found.
	 */
	private Element rootElement;

	public DatadictionaryImpl(Document document) {
		this.rootElement = document.getRootElement();
	}

	public DatadictionaryImpl(File file) throws DocumentException {
		this(new SAXReader().read(file));
	}

	@Override
	public Collection<Table> readerTables() {
		List<Table> tables = new ArrayList<>();
		// Every Table element is converted in full, in document order. A single invalid DataType
		// in any table therefore makes the whole call throw.
		for (Object tableElement : rootElement.elements("Table")) {
			tables.add(readerTable((Element) tableElement));
		}
		return tables;
	}

	@Override
	public Table readerTable(String tableName) {
		Element tableElement = getTableElement(tableName);
		return tableElement == null ? null : readerTable(tableElement);
	}

	@Override
	public Element getTableElement(String tableName) {
		return getElement("Table", tableName);
	}

	@Override
	public Element getEnumElement(String enumName) {
		return getElement("Enum", enumName);
	}

	private Element getElement(String elementName, String name) {
		for (Object element : rootElement.elements(elementName)) {
			// The argument is the receiver of equals, so elements without a name attribute are
			// skipped, while a null name argument throws. If names repeat, the first element wins.
			if (name.equals(((Element) element).attributeValue("name"))) {
				return (Element) element;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private Table readerTable(Element tableElement) {
		Table table = new Table();
		table.setTableId(tableElement.attributeValue("id"));
		table.setTableName(tableElement.attributeValue("name"));

		List<TableField> tableFields = new ArrayList<>();
		// The XPath is relative to this table element, so the fields come out in document order,
		// and that becomes the order of the field list.
		for (Element fieldElement : (List<Element>) tableElement.selectNodes("./TableFields/TableField")) {
			TableField tableField = new TableField();
			tableField.setTableId(table.getTableId());
			tableField.setTableName(table.getTableName());
			tableField.setFieldId(fieldElement.attributeValue("id"));
			tableField.setFieldName(fieldElement.attributeValue("name"));
			// Enum.valueOf needs the exact constant name, such as "Long". A missing DataType
			// Property passes null and throws NullPointerException; an unknown name throws
			// IllegalArgumentException.
			tableField.setDataType(GOTDataType.valueOf(GOTPropertyUtils.getPropertyValue(fieldElement, "DataType")));
			tableField.setMax_length(getIntProperty(fieldElement, "Length"));
			tableField.setScale(getIntProperty(fieldElement, "Scale"));
			// parseBoolean returns true only for "true", ignoring case, so a missing or misspelled
			// AllowNull Property means the field is not nullable.
			tableField.setAllowNull(Boolean.parseBoolean(GOTPropertyUtils.getPropertyValue(fieldElement, "AllowNull")));
			tableField.setDefaultValue(GOTPropertyUtils.getPropertyValue(fieldElement, "DefaultValue"));
			tableField.setAutoIncrement(Boolean.parseBoolean(GOTPropertyUtils.getPropertyValue(fieldElement, "AutoIncrement")));

			for (Element itemElement : (List<Element>) fieldElement.selectNodes("./ArrayItems/ArrayItem")) {
				ArrayItem arrayItem = new ArrayItem();
				arrayItem.setItemId(itemElement.attributeValue("id"));
				arrayItem.setItemName(itemElement.attributeValue("name"));
				arrayItem.setDataType(GOTDataType.valueOf(GOTPropertyUtils.getPropertyValue(itemElement, "DataType")));
				arrayItem.setMax_length(getIntProperty(itemElement, "Length"));
				arrayItem.setScale(getIntProperty(itemElement, "Scale"));
				arrayItem.setDefaultValue(GOTPropertyUtils.getPropertyValue(itemElement, "DefaultValue"));
				// Adding through addArrayItem points each item's back reference at this field,
				// which ArrayItem.clone later needs.
				tableField.addArrayItem(arrayItem);
			}
			tableFields.add(tableField);
		}
		table.addAllTableField(tableFields);

		List<TableIndex> tableIndexs = new ArrayList<>();
		for (Element indexElement : (List<Element>) tableElement.selectNodes("./TableIndexs/TableIndex")) {
			TableIndex tableIndex = new TableIndex();
			tableIndex.setTableId(table.getTableId());
			tableIndex.setTableName(table.getTableName());
			tableIndex.setIndexId(indexElement.attributeValue("id"));
			tableIndex.setIndexName(indexElement.attributeValue("name"));
			tableIndex.setPrimarykey(Boolean.parseBoolean(GOTPropertyUtils.getPropertyValue(indexElement, "PrimaryKey")));
			// A primary key is always unique.
			tableIndex.setUnique(tableIndex.isPrimarykey() || Boolean.parseBoolean(GOTPropertyUtils.getPropertyValue(indexElement, "Unique")));
			for (Element columnElement : (List<Element>) indexElement.selectNodes("./IndexFields/IndexField")) {
				// getTextTrim gives the column name. When the arrayItem attribute is absent, the
				// HashMap stores a null value, which getArrayItem reports the same way as no
				// entry.
				tableIndex.addIndexField(columnElement.getTextTrim(), columnElement.attributeValue("arrayItem"));
			}
			tableIndexs.add(tableIndex);
		}
		table.addAllTableIndex(tableIndexs);
		return table;
	}

	private static int getIntProperty(Element element, String name) {
		String value = GOTPropertyUtils.getPropertyValue(element, name);
		// An absent Length or Scale becomes 0, and a non-numeric value throws
		// NumberFormatException; for example, Length "40" gives 40.
		return value == null ? 0 : Integer.parseInt(value);
	}
}
