/*
 * Gives the program its database access. Every call opens its own connection and closes it when
 * done, and get, query, getValue and update all bind their values through prepare. getValue is
 * built on query, and get turns a SelectQuery's joined result into a DataObject with rows grouped
 * by table.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The database: H2 at the JDBC URL of the system property sdp.db.url. schema.sql runs the first
 * time each URL is opened. All values go in as parameters.
 */
public final class DataAccessUtil {
	private static final DataAccessUtil INSTANCE = new DataAccessUtil();
	/**
	 * Holds the URLs whose schema script has already run in this JVM. The set is shared by all
	 * callers, and the synchronized getConnection guards it.
	 */
	private static final Set<String> OPENED = new HashSet<>();

	public static DataAccessUtil getInstance() {
		return INSTANCE;
	}

	public synchronized Connection getConnection() throws Exception {
		// The property is read on every call, so changing it switches the next connection to
		// another database.
		String url = System.getProperty("sdp.db.url", "jdbc:h2:./data/sdp;AUTO_SERVER=TRUE");
		Connection con = new org.h2.Driver().connect(url, null);
		// Set.add is true only on the first sight of a URL, so schema.sql runs once for each URL
		// and never on later connections.
		if (OPENED.add(url)) {
			con.createStatement().execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
		}
		return con;
	}

	/** Runs the query and returns, for each table, the distinct rows it returned. */
	public DataObject get(SelectQuery query) throws Exception {
		List<Object> params = new ArrayList<>();
		String sql = query.toSQL(params);
		DataObject dataObject = new DataObject();
		// toSQL has already filled params in placeholder order, and prepare binds them in that
		// same order.
		try (Connection con = getConnection(); ResultSet rs = prepare(con, sql, params.toArray()).executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Map<String, Row> rows = new HashMap<>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					Object value = rs.getObject(i);
					if (value != null) {
						// Rows are grouped by each column's table name, and null values are
						// skipped. A left-joined table with no match therefore adds no row at all,
						// rather than a row of nulls.
						rows.computeIfAbsent(md.getTableName(i), Row::new).set(md.getColumnLabel(i), value);
					}
				}
				rows.values().forEach(dataObject::addRow);
			}
		}
		return dataObject;
	}

	/** The rows of a select, each a map from column name (as H2 gives it, upper case) to value. */
	public List<Map<String, Object>> query(String sql, Object... params) throws Exception {
		List<Map<String, Object>> rows = new ArrayList<>();
		try (Connection con = getConnection(); ResultSet rs = prepare(con, sql, params).executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					// Labels come back as H2 reports them, in upper case. The LinkedHashMap keeps
					// the select order, which getValue needs to find the first column.
					row.put(md.getColumnLabel(i), rs.getObject(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/** The first column of the first row, or null when there is no row. */
	public Object getValue(String sql, Object... params) throws Exception {
		List<Map<String, Object>> rows = query(sql, params);
		// The first entry of the ordered map is the first selected column, and only the first row
		// is looked at.
		return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
	}

	public int update(String sql, Object... params) throws Exception {
		try (Connection con = getConnection()) {
			// The result is the number of rows changed; callers such as updatePOStatus test it to
			// see whether anything changed.
			return prepare(con, sql, params).executeUpdate();
		}
	}

	private PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			// JDBC parameter indexes start at 1, hence i + 1.
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}
}
