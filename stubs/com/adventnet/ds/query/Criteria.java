// Stand-in for the product's persistence library, which can't be had: column = value, the only
// comparison (0) its callers use, in SQL with the value as a parameter or tested on a fetched row.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.List;

public class Criteria {
	private final Column column;
	private final Object value;

	/**
	 * comparator is ignored here and every criteria is an equality, while the library's Criteria
	 * also compares in other ways.
	 */
	public Criteria(Column column, Object value, int comparator) {
		this.column = column;
		this.value = value;
	}

	public String toSQL(List<Object> params) {
		params.add(value);
		return column + " = ?";
	}

	/** As in SQL, a null value matches no row. */
	public boolean matches(Row row) {
		return value != null && value.equals(row.get(column.getColumnName()));
	}
}
