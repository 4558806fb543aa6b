/*
 * Stand-in for the persistence library com.jawara.id.persistence, which no registry serves:
 * only what this project calls, written from its callers.
 */
package com.jawara.id.persistence.ora;

import java.util.HashMap;
import java.util.Map;

public class TypeMap {

	static Map<String, String> sqlTypes = new HashMap<String, String>();
	static {
		sqlTypes.put("java.lang.String", "VARCHAR");
		sqlTypes.put("java.math.BigDecimal", "NUMERIC");
		sqlTypes.put("java.lang.Short", "SMALLINT");
		sqlTypes.put("java.lang.Integer", "INTEGER");
		sqlTypes.put("java.lang.Long", "BIGINT");
		sqlTypes.put("java.lang.Float", "REAL");
		sqlTypes.put("java.lang.Double", "DOUBLE");
		sqlTypes.put("java.lang.Boolean", "BOOLEAN");
		sqlTypes.put("java.sql.Date", "DATE");
		sqlTypes.put("java.sql.Time", "TIME");
		sqlTypes.put("java.sql.Timestamp", "TIMESTAMP");
	}

	/**
	 * The name of the java.sql.Types constant for a column of the given Java class; OTHER for a class not listed.
	 */
	public static String getSQLType(String javaClassName) {
		String sqlType = sqlTypes.get(javaClassName);
		return sqlType != null ? sqlType : "OTHER";
	}

}
