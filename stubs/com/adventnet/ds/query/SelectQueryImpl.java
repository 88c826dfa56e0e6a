// Stand-in for the product's persistence library, which can't be had: builds the SQL of a SelectQuery.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
	private final Table table;
	private final List<Join> joins = new ArrayList<>();
	private final List<Column> columns = new ArrayList<>();
	private Criteria criteria;

	public SelectQueryImpl(Table table) {
		this.table = table;
	}

	public void addJoin(Join join) {
		joins.add(join);
	}

	public void addSelectColumn(Column column) {
		columns.add(column);
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public String toSQL(List<Object> params) {
		StringBuilder sql = new StringBuilder("SELECT ");
		for (int i = 0; i < columns.size(); i++) {
			sql.append(i > 0 ? ", " : "").append(columns.get(i));
		}
		sql.append(" FROM ").append(table.getTableName());
		for (Join join : joins) {
			sql.append(join.toSQL());
		}
		if (criteria != null) {
			sql.append(" WHERE ").append(criteria.toSQL(params));
		}
		return sql.toString();
	}
}
