// Stand-in for the product's persistence library, which can't be had: the distinct rows a query
// returned, by table; a table with no row is absent.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataObject {
	private final Map<String, List<Row>> tables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public void addRow(Row row) {
		List<Row> rows = tables.computeIfAbsent(row.getTableName(), name -> new ArrayList<>());
		if (!rows.contains(row)) {
			rows.add(row);
		}
	}

	public boolean containsTable(String tableName) {
		return tables.containsKey(tableName);
	}

	public Row getFirstRow(String tableName) {
		return containsTable(tableName) ? tables.get(tableName).get(0) : null;
	}

	public Row getRow(String tableName, Criteria criteria) {
		Iterator<Row> rows = getRows(tableName);
		while (rows.hasNext()) {
			Row row = rows.next();
			if (criteria.matches(row)) {
				return row;
			}
		}
		return null;
	}

	public Iterator<Row> getRows(String tableName) {
		return tables.getOrDefault(tableName, new ArrayList<>()).iterator();
	}
}
