// Stand-in for the product's persistence library, which can't be had: a table's column; "*" is all of them.
package com.adventnet.ds.query;

public class Column {
	private final String tableName;
	private final String columnName;

	public Column(String tableName, String columnName) {
		this.tableName = tableName;
		this.columnName = columnName;
	}

	public static Column getColumn(String tableName, String columnName) {
		return new Column(tableName, columnName);
	}

	public String getColumnName() {
		return columnName;
	}

	public String toString() {
		return tableName + "." + columnName;
	}
}
