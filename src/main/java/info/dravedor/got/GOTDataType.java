package info.dravedor.got;

/**
 * The data types of a data dictionary field; Component is a field made of array items, one column each.
 */
public enum GOTDataType {
	/**
	 * Each constant's name is what the dictionary's DataType property holds, read with valueOf, so
	 * renaming one breaks parsing.
	 */
	String, Long, Decimal, Date, Time, DateTime, Boolean, Enum, Clob, Blob, Component
}
