/*
 * Loads stored query definitions from QUERY_TABLE, filters them, fills in parameter values as SQL
 * literals, runs each one and collects the results as Table objects in a Bucket. saveBucket then
 * writes each Table into its destination database table. For each table it runs an optional batch
 * pre-process, reads the primary-key and unique columns, and prepares count, insert and update
 * statements. Each row is then updated or inserted depending on what the count queries find, and
 * the table is committed before its post-process runs. The static date format and debug flag are
 * shared by all instances.
 */
package com.qualarix.id.pos.bucket;

import com.qualarix.id.pos.bucket.bean.Bucket;
import com.qualarix.id.pos.bucket.bean.Col;
import com.qualarix.id.pos.bucket.bean.Row;
import com.qualarix.id.pos.bucket.bean.Table;
import com.qualarix.id.pos.bucket.process.BatchProcess;
import com.qualarix.id.pos.bucket.process.RowProcess;
import com.qualarix.id.pos.bucket.table.QUERY_TABLE;
import com.jawara.id.persistence.ora.MetaData;
import com.jawara.id.persistence.ora.Persistence;
import com.jawara.id.persistence.ora.TypeMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class BucketServices {
	/**
	 * Renders Date parameters as quoted literals; the month abbreviation follows the default
	 * locale, and the one instance is shared by every caller.
	 */
	static SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
	/**
	 * Gates most console output, though buildCountQuery and feedData's null branch print
	 * regardless.
	 */
	static boolean debug = true;

	/**
	 * A null list means no filter on that field, and setup, sync or daily set to true require the
	 * matching column to be "T". Null or false imposes nothing. parameters must not be null
	 * because its key set is iterated.
	 */
	public Bucket getBucket(Connection con, List<String> tables, List<String> functions, List<String> status, Boolean setup, Boolean sync, Boolean daily, Map<String, Object> parameters)
			throws InstantiationException, IllegalAccessException, SQLException {
		List<QUERY_TABLE> queries = Persistence.load(con, QUERY_TABLE.class);
		Bucket bucket = new Bucket();
		for (QUERY_TABLE query : queries) {
			try {
				// Example: tables = ["A"] with functions and status null keeps only definitions
				// whose TABLE_NAME is "A".
				if ((tables == null || tables.contains(query.TABLE_NAME)) && (functions == null || functions.contains(query.TABLE_FUNC)) && (status == null || status.contains(query.STATUS))) {
					if ((setup != null && setup) && !"T".equals(query.SETUP))
						continue;
					else if ((sync != null && sync) && !"T".equals(query.SYNC))
						continue;
					else if ((daily != null && daily) && !"T".equals(query.DAILY))
						continue;

					// Substitute each parameter name in the stored query with its literal value
					String stringQuery = query.SQL_QUERY;
					// Each key is matched as a regular-expression pattern anywhere in the query
					// text, in the map's iteration order.
					for (String key : parameters.keySet()) {
						System.out.println(key);
						Object parameter = parameters.get(key);
						if (parameter instanceof String)
							stringQuery = stringQuery.replaceAll(key, Matcher.quoteReplacement("'".concat(((String) parameter).replace("'", "''")).concat("'")));
						if (parameter instanceof Number)
							stringQuery = stringQuery.replaceAll(key, Matcher.quoteReplacement(((Number) parameter).toString()));
						if (parameter instanceof Date)
							stringQuery = stringQuery.replaceAll(key, Matcher.quoteReplacement("'".concat(sdf.format((Date) parameter)).concat("'")));
						// Example: "STATUS = :s" with {"A", null} first becomes "STATUS IN (:s)"
						// and then "STATUS IN ('A', NULL)". The first replacement keeps the key
						// inside the parentheses so the second replacement can fill it.
						if (parameter instanceof String[]) {
							// An array turns "= key" into "IN (...)"
							stringQuery = stringQuery.replaceAll("\\s*=\\s*".concat(key), Matcher.quoteReplacement(" IN (".concat(key).concat(")")));
							StringBuffer sb = new StringBuffer();
							String[] items = (String[]) parameter;
							for (int i = 0; i < items.length; i++) {
								sb.append(items[i] == null ? "NULL" : "'".concat(items[i].replace("'", "''")).concat("'"));
								if (i < items.length - 1) {
									sb.append(", ");
								}
							}

							stringQuery = stringQuery.replaceAll(key, Matcher.quoteReplacement(sb.toString()));
						}
					}

					System.out.println(stringQuery);

					// The whole result is loaded into memory, and the routing and process class
					// names are copied from the definition for saveBucket to use.
					Table table = getTable(con, stringQuery, query.TABLE_NAME);
					table.setId(query.ID);
					table.setDestTable(query.DEST_TABLE);
					table.setPreProcess(query.PRE_PROCESS);
					table.setPostProcess(query.POST_PROCESS);
					table.setRowPreProcess(query.ROW_PRE_PROCESS);
					table.setRowPostProcess(query.ROW_POST_PROCESS);
					bucket.getTabels().add(table);
				}
			} catch (Exception e) {
				if (debug)
					System.out.println(e.getMessage());
				// Rethrowing means one failing query aborts the call, and the tables already
				// collected are not returned.
				throw e;
			}
		}
		return bucket;
	}

	/**
	 * Columns are read from 1-based metadata, and each row's values are stored in column order.
	 * Row index i therefore matches Col index i, which feedData and populateMapKey depend on.
	 */
	public Table getTable(Connection con, String stringQuery, String tableName) throws SQLException {
		Table table = new Table(tableName);

		PreparedStatement ps = con.prepareStatement(stringQuery);
		try {
			ResultSet rs = ps.executeQuery();
			for (int i = 0; i < rs.getMetaData().getColumnCount(); i++) {
				table.getCols().add(new Col(rs.getMetaData().getColumnName(i + 1), rs.getMetaData().getColumnClassName(i + 1)));
			}
			while (rs.next()) {
				Row row = new Row();
				for (int i = 0; i < rs.getMetaData().getColumnCount(); i++) {
					row.getDatas().add(rs.getObject(i + 1));
				}
				table.getRows().add(row);
			}
			rs.close();
		} finally {
			ps.close();
		}

		return table;
	}

	/**
	 * Reflection handle on java.sql.Types; a type name such as VARCHAR resolves to the static
	 * field Types.VARCHAR through getDeclaredField and getInt(null).
	 */
	public Class<?> SQLTypes = Types.class;

	public void saveBucket(Connection con, Bucket bucket) throws InstantiationException, IllegalAccessException, SQLException,
			IllegalArgumentException, SecurityException, NoSuchFieldException, ClassNotFoundException {
		List<Table> listTable = bucket.getTabels();
		for (Table table : listTable) {
			PreparedStatement psCountByKey = null, psCountByUnique = null, psInsert = null, psUpdateBaseOnKey = null, psUpdateBaseOnUnique = null;
			try {
				if (table.getPreProcess() != null && !table.getPreProcess().isEmpty()) {
					// The pre-process may return a different Table, and everything after this
					// step, including the destination, uses that result.
					BatchProcess batchProcess = (BatchProcess) Class.forName(table.getPreProcess()).newInstance();
					table = batchProcess.execute(table);
				}

				// Writes to DEST_TABLE when it is set, otherwise to a table with the source name.
				String dest = table.getDestTable() != null && !table.getDestTable().isEmpty() ? table.getDestTable() : table.getName();
				List<String> keys = MetaData.getPK(con, dest);
				Map<String, Integer> mapKeys = new HashMap<String, Integer>();
				// Maps each key column name to its position in the table's columns so row values
				// can be bound to WHERE parameters.
				populateMapKey(table, keys, mapKeys);

				List<String> uniques = MetaData.getUnique(con, dest);
				Map<String, Integer> mapUniques = new HashMap<String, Integer>();
				populateMapKey(table, uniques, mapUniques);

				StringBuffer sbCountByKey = buildCountQuery(dest, keys);
				StringBuffer sbCountByUnique = buildCountQuery(dest, uniques);
				StringBuffer sbInsert = buildInsertQuery(table, dest);
				StringBuffer sbUpdateBaseOnKey = buildUpdateQuery(table, dest, keys);
				StringBuffer sbUpdateBaseOnUnique = buildUpdateQuery(table, dest, uniques);

				psCountByKey = con.prepareStatement(sbCountByKey.toString());
				psCountByUnique = con.prepareStatement(sbCountByUnique.toString());
				psInsert = con.prepareStatement(sbInsert.toString());
				psUpdateBaseOnKey = con.prepareStatement(sbUpdateBaseOnKey.toString());
				psUpdateBaseOnUnique = con.prepareStatement(sbUpdateBaseOnUnique.toString());

				// Row processors are created once per table and reused for every row.
				RowProcess rowPreProcess = table.getRowPreProcess() != null && !table.getRowPreProcess().isEmpty() ? (RowProcess) Class.forName(table.getRowPreProcess()).newInstance() : null;
				RowProcess rowPostProcess = table.getRowPostProcess() != null && !table.getRowPostProcess().isEmpty() ? (RowProcess) Class.forName(table.getRowPostProcess()).newInstance() : null;

				for (Row row : table.getRows()) {
					if (rowPreProcess != null)
						row = rowPreProcess.execute(table, row);
					// A row pre-processor can drop a row by returning null.
					if (row == null)
						continue;

					boolean isUniqueById = false;
					// Count queries run only when the destination has key or unique columns, so
					// the empty WHERE variants are never executed.
					if (keys.size() > 0) {
						if (debug)
							System.out.println(sbCountByKey);
						feedKey(table, keys, mapKeys, psCountByKey, row, 0);
						ResultSet rsKey = psCountByKey.executeQuery();
						if (rsKey.next()) {
							if (debug) {
								System.out.println("Result : ");
								System.out.println("   " + rsKey.getInt(1));
							}
							if (rsKey.getInt(1) > 0)
								isUniqueById = true;
						}
					}

					boolean isUniqueByConstraint = false;
					if (uniques.size() > 0) {
						if (debug)
							System.out.println(sbCountByUnique);
						feedKey(table, uniques, mapUniques, psCountByUnique, row, 0);
						ResultSet rsUnique = psCountByUnique.executeQuery();
						if (rsUnique.next()) {
							if (debug) {
								System.out.println("Result : ");
								System.out.println("   " + rsUnique.getInt(1));
							}
							if (rsUnique.getInt(1) > 0)
								isUniqueByConstraint = true;
						}
					}

					// A unique-constraint match takes precedence over a primary-key match, and
					// with neither the row is inserted. Update parameters bind all columns first,
					// then the keys, matching the SET-then-WHERE order. Example: 3 columns and 1
					// unique column bind data at positions 1 to 3; feedData returns 3, so the key
					// goes to position 4.
					if (isUniqueByConstraint) {
						if (debug)
							System.out.println(sbUpdateBaseOnUnique);
						feedKey(table, uniques, mapUniques, psUpdateBaseOnUnique, row, feedData(table, psUpdateBaseOnUnique, row, 0));
						if (debug)
							System.out.println(feedDebugKey(table, uniques, mapUniques, psUpdateBaseOnUnique, row, feedDebugData(table, psUpdateBaseOnUnique, row, sbUpdateBaseOnUnique.toString())));
						psUpdateBaseOnUnique.executeUpdate();
					} else if (isUniqueById) {
						if (debug)
							System.out.println(sbUpdateBaseOnKey);
						feedKey(table, keys, mapKeys, psUpdateBaseOnKey, row, feedData(table, psUpdateBaseOnKey, row, 0));
						if (debug)
							System.out.println(feedDebugKey(table, keys, mapKeys, psUpdateBaseOnKey, row, feedDebugData(table, psUpdateBaseOnKey, row, sbUpdateBaseOnKey.toString())));
						psUpdateBaseOnKey.executeUpdate();
					} else {
						if (debug)
							System.out.println(sbInsert);
						// Inserts bind every column at positions 1 to n.
						feedData(table, psInsert, row, 0);
						psInsert.executeUpdate();
					}

					if (rowPostProcess != null)
						row = rowPostProcess.execute(table, row);
				}

				// Commits once per table after all of its rows, so a failure in a later table
				// leaves earlier tables committed.
				con.commit();

				// The post-process runs only after the commit succeeds.
				if (table.getPostProcess() != null && !table.getPostProcess().isEmpty()) {
					BatchProcess batchProcess = (BatchProcess) Class.forName(table.getPostProcess()).newInstance();
					table = batchProcess.execute(table);
				}
			} catch (Exception e) {
				if (debug)
					System.out.println(e.getMessage());
				throw e;
			} finally {
				// Closes each statement that was prepared, whether or not an exception occurred.
				for (PreparedStatement ps : new PreparedStatement[] { psCountByKey, psCountByUnique, psInsert, psUpdateBaseOnKey, psUpdateBaseOnUnique })
					if (ps != null)
						ps.close();
			}
		}
	}

	/**
	 * Double-quoted column names are case-sensitive identifiers. Example: columns A and B give
	 * INSERT INTO T("A", "B") VALUES (?, ?).
	 */
	private StringBuffer buildInsertQuery(Table table, String dest) {
		StringBuffer sbInsert = new StringBuffer();
		sbInsert.append("INSERT INTO ");
		sbInsert.append(dest + "(");
		for (int i = 0; i < table.getCols().size(); i++) {
			sbInsert.append("\"");
			sbInsert.append(table.getCols().get(i).getName());
			sbInsert.append("\"");
			if (i < table.getCols().size() - 1) {
				sbInsert.append(", ");
			}
		}
		sbInsert.append(") VALUES (");
		for (int i = 0; i < table.getCols().size(); i++) {
			sbInsert.append("?");
			if (i < table.getCols().size() - 1) {
				sbInsert.append(", ");
			}
		}
		sbInsert.append(")");
		return sbInsert;
	}

	/**
	 * Example: columns A and B with key A give UPDATE T SET "A" = ?, "B" = ? WHERE A = ?; the key
	 * names are left unquoted.
	 */
	private StringBuffer buildUpdateQuery(Table table, String dest, List<String> keys) {
		StringBuffer sbUpdate = new StringBuffer();
		sbUpdate.append("UPDATE ");
		sbUpdate.append(dest);
		sbUpdate.append(" SET ");
		for (int i = 0; i < table.getCols().size(); i++) {
			sbUpdate.append("\"");
			sbUpdate.append(table.getCols().get(i).getName());
			sbUpdate.append("\"");
			sbUpdate.append(" = ?");
			if (i < table.getCols().size() - 1) {
				sbUpdate.append(", ");
			}
		}
		sbUpdate.append(" WHERE ");
		for (int i = 0; i < keys.size(); i++) {
			sbUpdate.append(keys.get(i));
			sbUpdate.append(" = ? ");
			if (i < keys.size() - 1) {
				sbUpdate.append(" AND ");
			}
		}
		return sbUpdate;
	}

	/**
	 * Maps each key to the index of the first column whose name matches it exactly and
	 * case-sensitively, or to null when no column matches.
	 */
	private void populateMapKey(Table table, List<String> uniques, Map<String, Integer> mapUniques) {
		for (String key : uniques) {
			mapUniques.put(key, null);
			for (int i = 0; i < table.getCols().size(); i++) {
				if (table.getCols().get(i).getName().equals(key)) {
					mapUniques.put(key, i);
					break;
				}
			}
		}
	}

	/**
	 * Example: keys K1 and K2 give SELECT COUNT(1) FROM T WHERE K1 = ? AND K2 = ?.
	 */
	private StringBuffer buildCountQuery(String dest, List<String> keys) {
		StringBuffer sbCount = new StringBuffer();
		sbCount.append("SELECT COUNT(1) FROM ");
		sbCount.append(dest);
		sbCount.append(" WHERE ");
		for (int i = 0; i < keys.size(); i++) {
			sbCount.append(keys.get(i));
			sbCount.append(" = ? ");
			if (i < keys.size() - 1) {
				sbCount.append(" AND ");
			}
		}
		System.out.println(sbCount);
		return sbCount;
	}

	/**
	 * Binds key values at positions index+1 onward, and each key must name one of the table's
	 * columns. A null value is bound with setNull, using the SQL type that TypeMap derives from
	 * the column's Java class name.
	 */
	private int feedKey(Table table, List<String> keys, Map<String, Integer> mapKeys, PreparedStatement ps, Row row, int index) throws SQLException, IllegalAccessException,
			NoSuchFieldException {
		if (debug)
			System.out.println("Key : ");
		int i = 0;
		for (String key : keys) {
			if (row.getDatas().get(mapKeys.get(key)) == null)
				ps.setNull(index + i + 1, SQLTypes.getDeclaredField(TypeMap.getSQLType(table.getCols().get(mapKeys.get(key)).getType()).trim()).getInt(null));
			else
				ps.setObject(index + i + 1, row.getDatas().get(mapKeys.get(key)));
			if (debug)
				System.out.println("   " + (index + i + 1) + " " + key + " : " + row.getDatas().get(mapKeys.get(key)));
			i++;
		}
		return index + i + 1;
	}

	/**
	 * Binds every row value at position index+i+1 and returns index plus the number of values, so
	 * key binding can continue after it.
	 */
	private int feedData(Table table, PreparedStatement ps, Row row, int index) throws SQLException, IllegalAccessException, NoSuchFieldException {
		if (debug)
			System.out.println("Data : ");
		for (int i = 0; i < row.getDatas().size(); i++) {
			if (row.getDatas().get(i) == null) {
				System.out.println(table.getCols().get(i).getType());
				ps.setNull(index + i + 1, SQLTypes.getDeclaredField(TypeMap.getSQLType(table.getCols().get(i).getType()).trim()).getInt(null));
			} else
				ps.setObject(index + i + 1, row.getDatas().get(i));
			if (debug)
				System.out.println("   " + (index + i + 1) + " " + table.getCols().get(i).getName() + " : " + row.getDatas().get(i));
		}
		return index + row.getDatas().size();
	}

	/**
	 * Produces a readable statement by replacing each remaining ? in turn with the key value,
	 * quoted, or with null.
	 */
	private String feedDebugKey(Table table, List<String> keys, Map<String, Integer> mapKeys, PreparedStatement ps, Row row, String sql) throws SQLException, IllegalAccessException,
			NoSuchFieldException {
		for (String key : keys) {
			Object value = row.getDatas().get(mapKeys.get(key));
			if (value != null) {
				sql = sql.replaceFirst("\\?", Matcher.quoteReplacement("'" + value.toString() + "'"));
			} else
				sql = sql.replaceFirst("\\?", "null");
		}
		return sql;
	}

	/**
	 * Fills placeholders with row values in the same order as feedData binds them, so it must run
	 * before feedDebugKey.
	 */
	private String feedDebugData(Table table, PreparedStatement ps, Row row, String sql) throws SQLException, IllegalAccessException, NoSuchFieldException {
		for (int i = 0; i < row.getDatas().size(); i++) {
			Object value = row.getDatas().get(i);
			if (value != null) {
				sql = sql.replaceFirst("\\?", Matcher.quoteReplacement("'" + value.toString() + "'"));
			} else
				sql = sql.replaceFirst("\\?", "null");
		}
		return sql;
	}
}
