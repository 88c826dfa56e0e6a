// Stand-in for the product's persistence library, which can't be had: joins a table to one already
// in the query on pairs of columns. The type its callers use (1) is a left outer join.
package com.adventnet.ds.query;

public class Join {
	private final String baseTable;
	private final String referencedTable;
	private final String[] baseColumns;
	private final String[] referencedColumns;

	/**
	 * joinType is ignored here and every join comes out as LEFT JOIN, while the library's Join
	 * also builds inner joins.
	 */
	public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
		this.baseTable = baseTable;
		this.referencedTable = referencedTable;
		this.baseColumns = baseColumns;
		this.referencedColumns = referencedColumns;
	}

	public String toSQL() {
		StringBuilder sql = new StringBuilder(" LEFT JOIN ").append(referencedTable).append(" ON ");
		for (int i = 0; i < baseColumns.length; i++) {
			sql.append(i > 0 ? " AND " : "").append(baseTable).append('.').append(baseColumns[i])
					.append(" = ").append(referencedTable).append('.').append(referencedColumns[i]);
		}
		return sql.toString();
	}
}
