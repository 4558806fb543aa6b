/*
 * Stand-in for the persistence library com.jawara.id.persistence, which no registry serves:
 * only what this project calls, written from its callers, over JDBC's DatabaseMetaData.
 */
package com.jawara.id.persistence.ora;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MetaData {

	/**
	 * The column names of the table's primary key; empty when it has none.
	 */
	public static List<String> getPK(Connection con, String table) throws SQLException {
		List<String> keys = new ArrayList<String>();
		ResultSet rs = con.getMetaData().getPrimaryKeys(null, null, storedName(con, table));
		while (rs.next())
			keys.add(rs.getString("COLUMN_NAME"));
		rs.close();
		return keys;
	}

	/**
	 * The column names of the table's unique constraints other than the primary key; empty when it has none.
	 */
	public static List<String> getUnique(Connection con, String table) throws SQLException {
		DatabaseMetaData md = con.getMetaData();
		String name = storedName(con, table);
		ResultSet rs = md.getPrimaryKeys(null, null, name);
		String pkName = rs.next() ? rs.getString("PK_NAME") : null;
		rs.close();

		List<String> uniques = new ArrayList<String>();
		rs = md.getIndexInfo(null, null, name, true, false);
		while (rs.next()) {
			if (rs.getString("COLUMN_NAME") != null && !rs.getString("INDEX_NAME").equals(pkName))
				uniques.add(rs.getString("COLUMN_NAME"));
		}
		rs.close();
		return uniques;
	}

	/**
	 * The table name in the case in which the database stores unquoted names.
	 */
	static String storedName(Connection con, String table) throws SQLException {
		DatabaseMetaData md = con.getMetaData();
		if (md.storesLowerCaseIdentifiers())
			return table.toLowerCase();
		if (md.storesUpperCaseIdentifiers())
			return table.toUpperCase();
		return table;
	}

}
