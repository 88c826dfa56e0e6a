// Stand-in for the product's persistence library, which can't be had: a select over joined tables.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
	void addJoin(Join join);

	void addSelectColumn(Column column);

	void setCriteria(Criteria criteria);

	/** The query as one SQL select; the criteria's values are added to params in order. */
	String toSQL(List<Object> params);
}
