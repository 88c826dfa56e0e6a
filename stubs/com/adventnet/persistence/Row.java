// Stand-in for the product's persistence library, which can't be had: one table's row, its columns
// named in any case.
package com.adventnet.persistence;

import java.util.Map;
import java.util.TreeMap;

public class Row {
	private final String tableName;
	private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public Row(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public Object get(String columnName) {
		return values.get(columnName);
	}

	public void set(String columnName, Object value) {
		values.put(columnName, value);
	}

	public boolean equals(Object other) {
		return other instanceof Row && values.equals(((Row) other).values);
	}

	public int hashCode() {
		return values.hashCode();
	}
}
